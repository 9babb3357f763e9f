/*
 * Locates the Imago console program and runs it on an image to recognise chemical structures. The
 * executable is resolved once at class load and never changes, and isAvailable reports whether one
 * was found. process writes the result to a fresh temporary file, parses it with
 * OSR.readStructures and deletes the file on every path. It returns null when the program is
 * missing, the image does not exist, or the run does not exit with zero.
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

class Imago {
    private static final Logger logger = LoggingUtil.getLogger(Imago.class);

    private static final String imagoExe = BasicEnvironment.isWindows() ? "imago_console.exe" : "imago_console";

    private static final String imagoExecutable = getImagoExecutable();

    /**
     * The system property or environment variable is tried first; if it gives no usable
     * executable, the search falls through to the dot directory copy (made owner-executable) and
     * then to the bare name on PATH.
     */
    private static String getImagoExecutable() {
	String imagoVar = Platform.getSystemVariable(OSR.IMAGO_SYSTEM_PROPERTY, OSR.IMAGO_ENVIRONMENT_VARIABLE);
	if (imagoVar != null) {
	    String res = getImagoExecutable(imagoVar, imagoExe);
	    if (res != null)
		return res;
	}
	try {
	    File inDotDir = DotfileUtil.getDotFileWithEnsuredPath("naming/" + imagoExe);
	    if (inDotDir.exists() && inDotDir.setExecutable(true, true)) {
		return inDotDir.getAbsolutePath();
	    }
	} catch (IOException e) {
	    logger.log(Level.WARNING, "Error while looking for imago in beldetia directory", e);
	}
	if (inPath(imagoExe)) {
	    return imagoExe;
	}
	return null;
    }

    private static String getImagoExecutable(String imagoVar, String imagoExe) {
	File f = new File(imagoVar);
	// A directory is taken as the installation directory holding the executable directly.
	if (f.isDirectory()){
	    f = new File(f, imagoExe);
	}
	// A setExecutable failure is ignored here; the next check decides.
	if (!f.canExecute()){
	    f.setExecutable(true);
	}
	if (f.canExecute()){
	    String res = f.getAbsolutePath();
	    logger.fine("imago path from environment variable: " + res);
	    return res;
	}
	if (!f.exists()) {
	    logger.severe("The imago environment variable denotes a non-existing file: "
		    + imagoVar);
	} else {
	    logger.severe("The imago environment variable denotes a non-executable file: "
		    + imagoVar);
	}


	return null;
    }

    /**
     * The program counts as present only if some output line contains "imago" in any case and the
     * exit code is zero. A command that cannot start throws and gives false.
     */
    private static boolean inPath(String imagoExe) {
	Process p = null;
	try {
	    p = Runtime.getRuntime().exec(imagoExe);
	    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    boolean available = false;
	    String line;
	    while (!available && (line = reader.readLine()) != null) {
		if (line.toLowerCase().contains("imago")) {
		    available = true;
		}
	    }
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

    public static boolean isAvailable() {
	return imagoExecutable != null;
    }

    static List<Molecule> process(File imageFile, D2SOptions options, int dpi) throws IOException, InterruptedException {
	// The timeout, in seconds, comes from the options.
	return process(imageFile, options.imagoTimeout, dpi);
    }

    static List<Molecule> process(File file, int timeout, int dpi) throws IOException, InterruptedException {
	if (file.exists() && isAvailable()) {
	    File output = File.createTempFile("BeldeTia-imago", "tmp");
	    try {
		CommandLine commandLine = new CommandLine(imagoExecutable);
		commandLine.addArgument(file.getAbsolutePath());
		commandLine.addArgument("-o");
		commandLine.addArgument(output.getAbsolutePath());

		ProcessManager p = new ProcessManager(commandLine);
		// Seconds are converted to milliseconds as a long.
		Integer exitValue = p.waitFor(timeout * 1000L);
		String errors = p.getStderr();
		if (errors != null && errors.length() > 0) {
		    logger.warning(errors);
		}

		// A null exit value is handled like a failure.
		if (exitValue != null && exitValue == 0) {
		    String mol = new String(IOUtils.readAllBytes(output));
		    return OSR.readStructures(mol);
		} else {
		    // fail
		    return null;
		}
	    } finally {
		// Runs on every path, including after a read or parse error.
		output.delete();
	    }
	} else {
	    return null;
	}
    }

}
