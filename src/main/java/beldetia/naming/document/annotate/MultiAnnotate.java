package beldetia.naming.document.annotate;

/**
 * Wraps the source text of a hit in an annotation tag, keeping the HTML well nested.
 */
class MultiAnnotate {
    static String annotate(String sourceText, String tagName, String attributes, String[] containerTags) {
        throw new UnsupportedOperationException("TODO");
    }
}
