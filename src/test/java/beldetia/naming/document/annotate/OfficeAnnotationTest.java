package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfficeAnnotationTest {
    @TempDir
    Path dir;

    @Test
    void docx() throws Exception {
        LicenseHandler.getInstance().grant("Document to Structure");
        LicenseHandler.getInstance().grant("Document Annotator");
        File docx = dir.resolve("document.docx").toFile();
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("The mixture was dissolved in ethanol and stirred.");
            doc.write(out);
        }
        File html = DocumentAnnotatorRunner.annotate(docx, dir.resolve("out").toFile(),
            new DocumentAnnotatorOptions.Builder().build(), null, false);
        String annotated = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(Pattern.compile("<span class='d2sCS'[^>]*>ethanol</span>").matcher(annotated).find(), annotated);
    }
}
