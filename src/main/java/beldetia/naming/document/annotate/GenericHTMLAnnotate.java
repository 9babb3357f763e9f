package beldetia.naming.document.annotate;

import beldetia.naming.document.D2SOptions;
import beldetia.naming.util.IOUtils;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic HTML annotating functions
 */
abstract class GenericHTMLAnnotate extends TextAnnotate {
    /**
     * HTML waiting to be inserted into the document head. Null means nothing is pending; it is
     * reset to null once inserted, so it is written only once.
     */
    private String headFooter;

    GenericHTMLAnnotate(Reader in, Writer out, D2SOptions d2sOptions, Charset encoding, File molconvert) throws IOException {
        super(in, out, d2sOptions, encoding, molconvert);
    }

    void setHeadFooter(String headFooter) {
        this.headFooter = headFooter;
    }

    /**
     * Without a resource directory the resource text is inlined inside inlineTag. Otherwise a link
     * with the bare resource name as href is added, and the resource is written as UTF-8 under
     * that name in the directory.
     */
    GenericHTMLAnnotate includeResource(String inlineTag, String relName,
        String mimeType, String resourceName, File resourceDirectory) throws IOException {
        String resource;
        try (BufferedReader reader = IOUtils.loadResource("/beldetia/naming/document/annotate/" + resourceName)) {
            resource = IOUtils.readString(reader);
        }
        if (resourceDirectory == null) {
            includeResourceInHead(
                "<" + inlineTag + " type='" + mimeType + "'>",
                resource,
                "</" + inlineTag + ">");
        } else {
            includeInHead("<link rel='" + relName + "' type='" + mimeType
                + "' href='" + resourceName + "' />");
            File resourceFile = new File(resourceDirectory, resourceName);
            IOUtils.writeBytes(resource.getBytes(StandardCharsets.UTF_8), resourceFile);
        }
        return this;
    }

    GenericHTMLAnnotate includeResourceInHead(String start, String resource, String end) {
        resource = start + resource + end;
        return includeInHead(resource);
    }

    /**
     * Fragments are appended in call order.
     */
    GenericHTMLAnnotate includeInHead(String html) {
        if (headFooter == null)
            headFooter = html;
        else
            headFooter += html;
        return this;
    }

    @Override
    protected String getTag(Molecule hit, String sourceText) {
        final String tagName = getTagName();
        final String attributes = getAnnotationAttributes(hit, sourceText);
        return MultiAnnotate.annotate(sourceText, tagName, attributes, getContainerTags());
    }

    protected String getTagName() {
        return "span";
    }

    /**
     * Null means no container tags are passed to MultiAnnotate.
     */
    protected String[] getContainerTags() { return null; }

    /**
     * Generates annotations like:
     * <pre>
     * {@code  class='structure-match' title='popup' data-caption="SMILES" }
     * </pre>
     */
    protected abstract String getAnnotationAttributes(Molecule hit, String sourceText);

    /**
     * Pending head HTML goes before the first "</head" (any case). Without one, it is wrapped in a
     * new head element before the first "<body". headFooter is cleared before each recursive call,
     * so the recursion stops after one step. If neither tag is present, the content is returned
     * unchanged and the HTML stays pending for a later call.
     */
    @Override
    public String rewriteContent(String content) {
        // add head-footer
        if (headFooter != null) {
            final Matcher matcher = headClose.matcher(content);
            if (matcher.find()) {
                int index = matcher.start();
                String res = content.substring(0, index) + headFooter + content.substring(index);
                headFooter = null;
                return rewriteContent(res);
            }
        }
        if (headFooter != null) { // not inserted yet
            final Matcher matcher = bodyOpen.matcher(content);
            if (matcher.find()) {
                int index = matcher.start();
                String res = content.substring(0, index);
                if (headFooter != null) {
                    res += "<head>" + headFooter + "</head>";
                    headFooter = null;
                }
                res += content.substring(index);
                return rewriteContent(res);
            }
        }
        return content;
    }

    Pattern headClose = Pattern.compile("</head", Pattern.CASE_INSENSITIVE);
    Pattern bodyOpen = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);

    /**
     * Quote attribute values so to be able to surround them by either
     * single or double quotes, without messing up the HTML:
     * Replaces "&" with "&amp;amp;", and "'" and "\"" with their HTML entities,
     * or escapes them with a backslash when quoting for HTML is turned off.
     * Spaces are kept as they are.
     */
    protected static String quote(String attributeValue, boolean singleQuoteHTML, boolean doubleQuoteHTML) {
        // "&" must be replaced first. Otherwise the entities added by the later replacements would
        // be escaped again: "'" would end up as "&amp;#39;".
        return attributeValue.replace("&", "&amp;")
            .replace("'", singleQuoteHTML ? "&#39;" : "\\'")
            .replace("\"", doubleQuoteHTML ? "&#34;" : "\\\"");
    }

    /**
     * Scans backwards from the hit. A '<' found before any '>' means the hit lies inside a tag,
     * such as an attribute value, so it is skipped. The scan never goes before processed; reaching
     * it means annotate.
     */
    @Override
    protected boolean skipAnnotationFor(Molecule hit, int hitStart) {
        int pos = hitStart;
        char c;
        do {
            pos--;
            if (pos < processed)
                return false;
            c = fullDocument.charAt(pos);
            if (c == '>') {
                // hit is outside of any tag, annotate it
                return false;
            }
        } while (c != '<');
        return true;
    }
}
