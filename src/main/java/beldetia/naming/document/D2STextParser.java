/*
 * Parses a plain-text stream for Tika and emits all of its characters inside a single body
 * element, between startDocument and endDocument. getReader picks the charset first and writes it
 * back into the metadata as content type and encoding. That charset is either the one named under
 * the content-encoding key or one detected from the bytes. Both kinds of reader wrap the stream in
 * a CloseShieldInputStream, so closing the reader at the end of parse leaves the caller's stream
 * open.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import org.apache.tika.config.ServiceLoader;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Plain text parser.
 * Instead of outputting the text as XHTML,
 * it outputs the text as character events inside a single body element.
 */
public class D2STextParser implements Parser {

    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.singleton(MediaType.TEXT_PLAIN);

    /**
     * Service loader built on this class's class loader, handed to AutoDetectReader so it can find
     * charset detectors.
     */
    private static final ServiceLoader LOADER =
            new ServiceLoader(D2STextParser.class.getClassLoader());

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        // Automatically detect the character encoding
        try (Reader reader = getReader(metadata, stream)) {
            handler.startDocument();

            handler.startElement(null, "body", "body", new AttributesImpl());

            // Buffer size is based on the available input, between 64 and 4096 characters
            int bufLength = Math.min(4096, Math.max(64, stream.available()));
            // With the clamp on the line above, 10 available bytes give a 64-character buffer and
            // 100000 give 4096. The size only changes how the text is chunked, not what is
            // emitted.
            char[] buffer = new char[bufLength];
            int n = reader.read(buffer);
            while (n != -1) {
                // Each chunk becomes a separate characters event, so a handler may receive one
                // word split across two calls.
                handler.characters(buffer, 0, n);
                n = reader.read(buffer);
            }
            handler.endElement(null, "body", "body");

            handler.endDocument();
        }
    }

    private Reader getReader(Metadata metadata, InputStream stream)
            throws IOException, TikaException {
        Reader result;
        Charset charset;
        String charsetName = metadata.get(HttpHeaders.CONTENT_ENCODING);
        // An unsupported or malformed name makes Charset.forName throw an unchecked exception
        // rather than fall back to detection.
        if (charsetName != null) {
            // Use the explicitly specified encoding
            charset = Charset.forName(charsetName);
            result = new InputStreamReader(new CloseShieldInputStream(stream), charset);
        } else {
            AutoDetectReader areader =
                    new AutoDetectReader(new CloseShieldInputStream(stream), metadata, LOADER);
            charset = areader.getCharset();
            result = areader;
        }
        // Track the parser detected types
        MediaType type = new MediaType(MediaType.TEXT_PLAIN, charset);
        // Example: a detected UTF-8 charset is stored as content type "text/plain; charset=UTF-8"
        // and encoding "UTF-8", overwriting any incoming values.
        metadata.set(HttpHeaders.CONTENT_TYPE, type.toString());
        metadata.set(HttpHeaders.CONTENT_ENCODING, charset.name());
        return result;
    }
}
