/*
 * Extends Tika's Word extraction so that an embedded Office document that fails to parse is logged
 * at WARNING and skipped, while the host document keeps being parsed. D2SImporter.StopD2SException
 * is the one exception allowed to escape embedded handling. When the ParseContext holds a
 * TikaParser, it is used only to add the host document's name to that log message.
 */
package beldetia.naming.document;

import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.WordExtractor;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * Customizes the original tika WordExtractor so that failures
 * in embedded documents are logged instead of aborting the parsing.
 */
public class SafeWordExtractor extends WordExtractor {

    private static final Logger logger = LoggingUtil.getLogger(SafeWordExtractor.class);

    /**
     * Null when the context holds no TikaParser; failed checks for that before using it.
     */
    final TikaParser tikaParser;

    public SafeWordExtractor(ParseContext context) {
        // The superclass gets a fresh Metadata rather than any metadata of the caller.
        super(context, new Metadata());
        tikaParser = context.get(TikaParser.class);
    }

    @Override
    protected void handleEmbeddedOfficeDoc(DirectoryEntry dir, XHTMLContentHandler xhtml) {
        try {
            super.handleEmbeddedOfficeDoc(dir, xhtml);
        } catch(D2SImporter.StopD2SException stopd) {
            // Caught ahead of the broader clause, so the stop request keeps propagating instead of
            // being logged and swallowed like other failures.
            throw stopd;
        } catch(RuntimeException | IOException | SAXException | TikaException e) {
            failed(dir, e);
        }
    }

    @Override
    protected void parse(DirectoryNode root, XHTMLContentHandler xhtml) throws IOException, SAXException, TikaException {
        // Redeclared so that the protected method can be called from SafeOfficeParser in this
        // package; it only delegates.
        super.parse(root, xhtml);
    }

    private void failed(DirectoryEntry dir, Exception e) {
        // Skips building the message string when WARNING output is off.
        if (!logger.isLoggable(Level.WARNING)) {
            return;
        }
        String message = "Exception while handling embedded document " + dir.getName();
        if (tikaParser != null) {
            // the name of the document being parsed by the TikaParser
            message += " inside document " + tikaParser.getDocumentName();
        }
        logger.log(Level.WARNING, message, e);
    }
}
