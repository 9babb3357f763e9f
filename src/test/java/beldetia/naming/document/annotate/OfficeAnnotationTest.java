/*
 * Builds a DOCX with Apache POI holding one sentence with "ethanol" and a 40 × 40 PNG picture,
 * then annotates it to HTML through DocumentAnnotatorRunner. The test checks that the word is
 * marked as a hit and that the picture is embedded as a base64 data URI that decodes to a readable
 * image. The licences are granted inside the test itself.
 */
package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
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
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The picture's content does not matter; it only has to survive embedding and decode
            // again.
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
            doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(png.toByteArray()),
                XWPFDocument.PICTURE_TYPE_PNG, "picture.png", Units.toEMU(40), Units.toEMU(40));
            doc.write(out);
        }
        File html = DocumentAnnotatorRunner.annotate(docx, dir.resolve("out").toFile(),
            new DocumentAnnotatorOptions.Builder().build(), null, false);
        String annotated = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(Pattern.compile("<span class='d2sCS'[^>]*>ethanol</span>").matcher(annotated).find(), annotated);
        Matcher picture = Pattern.compile("<img src='data:image/png;base64,([^']+)'").matcher(annotated);
        assertTrue(picture.find(), annotated);
        // ImageIO returns null for bytes it cannot read as an image, so non-null means the
        // embedded data is intact.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(picture.group(1)))));
    }
}
