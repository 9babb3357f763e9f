package beldetia.naming.document.html;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tika's HTML parsing for d2s.
 */
public class HtmlParser extends org.apache.tika.parser.html.HtmlParser {

    /**
     * Returns the charset of a markable HTML stream from its byte order mark or its meta tag;
     * null when it declares none. The stream is reset.
     */
    public static String getEncoding(InputStream html) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
