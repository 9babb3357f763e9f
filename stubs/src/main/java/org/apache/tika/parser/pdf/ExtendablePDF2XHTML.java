/*
 * Stand-in for the maker's opening of Tika's package-private PDF2XHTML: lets the project's
 * D2SPDF2XHTML extend it.
 */
package org.apache.tika.parser.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

public class ExtendablePDF2XHTML extends PDF2XHTML {
    protected ExtendablePDF2XHTML(PDDocument document, ContentHandler handler, ParseContext context,
            Metadata metadata, PDFParserConfig config) throws IOException {
        super(document, handler, context, metadata, config);
    }
}
