package beldetia.naming.document.annotate;

import beldetia.naming.util.Platform;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts PDF documents to HTML with pdf2htmlEX.
 */
class Pdf2Html {
    private static final File pdf2htmlEX = Platform.findExecutableOnPath("pdf2htmlEX");

    static final boolean isSupported = pdf2htmlEX != null;

    /** The progress lines pdf2htmlEX writes on stderr: pages done / pages to do. */
    private static final Pattern progressPattern = Pattern.compile("Working: (\\d+)/(\\d+)");

    /**
     * Converts the pages of the options' page range.
     * @param outputDir the folder of the HTML and its page pictures; if null, a temporary folder, and the
     *                  pictures are embedded into the HTML
     * @param correctTextVisibility whether pdf2htmlEX is to keep text covered by graphics in the text layer
     * @return the HTML written in the folder; the page pictures are referred to relative to it
     */
    File convert(File pdf, File outputDir, DocumentAnnotatorOptions options, boolean correctTextVisibility)
            throws IOException {
        if (!isSupported) {
            throw new IOException("pdf2htmlEX not found on the PATH");
        }
        File dir = outputDir;
        if (dir == null) {
            dir = Files.createTempDirectory("pdf2htmlEX").toFile();
            dir.deleteOnExit(); // empty once the caller has deleted the HTML
        }
        // a name of its own: the annotated output may be written into the same folder
        File html = File.createTempFile("pdf2htmlEX-", ".html", dir);

        List<String> command = new ArrayList<>(Arrays.asList(pdf2htmlEX.getPath(),
            "--dest-dir", dir.getPath(),
            "--process-outline", "0",
            "--embed-image", outputDir == null ? "1" : "0"));
        if (options.firstPage != null) {
            command.addAll(Arrays.asList("--first-page", options.firstPage.toString()));
        }
        if (options.lastPage != null) {
            command.addAll(Arrays.asList("--last-page", options.lastPage.toString()));
        }
        if (correctTextVisibility) {
            command.addAll(Arrays.asList("--correct-text-visibility", "1"));
        }
        command.add(pdf.getAbsolutePath());
        command.add(html.getName());

        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        StringBuilder messages = new StringBuilder();
        try (BufferedReader stderr = new BufferedReader(
                new InputStreamReader(process.getErrorStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = stderr.readLine()) != null) { // also ends at the '\r' after each progress line
                Matcher progress = progressPattern.matcher(line);
                if (progress.matches()) {
                    progress(Integer.parseInt(progress.group(1)), Integer.parseInt(progress.group(2)));
                } else if (!line.isEmpty()) {
                    messages.append(line).append('\n');
                }
            }
            if (process.waitFor() != 0) {
                html.delete();
                throw new IOException("pdf2htmlEX failed on " + pdf + ": " + messages);
            }
        } catch (InterruptedException e) {
            process.destroy();
            html.delete();
            Thread.currentThread().interrupt(); // restore interrupt status that got swallowed by checked exception
            throw new IOException(e);
        }
        if (messages.length() > 0) {
            logger.fine(messages.toString());
        }
        return html;
    }

    void progress(int currentPage, int totalPages) {
    }

    private static final Logger logger = LoggingUtil.getLogger(Pdf2Html.class);
}
