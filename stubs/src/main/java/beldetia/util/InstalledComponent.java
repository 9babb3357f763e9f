/*
 * Stand-in for the toolkit's InstalledComponent: finds an installed external component; it
 * installs nothing. Known: "tesseract" (the folder of the executable on the PATH) and
 * "tesseract-data" (the folder holding tessdata, as tesseract --list-langs reports it).
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;

public class InstalledComponent {
    private final String name;

    private InstalledComponent(String name) {
        this.name = name;
    }

    public static InstalledComponent get(String name, String version, boolean executable) {
        return new InstalledComponent(name);
    }

    /** The folder of the installed component, or null when it is not installed. */
    public File getInstalledDir() throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
