/*
 * Parses OLE2 Office files. Summary properties are read into the metadata first. The detected
 * document type is then recorded as the content type and also picks the route: Word documents go
 * to SafeWordExtractor, and every other type goes to the inherited OfficeParser logic.
 */
package beldetia.naming.document;

import java.io.IOException;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.SummaryExtractor;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * Extends the original tika class. Overrides parse() to use SafeWordExtractor
 */
public class SafeOfficeParser extends OfficeParser {
    @Override
    protected void parse(DirectoryNode filesystem, ParseContext context,
            Metadata metadata, XHTMLContentHandler xhtml) throws IOException, SAXException, TikaException {
        SummaryExtractor summaryExtractor =
            new SummaryExtractor(metadata);
        summaryExtractor.parseSummaries(filesystem);
        POIFSDocumentType type =
            POIFSDocumentType.detectType(filesystem);

        // UNKNOWN is left out, so whatever content type the metadata already holds stays in place
        // for unrecognized files.
        if (type != POIFSDocumentType.UNKNOWN) {
            metadata.set(Metadata.CONTENT_TYPE, type.toString());
        }
        try {
            if (type == POIFSDocumentType.WORDDOCUMENT) {
                SafeWordExtractor wordExtractor =
                    new SafeWordExtractor(context);
                // This protected call is allowed here because SafeWordExtractor redeclares parse
                // in this package.
                wordExtractor.parse(filesystem, xhtml);
            } else {
                super.parse(filesystem, context, metadata, xhtml);
            }
        } catch (org.apache.poi.EncryptedDocumentException ede) {
            // POI's unchecked EncryptedDocumentException is rethrown as Tika's type, which is a
            // TikaException and so fits the declared throws clause.
            throw new org.apache.tika.exception.EncryptedDocumentException(ede);
        }
    }
}
