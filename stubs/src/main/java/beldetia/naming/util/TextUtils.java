/* Stand-in for the toolkit's TextUtils: small string helpers. */
package beldetia.naming.util;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {
    /** Splits at every separator; empty parts are kept. */
    public static String[] split(String s, char separator) {
        List<String> res = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, start)) {
            res.add(s.substring(start, i));
            start = i + 1;
        }
        res.add(s.substring(start));
        return res.toArray(new String[0]);
    }

    /** "s" for counts other than one. */
    public static String plural(int count) {
        return count == 1 ? "" : "s";
    }
}
