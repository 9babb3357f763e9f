/*
 * Stand-in for the toolkit's InstalledComponent: finds an installed external component; it
 * installs nothing. Known: "tesseract" (the folder of the executable on the PATH) and
 * "tesseract-data" (the folder holding tessdata, as tesseract --list-langs reports it).
 */
package beldetia.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.util.Platform;
import beldetia.naming.util.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;

public class InstalledComponent {
    private static final Pattern LANGS_DIR = Pattern.compile("languages in \"(.*?)\"");

    private final String name;

    private InstalledComponent(String name) {
        this.name = name;
    }

    public static InstalledComponent get(String name, String version, boolean executable) {
        return new InstalledComponent(name);
    }

    /** The folder of the installed component, or null when it is not installed. */
    public File getInstalledDir() throws IOException {
        File tesseract = Platform.findExecutableOnPath(BasicEnvironment.isWindows() ? "tesseract.exe" : "tesseract");
        if (tesseract == null) {
            return null;
        }
        switch (name) {
        case "tesseract":
            return tesseract.getParentFile();
        case "tesseract-data":
            return getTessdataParent(tesseract);
        default:
            return null;
        }
    }

    /** The parent of the tessdata folder that tesseract reports in its list of languages. */
    private static File getTessdataParent(File tesseract) throws IOException {
        CommandLine commandLine = new CommandLine(tesseract.getPath());
        commandLine.addArgument("--list-langs");
        ProcessManager p = new ProcessManager(commandLine);
        try {
            Integer exitValue = p.waitFor(10000L);
            if (exitValue == null || exitValue != 0) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        // older versions print the list on stderr
        Matcher m = LANGS_DIR.matcher(p.getStdout() + p.getStderr());
        if (!m.find()) {
            return null;
        }
        File tessdata = new File(m.group(1));
        return "tessdata".equals(tessdata.getName()) ? tessdata.getParentFile() : null;
    }
}
