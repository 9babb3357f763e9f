/*
 * Wraps the external OSRA program: finds a working executable once at class load, then runs it on
 * an image or PDF and parses its SDF output into molecules. The executable comes from a system
 * property or environment variable if one is set; otherwise it is the first name in osraExeNames
 * that answers --version. Its folder counts as a bundle directory only when it is not the copy
 * found on PATH. process builds the command line, sets the bundle environment, waits up to the
 * timeout and hands stdout to OSR.readStructures. In annotator mode, each molecule also gets page
 * and box properties taken from OSRA's Surrounding_box and shifted by the image or PDF crop box.
 */
package beldetia.naming.document.osr;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.util.Platform;
import beldetia.naming.util.ProcessManager;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

class OSRA {
	private static final Logger logger = LoggingUtil.getLogger(OSRA.class);

	/**
	 * Names are tried in this order, so on Windows osra-bin.exe wins over osra.exe when both work.
	 */
	private static final String[] osraExeNames =
			BasicEnvironment.isWindows() ?
					new String[]{"osra-bin.exe", "osra.exe"} : new String[]{"osra"};

	/**
	 * Field initializers run in textual order, so osraExeNames is set before this search and
	 * osraDir follows from its result. Both are computed once per class load; later changes to
	 * PATH or to the variable are not seen.
	 */
	private static final String osraExecutable = getOsraExecutable();
	private static final String osraDir = getBundleDir(osraExecutable);

	static {
		logger.fine("OSRA executable: " + osraExecutable);
	}
	
	/**
	 * The confidence property in the SDF OSRA returns.
	 */
	public static final String OSRA_CONFIDENCE_KEY = OSR.CONFIDENCE_KEY;

	/**
	 * Returns the path of the OSRA executable given by the system property or environment variable;
	 * otherwise looks for one of the possible executables on the path.
	 * Returns null if no working one is found.
	 */
	private static String getOsraExecutable() {
		// A set variable decides alone: a bad value gives null without falling back to the PATH
		// search.
		String osraVar = Platform.getSystemVariable(OSR.OSRA_SYSTEM_PROPERTY, OSR.OSRA_ENVIRONMENT_VARIABLE);
		if (osraVar != null) {
			return getOsraExecutable(osraVar);
		}
		for (String osraExe : osraExeNames) {
			String exeInPath = exeInPath(osraExe);
			if (exeInPath != null)
				return exeInPath;
		}
		return null;
	}

	/**
	 * Returns the folder of a bundled OSRA (libraries and OpenBabel plugins beside the executable);
	 * <code>null</code> for one installed on the PATH, whose OpenBabel formats BABEL_LIBDIR would hide.
	 */
	private static String getBundleDir(String osraExecutable) {
		if (osraExecutable == null) return null;
		File exe = new File(osraExecutable);
		// findExecutableOnPath returning null never equals exe, so an executable not found on PATH
		// counts as bundled.
		return exe.equals(Platform.findExecutableOnPath(exe.getName())) ? null : exe.getParent();
	}

	/**
	 * Tests that the OSRA denoted by <code>osraVar</code> (a file or a directory) is
	 * executable. Returns <code>null</code>, if the test fails.
	 */
	private static String getOsraExecutable(String osraVar) {
		File exeFile = new File(osraVar);
		if (!exeFile.exists()) {
			logger.severe("The OSRA environment variable denotes a non-existing file: '" + osraVar + "'");
			return null;
		}

		// For a directory, the first name from osraExeNames that exists is taken; whether it runs
		// is tested below.
		if (exeFile.isDirectory()) {
			File dir = exeFile;
			exeFile = null;
			for (String exeName : osraExeNames) {
				exeFile = new File(dir, exeName);
				if (exeFile.exists())
					break;
				exeFile = null;
			}
			if (exeFile == null) {
				logger.severe("OSRA executable not found in " + dir);
				return null;
			}
		}
		// The execute permission is set once before giving up.
		if (!exeFile.canExecute()) {
			exeFile.setExecutable(true);
			if (!exeFile.canExecute()) {
				logger.severe("The OSRA environment variable denotes a non-executable file: " + osraVar);
				return null;
			}
		}

		File dir = exeFile.getParentFile();
		CommandLine commandLine = new CommandLine(exeFile.getAbsolutePath());
		commandLine.addArgument("--version");
		ProcessManager p = new ProcessManager(commandLine);
		// The folder beside the executable is put on LD_LIBRARY_PATH so libraries shipped with it
		// load for the test run.
		p.addEnvironment("LD_LIBRARY_PATH", dir.getAbsolutePath());
		try {
			// Waits at most 5 seconds; a null or nonzero exit value counts as failure, and stderr
			// is logged.
			Integer exitValue = p.waitFor(5000L);
			if (exitValue != null && exitValue == 0) {
				logger.fine(p.getStdout());
				String res = exeFile.getAbsolutePath();
				logger.fine("OSRA path from environment variable: " + res);
				return res;
			}
			String errors = p.getStderr();
			if (errors != null && errors.length() > 0) {
				logger.warning(errors);
			}
		} catch (IOException | InterruptedException e) {
			logger.log(Level.WARNING, "Exception while testing that OSRA works", e);
		}
		return null;
	}


	/**
	 * Runs <code>osraExe --version</code> and checks that it succeeds.
	 * Returns the path found in the system PATH if there is one; otherwise
	 * <code>osraExe</code> itself. Returns <code>null</code> if the check fails.
	 */
	private static String exeInPath(String osraExe) {
		Process p = null;
		try {
			// The bare name is resolved by the system through PATH. It counts as working only if
			// some output line contains "osra" in any letter case and the exit code is 0.
			p = Runtime.getRuntime().exec(osraExe + " --version");
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			boolean available = false;
			// Reading stops at the first matching line; the rest of stdout is left unread.
			while (!available && (line = reader.readLine()) != null) {
				if (line.toLowerCase().contains("osra")) available = true;
			}

			available &= p.waitFor() == 0;
			if (!available) return null;

			File exeInPath = Platform.findExecutableOnPath(osraExe);
			if (exeInPath != null) {
				return exeInPath.toString();
			} else {
				logger.warning(osraExe + " works, but could not be found in PATH: "
						+ System.getenv("PATH"));
				// exec ran the bare name although the PATH lookup failed, so that name is returned
				// to be run as it is.
				return osraExe;
			}
		} catch (InterruptedException | IOException e) {
			// Failing to start or to wait means this name is not usable.
			return null;
		} finally {
			if (p != null) {
				p.destroy(); // also closes its streams
			}
		}
	}

	public static boolean isAvailable() {
		return osraExecutable != null;
	}

	/** 
	 * Returns a list of Molecule objects; <code>null</code> if the process failed or timed out.
	 */
	static List<Molecule> process(File imageFile, D2SOptions options, int dpi) throws IOException, InterruptedException {
		// A dpi of 0 or below leaves out the resolution argument; documentAnnotator turns on
		// coordinate output and the extra properties.
		return process(imageFile, options.osraTimeout, dpi, options.documentAnnotator);
	}

	static List<Molecule> process(File file, int timeout, int dpi, boolean forAnnotator) throws IOException, InterruptedException {
		return processWithSpecified(file, osraExecutable, osraDir, timeout, dpi, forAnnotator);
	}

	/** 
	 * Returns a list of Molecule objects; <code>null</code> if the process failed or timed out.
	 */
	private static List<Molecule> processWithSpecified(
			File file,
			final String osraExecutable,
			final String osraDir,
			int timeout,
			int dpi, boolean forAnnotator) throws IOException, InterruptedException {
		// A missing file or executable gives null like a failed run, not an exception.
		if (!file.exists() || osraExecutable == null) return null;
	
		CommandLine commandLine = new CommandLine(osraExecutable);
		// -f sdf selects the SDF text that readStructures parses.
		commandLine.addArgument("-p");
		commandLine.addArgument("-f");
		commandLine.addArgument("sdf");
		if (dpi > 0) {
			commandLine.addArgument("-r");
			commandLine.addArgument(Integer.toString(dpi));
		}
		// setProperties reads the Surrounding_box and Page fields, so these flags must stay in
		// step with forAnnotator.
		if (forAnnotator) {
			commandLine.addArgument("--coordinates");
			commandLine.addArgument("--page");
		}
		commandLine.addArgument(file.getAbsolutePath());

		ProcessManager p = new ProcessManager(commandLine);
		// The bundle variables are set only for a bundled OSRA, so one found on PATH keeps its own
		// OpenBabel formats.
		if (osraDir != null) {
			p.addEnvironment("BABEL_LIBDIR", osraDir);
			p.addEnvironment("MAGICK_CONFIGURE_PATH", osraDir);
			p.addEnvironment("LD_LIBRARY_PATH", osraDir);
		}
		// Limit OpenMP to a single thread on Windows
		if (BasicEnvironment.isWindows()) {
			p.addEnvironment("OMP_NUM_THREADS", "1");
		}
		// The timeout is given in seconds; stderr is logged whether or not the run succeeded.
		Integer exitValue = p.waitFor(timeout * 1000L);
		String errors = p.getStderr(); 
		if (errors != null && errors.length() > 0) {
			logger.warning(errors);
		}
		// Only exit code 0 is parsed, and empty output then gives an empty list; any other outcome
		// gives null.
		if (exitValue != null && exitValue == 0) {
			String sdf = p.getStdout();
			List<Molecule> mols = OSR.readStructures(sdf);
			if (forAnnotator) setProperties(file, mols);
			return mols;
		} else {
			return null;
		}
	}

	/**
	 * For an image, every molecule shares the image size with origin 0,0, or null if it cannot be
	 * read; for a PDF each molecule's Page picks the page whose crop box gives its offset.
	 */
	private static void setProperties(File file, List<Molecule> mols) throws IOException {
		if (!file.getName().toLowerCase().endsWith(".pdf")) {
			Rectangle containerCoordinates = OSR.getImageSize(file);
			for (Molecule m : mols) {
				setProperties(m, containerCoordinates);
			}
		}
		else {
			try (PDDocument doc = PDDocument.load(file)) {
				for (Molecule m : mols) {
					// Page is 1-based here, since getPDFPageCoordinates subtracts 1, and it must
					// be present and numeric or parsing throws.
					int page = Integer.parseInt(String.valueOf(m.getPropertyObject("Page")));
					Rectangle containerCoordinates = getPDFPageCoordinates(doc, page);
					setProperties(m, containerCoordinates);
				}
			}
		}
	}

	/**
	 * Returns the crop box in coordinates with the origin at the media box's top left; PDF y grows
	 * upward, so the top offset is media top minus crop top. Example: media 0,0-612,792 and crop
	 * 36,36-576,756 give x 36, y 36, width 540, height 720.
	 */
	private static Rectangle getPDFPageCoordinates(PDDocument doc, int pageNumber) {
		PDPage page = doc.getPage(pageNumber - 1);
		PDRectangle mediaBox = page.getMediaBox();
		PDRectangle cropBox = page.getCropBox();
		if (cropBox == null) cropBox = mediaBox;
		float cropX = cropBox.getLowerLeftX() - mediaBox.getLowerLeftX();
		float cropY = mediaBox.getUpperRightY() - cropBox.getUpperRightY();
		return new Rectangle(Math.round(cropX), Math.round(cropY),
				Math.round(cropBox.getWidth()), Math.round(cropBox.getHeight()));
	}

	/**
	 * PAGE.NUMBER becomes the string "null" when Page is absent.
	 */
	static void setProperties(Molecule m, Rectangle containerCoordinates) {
		m.setProperty(OSR.PAGE_NUMBER, String.valueOf(
				m.getPropertyObject("Page")));

		if (containerCoordinates != null) {
			m.setProperty(OSR.COORD_IMAGE_WIDTH, String.valueOf(containerCoordinates.width));
			m.setProperty(OSR.COORD_IMAGE_HEIGHT, String.valueOf(containerCoordinates.height));
		}

		// "x1xy1-x2xy2"
		String surroundingBox = (String) m.getPropertyObject("Surrounding_box");
		// The first 'x' splits x1 from y1. The '-' searched from sep+2, which steps past a minus
		// sign right after that 'x', ends y1, and the next 'x' splits x2 from y2. Example:
		// "10x20-110x80" gives width 100, height 60.
		int sep = surroundingBox.indexOf('x');
		int x1 = Integer.parseInt(surroundingBox.substring(0, sep));
		int mid = surroundingBox.indexOf('-', sep + 2);
		int y1 = Integer.parseInt(surroundingBox.substring(sep + 1, mid));
		sep = surroundingBox.indexOf('x', mid + 1);
		int x2 = Integer.parseInt(surroundingBox.substring(mid + 1, sep));
		int y2 = Integer.parseInt(surroundingBox.substring(sep + 1));
		int width = x2 - x1;
		int height = y2 - y1;
		// Only the position is shifted by the container's origin, which is nonzero only for a PDF
		// crop box; width and height stay as parsed.
		int offsetX = containerCoordinates != null ? containerCoordinates.x : 0;
		int offsetY = containerCoordinates != null ? containerCoordinates.y : 0;
		m.setPropertyObject(OSR.COORD_X, Integer.toString(x1 - offsetX));
		m.setPropertyObject(OSR.COORD_Y, Integer.toString(y1 - offsetY));
		m.setPropertyObject(OSR.COORD_WIDTH, Integer.toString(width));
		m.setPropertyObject(OSR.COORD_HEIGHT, Integer.toString(height));
	}
}
