package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.SAXException;

/**
 * The extraction engine: parses a document with Tika and reports the structures found in it.
 */
public class TikaParser implements Runnable {

    /** Receives each structure found. */
    public interface EventHandler {
        void foundHit(Molecule m);
    }

    /** Told when the document has ended or its parsing failed. */
    public interface AsyncEventHandler {
        void endOfDocument();

        void abort(Throwable t);
    }

    /** The current page, from 1. */
    public int page = 1;

    private final InputStream input;
    private final Metadata metadata;
    private final EventHandler eventHandler;
    private final AsyncEventHandler asyncEventHandler;
    private final D2SOptions options;

    public TikaParser(InputStream input, Metadata metadata, EventHandler eventHandler,
            AsyncEventHandler asyncEventHandler, D2SOptions options) {
        this.input = input;
        this.metadata = metadata;
        this.eventHandler = eventHandler;
        this.asyncEventHandler = asyncEventHandler;
        this.options = options;
    }

    public String getDocumentName() {
        return metadata.get(Metadata.RESOURCE_NAME_KEY);
    }

    @Override public void run() {
        throw new UnsupportedOperationException("TODO");
    }

    public void parse() throws IOException, SAXException, TikaException {
        throw new UnsupportedOperationException("TODO");
    }

    /** Reports the structures recognized by OSR, leaving out those that look bad. */
    public void processMolsFromOSR(List<Molecule> mols) {
        throw new UnsupportedOperationException("TODO");
    }
}
