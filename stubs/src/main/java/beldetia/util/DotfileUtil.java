/* Stand-in for the toolkit's DotfileUtil: files under the user's ~/.beldetia folder. */
package beldetia.util;

import java.io.File;
import java.io.IOException;

public class DotfileUtil {
    /** Returns the file of the given relative path in the dot folder, creating its parent folders. */
    public static File getDotFileWithEnsuredPath(String path) throws IOException {
        File file = new File(new File(System.getProperty("user.home"), ".beldetia"), path);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        return file;
    }
}
