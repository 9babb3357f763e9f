/* Stand-in for the toolkit's Platform: system settings and executables. */
package beldetia.naming.util;

import java.io.File;

public class Platform {
    /** The system property if set, else the environment variable, else null. */
    public static String getSystemVariable(String property, String environmentVariable) {
        String res = System.getProperty(property);
        return res != null ? res : System.getenv(environmentVariable);
    }

    public static File findExecutableOnPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, name);
            if (f.isFile() && f.canExecute()) {
                return f;
            }
        }
        return null;
    }

    /** The file under a Windows program files folder; null elsewhere or when missing. */
    public static File findFileInWindowsProgramFiles(String relativePath) {
        for (String var : new String[] {"ProgramFiles", "ProgramFiles(x86)"}) {
            String dir = System.getenv(var);
            if (dir != null && new File(dir, relativePath).exists()) {
                return new File(dir, relativePath);
            }
        }
        return null;
    }
}
