/*
 * Plugs the D2S extraction into Tika's PDF parser by handing full processing to D2SPDF2XHTML, with
 * the D2SOptions and TikaParser taken from the ParseContext. Marked-content and OCR-only
 * processing throw UnsupportedOperationException.
 */
package beldetia.naming.document;

import beldetia.util.LoggingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.pdf.ExtendablePDFParser;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class D2SPDFParser extends ExtendablePDFParser {

    static {
        // PDFBox's parser logger is raised to WARNING whenever it would otherwise log at INFO.
        Logger logger = LoggingUtil.getLogger(PDFParser.class);
        if (logger.isLoggable(Level.INFO)) {
            logger.setLevel(Level.WARNING);
        }
    }

    @Override
    protected void processWithMarkedContent(PDDocument pdfDocument, ContentHandler handler,
        ParseContext context, Metadata metadata, PDFParserConfig localConfig)
        {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void processOnlyOCR(PDDocument pdfDocument, ContentHandler handler,
        ParseContext context, Metadata metadata, PDFParserConfig localConfig)
        {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void process(PDDocument pdfDocument, ContentHandler handler,
        ParseContext context, Metadata metadata, PDFParserConfig config) throws SAXException, TikaException {
        // The caller must have put both D2SOptions and TikaParser into the ParseContext before
        // parsing.
        D2SPDF2XHTML.process(pdfDocument, handler, context, metadata, config, context.get(D2SOptions.class), context.get(TikaParser.class));
    }

}
