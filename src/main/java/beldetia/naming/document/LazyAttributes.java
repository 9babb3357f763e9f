package beldetia.naming.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is an Attributes implementation that defers the parsing of the attributes
 * until first needed.
 */
public class LazyAttributes implements Attributes {
    /** the source string of the attributes */
    private final String content;

    /** only non-null after lazy initialization. Once set, it is not reset or changed. */
    private Attributes attributes;

    LazyAttributes(String content) {
        this.content = content;
    }

    /**
     * Gets the source of this class' content as String.
     * @return the source string from the input element tag
     */
    public String getSourceString() {
        return content;
    }
    /**
     * Returns the parsed Attributes, parsing them on first call
     * @return the parsed attributes
     */
    Attributes getAttributes() {
        // Content is final, so the parsed result never changes after the first call.
        if (attributes == null) {
            attributes = parse(content);
        }
        return attributes;
    }

    /**
     * Names may hold only letters and hyphens. Values must be in single or double quotes, so in
     * `a="1" b=2` only a is found. find() scans freely, so text between matches is ignored.
     */
    private static final Pattern attrPattern = Pattern.compile("([a-z-]+)\\s*=\\s*('[^']*'|\"[^\"]*\")",
            Pattern.CASE_INSENSITIVE);

    /**
     * Parse the content of an attribute string.
     * @param content the whole attribute string from which to parse
     * @return the attribute objects parsed from the fragment of the xml
     */
    private static Attributes parse(String content) {
        AttributesImpl res = new AttributesImpl();
        Matcher matcher = attrPattern.matcher(content);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            // This strips only the surrounding quote chars. Entities such as "&amp;" are kept as
            // they are.
            value = value.substring(1, value.length() - 1);
            // URI and type are empty, and the local and qualified names are both the key.
            res.addAttribute("", key, key, "", value);
        }
        return res;
    }

    // Overridden methods

    @Override
    public int getLength() {
        // Every Attributes method delegates through getAttributes(), so any first call triggers
        // the parse.
        return getAttributes().getLength();
    }

    @Override
    public String getURI(int index) {
        return getAttributes().getURI(index);
    }

    @Override
    public String getLocalName(int index) {
        return getAttributes().getLocalName(index);
    }

    @Override
    public String getQName(int index) {
        return getAttributes().getQName(index);
    }

    @Override
    public String getType(int index) {
        return getAttributes().getType(index);
    }

    @Override
    public String getValue(int index) {
        return getAttributes().getValue(index);
    }

    @Override
    public int getIndex(String uri, String localName) {
        return getAttributes().getIndex(uri, localName);
    }

    @Override
    public int getIndex(String qName) {
        return getAttributes().getIndex(qName);
    }

    @Override
    public String getType(String uri, String localName) {
        return getAttributes().getType(uri, localName);
    }

    @Override
    public String getType(String qName) {
        return getAttributes().getType(qName);
    }

    @Override
    public String getValue(String uri, String localName) {
        return getAttributes().getValue(uri, localName);
    }

    @Override
    public String getValue(String qName) {
        return getAttributes().getValue(qName);
    }
}
