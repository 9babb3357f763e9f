/*
 * Stand-in for the maker's opening of Tika's PDFParser: loads the PDF (an encrypted one gives
 * Tika's EncryptedDocumentException), fills the document metadata and hands over to the
 * protected process, processOnlyOCR or processWithMarkedContent of the subclass.
 */
package org.apache.tika.parser.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class ExtendablePDFParser extends PDFParser {

    @Override
    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        PDFParserConfig config = context.get(PDFParserConfig.class, getPDFParserConfig());
        PDDocument document;
        try {
            // The password is always empty and the document is always loaded in main memory only;
            // Tika's PDFParser takes the password from a PasswordProvider in the context and the
            // memory limits from its configuration.
            document = getPDDocument(stream, "", MemoryUsageSetting.setupMainMemoryOnly(), metadata, context);
        } catch (InvalidPasswordException e) {
            throw new EncryptedDocumentException("Unable to open the encrypted PDF", e);
        }
        try {
            // Only these document information fields are copied; Tika's PDFParser also extracts
            // XMP and further metadata.
            metadata.set(Metadata.CONTENT_TYPE, "application/pdf");
            metadata.set("xmpTPg:NPages", Integer.toString(document.getNumberOfPages()));
            PDDocumentInformation info = document.getDocumentInformation();
            set(metadata, TikaCoreProperties.CREATOR, info.getAuthor());
            set(metadata, TikaCoreProperties.TITLE, info.getTitle());
            set(metadata, TikaCoreProperties.CREATOR_TOOL, info.getCreator());
            set(metadata, "producer", info.getProducer());
            Calendar created = info.getCreationDate();
            if (created != null) {
                metadata.set(TikaCoreProperties.CREATED, created);
            }
            if (config.getOcrStrategy() == PDFParserConfig.OCR_STRATEGY.OCR_ONLY) {
                processOnlyOCR(document, handler, context, metadata, config);
            } else if (config.getExtractMarkedContent()) {
                processWithMarkedContent(document, handler, context, metadata, config);
            } else {
                process(document, handler, context, metadata, config);
            }
        } finally {
            document.close();
        }
    }

    private static void set(Metadata metadata, org.apache.tika.metadata.Property key, String value) {
        if (value != null) {
            metadata.set(key, value);
        }
    }

    private static void set(Metadata metadata, String key, String value) {
        if (value != null) {
            metadata.set(key, value);
        }
    }

    protected abstract void process(PDDocument pdfDocument, ContentHandler handler, ParseContext context,
            Metadata metadata, PDFParserConfig config) throws SAXException, TikaException;

    protected abstract void processOnlyOCR(PDDocument pdfDocument, ContentHandler handler, ParseContext context,
            Metadata metadata, PDFParserConfig config) throws SAXException, TikaException;

    protected abstract void processWithMarkedContent(PDDocument pdfDocument, ContentHandler handler,
            ParseContext context, Metadata metadata, PDFParserConfig config) throws SAXException, TikaException;
}
