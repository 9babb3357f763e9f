package beldetia.naming.document.annotate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps the source text of a hit in an annotation tag, keeping the HTML well nested.
 */
class MultiAnnotate {

    /**
     * Wraps the source text in {@code <tagName attributes>...</tagName>}. Where the source text
     * crosses start or end tags of the container tags (e.g. pdf2htmlEX splits a word over several
     * spans), each text run between them is wrapped separately and the container tags are left
     * outside the wrappers. Runs of only whitespace are not wrapped.
     *
     * @param containerTags names of the container elements, case insensitive; null means none
     */
    static String annotate(String sourceText, String tagName, String attributes, String[] containerTags) {
        String start = "<" + tagName + (attributes == null || attributes.isEmpty() ? "" : " " + attributes) + ">";
        String end = "</" + tagName + ">";
        if (containerTags == null || containerTags.length == 0) {
            return start + sourceText + end;
        }
        StringBuilder res = new StringBuilder();
        int runStart = 0;
        Matcher matcher = tagPattern.matcher(sourceText);
        while (matcher.find()) {
            if (isContainerTag(matcher.group(1), containerTags)) {
                appendRun(res, sourceText.substring(runStart, matcher.start()), start, end);
                res.append(matcher.group());
                runStart = matcher.end();
            }
        }
        appendRun(res, sourceText.substring(runStart), start, end);
        return res.toString();
    }

    private static void appendRun(StringBuilder res, String run, String start, String end) {
        if (run.trim().isEmpty()) {
            res.append(run);
        } else {
            res.append(start).append(run).append(end);
        }
    }

    private static boolean isContainerTag(String name, String[] containerTags) {
        for (String containerTag : containerTags) {
            if (containerTag.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** A start or end tag; group 1 is its name. */
    private static final Pattern tagPattern = Pattern.compile("</?([A-Za-z][A-Za-z0-9]*)[^>]*>");
}
