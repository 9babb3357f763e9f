/*
 * Runs document-to-structure extraction on the calling thread and returns its results as a list.
 * Each call creates a fresh instance and registers it as the TikaParser event handler. That
 * instance collects each foundHit molecule in arrival order, and its list is returned once parse
 * comes back. The String entry point encodes the text as UTF-8 and marks the metadata encoding to
 * match.
 */
package beldetia.naming.document;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.SAXException;

class SynchronousD2S implements TikaParser.EventHandler {
    static List<Molecule> extract(String text, D2SOptions options)
            throws IOException {
        return extract(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                D2SImporter.setEncoding(new Metadata(), StandardCharsets.UTF_8), D2SImporter.textPlain(options));
    }

    private static List<Molecule> extract(InputStream input, Metadata metadata, D2SOptions options)
            throws IOException {
        // The content type comes from the options and overwrites any value already set in the
        // metadata.
        metadata.set(HttpHeaders.CONTENT_TYPE, options.contentType);
        LicenseHandler.getInstance().checkLicense("Document to Structure");
        SynchronousD2S d2s = new SynchronousD2S();
        TikaParser parser = new TikaParser(input, metadata, d2s, null, options);
        try {
            parser.parse();
        } catch (SAXException | TikaException e) {
            // SAX and Tika failures are wrapped, so callers handle only IOException.
            throw new IOException(e);
        }
        return d2s.hits;
    }

    private SynchronousD2S() {
        // private constructor
    }

    private final List<Molecule> hits = new ArrayList<Molecule>();

    @Override
    public void foundHit(Molecule hit) {
        hits.add(hit);
    }
}
