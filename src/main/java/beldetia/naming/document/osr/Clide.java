/*
 * Locates the CLiDE command-line program and runs it on an image file to recognise chemical
 * structures. The executable path is resolved once when the class loads and can be replaced
 * through setCLiDEExecutable; both accessors synchronize on the class so readers see a complete
 * update. process() runs the program with a timeout, reads the mrv file it writes next to the
 * input, parses it into molecules and normalises their properties. Null is returned when the
 * program is unavailable, exits without a zero code or writes no output.
 */
package beldetia.naming.document.osr;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.Platform;
import beldetia.naming.util.ProcessManager;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;

public class Clide {
    private static final Logger logger = LoggingUtil.getLogger(Clide.class);

    /**
     * 
     * @return the path to the executable or null if not available
     */
    public static String getCLiDEExecutable() {
	synchronized (Clide.class) {
	    return clideExecutable;
	}
    }

    /**
     * Set the CLiDE executable to use
     * 
     * @param clidePath
     *            Absolute path to the executable or the installation directory, or null to search
     *            the most common locations.
     */
    public static void setCLiDEExecutable(String clidePath) {
	synchronized (Clide.class) {
	    clideExecutable = findClideExecutable(clidePath);
	}
    }

    private static String clideExecutable = null;

    static {
	setCLiDEExecutable(null);
    }

    /**
     * The search order is the given path, else the system property or environment variable.
     * Failing those, it tries the file in the user's dot directory (made owner-executable), then
     * the standard Windows Program Files location, and finally the bare name if it runs from PATH.
     */
    private static String findClideExecutable(String clidePath) {
	final String clideExe = BasicEnvironment.isWindows() ? "clide-batch.exe" : "clide-batch.sh";
	if (clidePath == null) {
	    clidePath = Platform.getSystemVariable(OSR.CLIDE_SYSTEM_PROPERTY, OSR.CLIDE_ENVIRONMENT_VARIABLE);
	}
	// When a path is set but unusable, null is returned here without trying the other locations.
	if (clidePath != null) {
	    return getCLiDEExecutable(clidePath, clideExe);
	}
	try {
	    File inDotDir = DotfileUtil.getDotFileWithEnsuredPath("naming/" + clideExe);
	    // setExecutable must also succeed; a file whose permission cannot be set is not used.
	    if (inDotDir.exists() && inDotDir.setExecutable(true, true)) {
		return inDotDir.getAbsolutePath();
	    }
	} catch (IOException e) {
	    logger.log(Level.WARNING, "Error while looking for CLiDE in beldetia directory", e);
	}
	File standardWindowsLocation = Platform.findFileInWindowsProgramFiles("Keymodule/Clide Batch/bin/" + clideExe);
	if (standardWindowsLocation != null) {
	    return standardWindowsLocation.getAbsolutePath();
	}
	if (inPath(clideExe)) {
	    return clideExe;
	}
	return null;
    }

    private static String getCLiDEExecutable(String clideVar, String clideExe) {
	File f = new File(clideVar);
	// An installation directory is accepted as well as the executable itself.
	if (f.isDirectory()){
	    File bin = new File(f, "bin");
	    if (bin.isDirectory()) {
		// On Windows the executable is looked up in bin. Elsewhere f stays at the installation
		// directory, so the script is expected at its top level (for example
		// <dir>/clide-batch.sh), while the two binaries in bin are made executable.
		if (BasicEnvironment.isWindows()) {
		    f=bin;
		} else {
		    // on UNIX make sure the bin files are executable
		    for (String binFileName : new String [] {"clide-batch", "gatekeeper"}) {
			File binFile = new File(bin, binFileName);
			if (binFile.isFile() && !binFile.canExecute()) {
			    binFile.setExecutable(true);
			}
		    }
		}
	    }
	    f = new File(f, clideExe);
	}

	if (logger.isLoggable(Level.FINER)) {
	    logger.finer("Looking for CLiDE in " + f);
	}

	// A setExecutable failure is ignored here; the following check decides.
	if (!f.canExecute()) {
	    f.setExecutable(true);
	}
	if (f.canExecute()){
	    String res = f.getAbsolutePath();
	    logger.fine("CLiDE path from environment variable: " + res);
	    return res;
	}
	if (!f.exists()) {
	    logger.severe("The CLIDE environment variable denotes a non-existing file: "
		    + clideVar);
	} else {
	    logger.severe("The CLIDE environment variable denotes a non-executable file: "
		    + clideVar);
	}


	return null;
    }


    /**
     * Runs the bare command and treats it as present only if some output line mentions "clide" in
     * any case and the process exits with zero. A command that cannot be started throws and yields
     * false.
     */
    private static boolean inPath(String clideExe) {
	Process p = null;
	try {
	    p = Runtime.getRuntime().exec(clideExe);
	    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    boolean available = false;
	    String line;
	    while (!available && (line = reader.readLine()) != null) {
		if (line.toLowerCase().contains("clide")) {
		    available = true;
		}
	    }
	    // The exit code is awaited only after reading stops, at the first matching line or at end
	    // of output.
	    available &= p.waitFor() == 0;
	    return available;
	} catch (InterruptedException | IOException e) {
	    return false;
	} finally {
	    if (p != null) {
		p.destroy(); // also closes its streams
	    }
	}
    }

    private static final String OUTPUT_FORMAT="mrv";

    public static boolean isAvailable() {
	return getCLiDEExecutable() != null;
    }

    /**
     * Builds the command as the executable, the format, the optional coordinates flag and any
     * extra user arguments, with the image path last. The timeout is in seconds and is multiplied
     * by 1000L so the millisecond value is computed as a long.
     */
    static List<Molecule> process(File file, D2SOptions options, int dpi) throws IOException, InterruptedException {
	int timeout = options.clideTimeout;
	if (file.exists() && isAvailable()) {
	    CommandLine commandLine = new CommandLine(getCLiDEExecutable());
	    boolean giveTimeoutToClide = false;
	    if (giveTimeoutToClide) {
		commandLine.addArgument("--maximum-timeout=" + timeout + "s");
	    }
	    commandLine.addArgument("--format=" + OUTPUT_FORMAT);
	    if (options.documentAnnotator) {
		commandLine.addArgument("--indicate-coordinates=yes");
	    }
	    if (options.clideCommandLineArguments != null) {
		commandLine.addArguments(options.clideCommandLineArguments);
	    }
	    commandLine.addArgument(file.getAbsolutePath());

	    ProcessManager p = new ProcessManager(commandLine);
	    Integer exitValue = p.waitFor((timeout + (giveTimeoutToClide ? 10 : 0))
		    * 1000L); // extra seconds in case "--maximum-timeout" did not work out for some reason
	    String errors = p.getStderr();
	    if (errors != null && errors.length() > 0) {
		logger.log(level(errors), errors);
	    }

	    if (logger.isLoggable(Level.FINER)) {
		String stdout = p.getStdout();
		logger.finer("Exit code: " + exitValue + ", Output: " + stdout);
	    }
	    // A null exit value is handled like a non-zero one.
	    if (exitValue != null && exitValue == 0) {
		File output = getOutput(file, OUTPUT_FORMAT);
		if (!output.exists()) {
		    return null;
		}
		String structures = new String(IOUtils.readAllBytes(output));
		output.delete();
		if (logger.isLoggable(Level.FINER)) {
		    logger.finer("Output from CLiDE: " + structures.length() + " characters, hashcode: " + structures.hashCode());
		}
		List<Molecule> res = OSR.readStructures(structures);

		/*
		 * fill in missing image size from the page size and
		 * remove the properties listed in propertiesToDelete
		 */
		for (Molecule m : res) {
		    // Structures without an image size take the page size, so width and height are filled
		    // together from PAGE.WIDTH and PAGE.HEIGHT.
		    if (m.properties().getObject(OSR.COORD_IMAGE_WIDTH) == null) {
			m.properties().setObject(OSR.COORD_IMAGE_WIDTH, m.properties().getObject("PAGE.WIDTH"));
			m.properties().setObject(OSR.COORD_IMAGE_HEIGHT, m.properties().getObject("PAGE.HEIGHT"));
		    }
		    // The name is cleared, and each listed property is removed by setting it to null.
		    m.setName(null);
		    for (String key : propertiesToDelete) {
			m.properties().set(key, null);
		    }
		}

		return res;
	    } else {
		return null;
	    }
	} else {
	    return null;
	}
    }

    private static Level level(String errors) {
	// This message means the image held no structure, so it is logged at FINE rather than as a
	// warning.
	if (errors.contains("No structure has been saved")) {
	    return Level.FINE;
	}
	return Level.WARNING;
    }

    /**
     * Replaces everything after the last dot in the path, so scan/page3.png becomes
     * scan/page3.mrv; a path with no dot throws.
     */
    private static File getOutput(File file, String extension) {
	String path = file.getPath();
	int dot = path.lastIndexOf('.');
	if (dot == -1) {
	    throw new RuntimeException("Missing dot in image path");
	}
	path = path.substring(0, dot + 1) + extension;
	return new File(path);
    }


    /**
     * Properties to delete from the structures provided by CLiDE.
     */
    private final static String[] propertiesToDelete = new String[] {
	// location of the image (file) and the order in which the (sub)structure appeared on the image
	"DOCUMENT.LOCATION", "IMAGE.NUMBER", "STRUCTURE.NUMBER" 
    };
}
