/*
 * Keeps uppercase SUB and SUP elements as lowercase sub and sup, and lets the "known" attribute of
 * img elements through. Everything else is left to Tika's default HTML mapping.
 */
package beldetia.naming.document;

import org.apache.tika.parser.html.DefaultHtmlMapper;

/**
 * Customization of Tika's {@code HtmlMapper} for the purposes of {@code d2s}
 */
public class D2SHtmlMapper extends DefaultHtmlMapper {

    @Override public String mapSafeElement(String name) {
        if (name.equals("SUB"))
            return "sub";
        if (name.equals("SUP"))
            return "sup";
        return super.mapSafeElement(name);
    }

    @Override public String mapSafeAttribute(String elementName, String attributeName) {
        if ("img".equals(elementName) && "known".equals(attributeName))
            return "known";
        return super.mapSafeAttribute(elementName, attributeName);
    }
}
