/*
 * SAX handler that copies parsed XML to a writer as HTML. div and p elements keep their tag, every
 * other element becomes a span whose class is the element name, and text is written as received.
 * Attributes are copied from their source text with on* event handler attributes removed.
 * setOutput must be called before parsing starts, and write errors are rethrown as SAXException so
 * they pass through the parser.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.LazyAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlToHtmlConverter extends DefaultHandler {
    protected XmlToHtmlConverter() {

    }

    private Writer out;

    void setOutput(Writer output) {
	this.out = output;
    }

    protected void write(String content) throws SAXException {
	try {
	    out.write(content);
	} catch (IOException e) {
	    throw new SAXException(e);
	}
    }

    @Override
    public void characters(char[] characters, int start, int length) throws SAXException {
	try {
	    out.write(characters, start, length);
	} catch (IOException e) {
	    throw new SAXException(e);
	}
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
	    throws SAXException {
	try {
	    if (isSafeHTMLElement(localName)) {
		out.append("<").append(localName);
	    } else {
		out.append("<span class='").append(localName.replace("'", "&#39;")).append("'");
	    }
	    // The cast requires the parser to supply LazyAttributes; the raw source string keeps the
	    // attribute quoting as written.
	    String atts = ((LazyAttributes)attributes).getSourceString();
	    // If the source string starts with the element name, the name is cut off so only
	    // attributes remain. For example, 'claim id="c1" onclick="f()"' becomes ' id="c1"
	    // onclick="f()"', and the pattern then leaves ' id="c1"'.
	    if (atts.startsWith(localName)) {
		atts = atts.substring(localName.length());
	    }
	    out.append(eventHandlerAttribute.matcher(atts).replaceAll("")); // no scripts from the source document
	    out.append(">");
	} catch (IOException e) {
	    throw new SAXException(e);
	}
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	try {
	    if (isSafeHTMLElement(localName)) {
		out.append("</"+localName+">");
	    } else {
		out.append("</span>");
	    }
	} catch (IOException e) {
	    throw new SAXException(e);
	}
    }

    protected boolean isSafeHTMLElement(String localName) {
	// Matching is case-insensitive, so DIV is kept as an element, but its tag is written with the
	// original case.
	return safeHTMLElements.contains(localName.toLowerCase());
    }
    private static final Pattern eventHandlerAttribute =
	    Pattern.compile("\\s+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", Pattern.CASE_INSENSITIVE);
    private static final HashSet<String> safeHTMLElements = new HashSet<>(Arrays.asList("div", "p"));

    /**
    * Hook to transform the input before parsing; returns it unchanged by default.
    */
   public InputStream preprocess(InputStream in) throws IOException {
	return in;
   }
}
