package beldetia.naming.document.html;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tika's HTML parsing for d2s.
 */
public class HtmlParser extends org.apache.tika.parser.html.HtmlParser {

    /** How many bytes of the document are searched for the encoding. */
    private static final int HEAD_LENGTH = 8192;

    private static final Pattern metaPattern = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern charsetPattern =
        Pattern.compile("charset\\s*=\\s*['\"]?\\s*([-_:.A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the charset of a markable HTML stream from its byte order mark or its meta tag;
     * null when it declares none. The stream is reset.
     */
    public static String getEncoding(InputStream html) throws IOException {
        byte[] head = new byte[HEAD_LENGTH];
        int length = 0;
        html.mark(HEAD_LENGTH);
        try {
            int read;
            while (length < HEAD_LENGTH && (read = html.read(head, length, HEAD_LENGTH - length)) != -1) {
                length += read;
            }
        } finally {
            html.reset();
        }
        if (startsWith(head, length, 0xEF, 0xBB, 0xBF)) {
            return "UTF-8";
        } else if (startsWith(head, length, 0xFE, 0xFF)) {
            return "UTF-16BE";
        } else if (startsWith(head, length, 0xFF, 0xFE)) {
            return "UTF-16LE";
        }
        Matcher meta = metaPattern.matcher(new String(head, 0, length, StandardCharsets.ISO_8859_1));
        while (meta.find()) {
            Matcher charset = charsetPattern.matcher(meta.group());
            if (charset.find()) {
                return charset.group(1);
            }
        }
        return null;
    }

    private static boolean startsWith(byte[] data, int length, int... prefix) {
        if (length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((data[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
