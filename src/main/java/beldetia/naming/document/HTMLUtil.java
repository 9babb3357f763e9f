/*
 * Helpers for HTML processing: resolving an img src to a file, and deciding which tags end a
 * sentence. A src holding an inline base64 PNG is decoded into a temporary file that is removed at
 * JVM exit. Any other src is treated as a path relative to the given directory, and it is returned
 * only when its canonical form lies under that directory's canonical form. The tag set is filled
 * once in a static initializer and holds upper-case names, so lookups ignore the case of the tag
 * name passed in.
 */
package beldetia.naming.document;

import beldetia.license.Base64;
import beldetia.naming.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class HTMLUtil {

    private static final String DATA_PREFIX = "data:image/png;base64,";

    public static File readImageFromImgSrc(String src, File directory) throws IOException {
        if (src == null) {
            return null;
        }
        // Only PNG data URIs are decoded here; other data URIs fall through to the path branch
        // below.
        if (src.startsWith(DATA_PREFIX)) {
            int len = src.length() - DATA_PREFIX.length();
            char[] data = new char[len];
            src.getChars(DATA_PREFIX.length(), src.length(), data, 0);
            byte[] image = Base64.decode(data);
            File tmp = File.createTempFile("BeldeTia-data-URI", ".png");
            tmp.deleteOnExit();
            IOUtils.writeBytes(image, tmp);
            return tmp;
        }

        File file = new File(directory, src);
        // A null directory resolves src against the working directory. Canonical paths fold ".."
        // steps, so "../x.png" under "/docs" becomes "/x.png", fails the prefix check and gives
        // null.
        File base = (directory == null ? new File("") : directory).getCanonicalFile();
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            return null;
        }
        return file;
    }

    private static final HashSet<String> sentenceBreakers = new HashSet<String>();

    /**
     * P is not in the set, so it counts as a sentence break only when the caller passes includeP
     * as true.
     */
    static boolean breaksSentences(String tagName, boolean includeP) {
        tagName = tagName.toUpperCase(Locale.ROOT);
        if (includeP && "P".equals(tagName)) {
            return true;
        }
        return sentenceBreakers.contains(tagName);
    }

    static {
        sentenceBreakers.addAll(Arrays.asList("ADDRESS", //<address>
                "BLOCKQUOTE", //<blockquote>
                "CENTER", //<center>
                "DIR", //<dir>
                "DIV", //<div>
                "DL", //<dl>
                "FIELDSET", //<fieldset>
                "FORM", //<form>
                "H1","H2","H3","H4","H5","H6", //<h1>,<h2>,<h3>,<h4>,<h5>,<h6>
                "HR", //<hr>
                "ISINDEX", //<isindex>
                "MENU", //<menu>
                "NOFRAMES", //<noframes>
                "NOSCRIPT", //<noscript>
                "OL", //<ol>
                "PRE", //<pre>
                "TABLE", //<table>
                "UL", //<ul>

                "DD", //<dd>
                "DT", //<dt>
                "FRAMESET", //<frameset>
                "LI", //<li>
                "TBODY", //<tbody>
                "TD", //<td>
                "TFOOT", //<tfoot>
                "TH", //<th>
                "THEAD", //<thead>
                "TR", //<tr>
                "A", //<a>

                //HTML5:
                "ARTICLE", //<article>
                "ASIDE", //<aside>
                "DETAILS", //<details>
                "SUMMARY", //<summary>
                "FIGURE", //<figure>
                "FIGCAPTION", //<figcaption>
                "FOOTER", //<footer>
                "HEADER", //<header>
                "HGROUP", //<hgroup>
                "NAV", //<nav>
                "SECTION", //<section>

                "QOIS3", //<qois3>
                "CLAIM-TEXT" //<claim-text>
        ));
    }
}
