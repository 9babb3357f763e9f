/* Stand-in for the toolkit's Base64 codec, handed on to java.util.Base64. */
package beldetia.license;

import java.nio.charset.StandardCharsets;

public class Base64 {
    public static byte[] decode(char[] data) {
        return java.util.Base64.getMimeDecoder().decode(new String(data).getBytes(StandardCharsets.US_ASCII));
    }

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
