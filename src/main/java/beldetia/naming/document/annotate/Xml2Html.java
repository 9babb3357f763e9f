/*
 * Converts an XML document into a single HTML page. It writes a fixed page wrapper, streams the
 * parsed XML through a handler that writes to the same writer, then closes the writer. Only the
 * default handler is given the hit list, so with a custom handler the list returned here stays
 * empty.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.TrivialXMLParser;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

class Xml2Html {
    public List<Molecule> convert(InputStream in, Writer out, XmlToHtmlConverter customXMLHandler, File documentDirectory, DocumentAnnotatorOptions daOptions) throws IOException {
	out.append("<!DOCTYPE html><html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8' /></head><body><div id='page-container'>");
	List<Molecule> hits = new ArrayList<>();
	XmlToHtmlConverter handler = customXMLHandler != null ? customXMLHandler : new PatentXmlToHtmlConverter(documentDirectory, daOptions, hits);
	handler.setOutput(out);
	in = handler.preprocess(in);
	try {
	    TrivialXMLParser.process(in, handler);
	} catch (SAXException e) {
	    // SAX failures, including write errors the handler wrapped, reach callers as IOException.
	    throw new IOException(e);
	}

	out.append("</div></body></html>");

	out.close();
	return hits;
    }

}
