/*
 * Extracts text from PNG files, in-memory images and images embedded in PDF pages by launching a
 * Tesseract executable once per image. Every OCR call ends in processImage, which builds the
 * command line and points TESSDATA_PREFIX at the installed data. It then waits for the process and
 * reads the text from the output file Tesseract writes. The executable and data locations come
 * from two InstalledComponent lookups made once per class, and the executable File is cached per
 * instance on first use. Failures surface as IOException carrying Tesseract's standard error.
 */
package beldetia.naming.document;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.util.ProcessManager;
import beldetia.util.InstalledComponent;
import beldetia.util.LoggingUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/*
 * OCR using an installed Tesseract executable run as an external process.
 */
public class TesseractProcessOCR implements OCR {

	private static final String version = "4.1.1";
	private static final InstalledComponent installedExec = InstalledComponent.get("tesseract", version, true);
	private static final InstalledComponent installedData = InstalledComponent.get("tesseract-data", version, false);

	private static final String LANG_OPTION = "-l";
    private static final String PSM_OPTION = "--psm";
    private static final String EOL = "\n";

    private File tessExecutable;
    static final String OUTPUT_FILE_NAME = "TessOutput";
    private static final String psm = "3";

    /**
     * Checks if the required external programs and data packages are installed.
     * @return true if all the required external programs are installed correctly
     */
    @Override
    public boolean isAvailable() {
		try {
			// OCR counts as available only when both the executable and the data package resolve
			// to a directory; an IOException from either lookup also gives false.
			return installedExec.getInstalledDir() != null && installedData.getInstalledDir() != null;
		} catch (IOException e) {
			logger.log(Level.WARNING, "Tesseract could not be installed, OCR is disabled", e);
			return false;
		}
    }

    public String processHOCR(final File document) throws IOException, InterruptedException {
        // Passing "hocr" as the config makes processImage request HOCR output and read a .hocr
        // file instead of .txt.
        return processImage(document, "eng", "hocr");
    }

    @Override
    public String process(final File document) throws IOException, InterruptedException {
    	// Dispatch is on the lowercased file name, so "SCAN.PNG" is handled like "scan.png". Files
    	// that are neither PNG nor PDF give null rather than an exception.
    	String name = document.getName().toLowerCase();

        if (name.endsWith(".png")) {
            return processImage(document, "eng");
        }

        if (name.endsWith(".pdf")) {
            return processPDF(document);
        }

        return null;
    }

    private String processPDF(final File documentFile) throws IOException, InterruptedException {
        StringBuilder completeText = new StringBuilder();
        try (PDDocument doc = PDDocument.load(documentFile);) {
            PDPageTree pages = doc.getDocumentCatalog().getPages();
            for(PDPage page: pages) {
                PDResources resources = page.getResources();
                Iterable<COSName> names = resources.getXObjectNames();
                // Only image XObjects listed directly in each page's resources are OCR'd, in page
                // order; other XObject types are skipped. Results are concatenated with no
                // separator beyond the newline that ends each line of text.
                for (COSName name : names) {
                    PDXObject xObject = resources.getXObject(name);
                    if (xObject instanceof PDImageXObject) {
                        String ocredText = process(((PDImageXObject) xObject).getImage());
                        completeText.append(ocredText);
                    }
                }
            }
        }

        return completeText.toString();
    }

    /**
     * Returns the executable.
     * @return the executable
     * @throws java.io.IOException if installing executable failed
     */
    private File getExecutable() throws IOException {
        // Resolved lazily and cached in this instance; the execute permission is set here when the
        // file lacks it.
        if (tessExecutable == null) {
			File lib = installedExec.getInstalledDir();
			tessExecutable = new File(lib, getExecutableName());
            logger.log(Level.FINE, "Tesseract executable: " + tessExecutable);
			if (!tessExecutable.canExecute()) {
				tessExecutable.setExecutable(true);
			}
        }
        return tessExecutable;
    }

    private static String getExecutableName() {
        return BasicEnvironment.isWindows() ? "tesseract.exe" : "tesseract";
    }

    private File getTessDir() {
    	File res;
		try {
			res = installedData.getInstalledDir();
		} catch (IOException e) {
			e.printStackTrace();
			logger.log(Level.WARNING, "OCR engine data not found", e);
			return null;
		}
		if (res == null) {
			logger.log(Level.WARNING, "OCR engine data not found");
			return null;
		}
		// The data files are expected in the tessdata subdirectory of the installed data package;
		// null tells processImage that the data is missing.
		return new File(res, "tessdata");
    }
    
    private String processImage(final File imageFile, final String lang)
            throws IOException, InterruptedException {
        return processImage(imageFile, lang, null);
    }

    private String processImage( final File imageFile,
                                 final String lang,
                                 final String config)
            throws IOException, InterruptedException {
        // The extension must match what Tesseract appends for the requested output, otherwise the
        // file read after a successful run would not be found.
        final String extension = "hocr".equals(config) ? ".hocr" : ".txt";
        File tempTessOutputFile = File.createTempFile(OUTPUT_FILE_NAME, extension);
        // we do not need the temp file to exist, we just need a random unique name, so we delete it after creation:
        tempTessOutputFile.delete();
        // tesseract adds extension, so we need to pass filename without extension:
        final String outputFileName = tempTessOutputFile.getPath().substring(0,
                        tempTessOutputFile.getPath().length() - extension.length());

        // Argument order: input image, output base name, -l with the language, --psm with the
        // fixed mode, and the optional config last.
        CommandLine cmd = new CommandLine(getExecutable().getPath());
        cmd.addArgument(imageFile.getPath());
        cmd.addArgument(outputFileName);
        cmd.addArgument(LANG_OPTION);
        cmd.addArgument(lang);
        cmd.addArgument(PSM_OPTION);
        cmd.addArgument(psm);
        if (config != null) {
            cmd.addArgument(config);
        }

		ProcessManager processManager = new ProcessManager(cmd);
		File tessDir = getTessDir();
		// Checked before the process runs, so missing data fails with an IOException without
		// starting Tesseract.
		if (tessDir == null) {
			throw new IOException("OCR engine data not found");
		}
		processManager.addEnvironment("TESSDATA_PREFIX", tessDir.getPath() + File.separatorChar);

        // Run the tesseract
        long time = System.currentTimeMillis();
        StringBuilder result = new StringBuilder();
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, cmd.toString());
        }
        int exitValue = processManager.waitFor(0L);
        if (logger.isLoggable(Level.FINER)) {
            time = System.currentTimeMillis() - time;
            logger.log(Level.FINER, "Exit value = " + exitValue + " after " + time + " ms");
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Standard error:\n" + processManager.getStderr());
            }
        }

        // Error handling
        switch (exitValue) {
            case 0:
                // Reading the output file into the string:
                List<String> tessOutput = Files.readAllLines(tempTessOutputFile.toPath());
                // Lines are rejoined with "\n", so line endings are normalized and any non-empty
                // output ends with a newline.
                tessOutput.forEach(str -> result.append(str).append(EOL));
                tempTessOutputFile.delete();
                return result.toString();
            default:
                tempTessOutputFile.delete();
                // The output file is removed on both paths. On failure the message is Tesseract's
                // stderr, or a generic text when stderr is blank.
                String msg = processManager.getStderr();
                if (msg.trim().length() == 0) {
                    msg = "Errors occurred.";
                }
                throw new IOException(msg);
        }
    }

    @Override
    public String process(final BufferedImage image) throws IOException, InterruptedException {
        // The image is written to a temporary file for Tesseract to read, and that file is deleted
        // in finally even when OCR throws.
        File imageFile = D2SPDF2XHTML.writeTemp(image);
        try {
            return processImage(imageFile, "eng");
        } finally {
            imageFile.delete();
        }
    }

    static final Logger logger = LoggingUtil.getLogger(TesseractProcessOCR.class);

}
