package beldetia.naming.document.annotate;

import beldetia.naming.util.Platform;
import beldetia.naming.util.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.commons.exec.CommandLine;

/**
 * Converts Word documents to HTML with LibreOffice.
 */
class Office2Html {
    /**
     * Looked up once when the class loads; null when soffice is not on the PATH, which makes
     * isSupported false for the whole run.
     */
    private static final File soffice = Platform.findExecutableOnPath("soffice");

    static final boolean isSupported = soffice != null;

    /**
     * Five minutes: 300,000 ms.
     */
    private static final long timeout = 300_000L; // ms

    /**
     * @return the HTML written in a new temporary folder, its pictures embedded as data URIs; deleted at exit
     */
    static File convert(File document) throws IOException {
        if (!isSupported) {
            throw new IOException("LibreOffice (soffice) not found on the PATH");
        }
        File dir = Files.createTempDirectory("office2html").toFile();
        // A folder is only deleted at exit when empty, so its files are registered for deletion
        // below, after it.
        dir.deleteOnExit();
        // a profile of its own, so that parallel conversions neither clash nor hand over to a running soffice
        File profile = Files.createTempDirectory("office2html-profile").toFile();
        try {
            CommandLine commandLine = new CommandLine(soffice);
            commandLine.addArgument("--headless");
            // LibreOffice expects a file URI here. The false keeps commons-exec from quoting the
            // argument.
            commandLine.addArgument("-env:UserInstallation=" + profile.toPath().toUri(), false);
            commandLine.addArgument("--convert-to");
            // The false keeps the filter name, which contains spaces, from being quoted.
            commandLine.addArgument("html:HTML (StarWriter):EmbedImages", false); // pictures as data URIs
            commandLine.addArgument("--outdir");
            commandLine.addArgument(dir.getAbsolutePath(), false);
            commandLine.addArgument(document.getAbsolutePath(), false);
            ProcessManager p = new ProcessManager(commandLine);
            p.addEnvironment("HOME", profile.getAbsolutePath()); // soffice may want to write there
            // Null means the timeout passed, which is reported as such below.
            Integer exitValue = p.waitFor(timeout);
            String name = document.getName();
            int dot = name.lastIndexOf('.');
            // soffice names the output after the document, with its last extension replaced:
            // "a.b.docx" gives "a.b.html". A name with no dot, or only a leading one like ".docx",
            // keeps its whole name: ".docx.html".
            File html = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".html");
            // A zero exit value alone is not trusted; the HTML file must also exist.
            if (exitValue == null || exitValue != 0 || !html.exists()) {
                // The caller gets no folder on failure, so it is removed now rather than left
                // until exit.
                delete(dir);
                throw new IOException("LibreOffice could not convert " + document + " to HTML"
                    + (exitValue == null ? " (timeout)" : ": " + p.getStderr()));
            }
            for (File f : dir.listFiles()) {
                f.deleteOnExit(); // before the folder, as registered later
            }
            return html;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // restore interrupt status that got swallowed by checked exception
            throw new IOException(e);
        } finally {
            // The profile is removed on success, failure and interruption alike.
            delete(profile);
        }
    }

    /**
     * Deletes the folder and everything below it. The paths are sorted in reverse so that children
     * come before their parents, since a folder can only be deleted once it is empty. The result
     * of each File.delete is ignored.
     */
    private static void delete(File dir) throws IOException {
        try (Stream<File> files = Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile)) {
            files.forEach(File::delete);
        }
    }
}
