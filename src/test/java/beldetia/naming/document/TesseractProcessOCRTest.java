/*
 * Runs TesseractProcessOCR on one rendered picture of the words "Document to Structure", passed as
 * a PNG file, as a PDF page, as an in-memory image and as hOCR output. Every check needs both
 * words in the result, so small OCR slips in other letters still pass. The isAvailable test fails
 * at once when the OCR engine is missing, which explains why the others fail too. Files go to a
 * JUnit temporary directory.
 */
package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TesseractProcessOCRTest {
    private final TesseractProcessOCR ocr = new TesseractProcessOCR();

    @TempDir
    Path dir;

    /** A white picture of the text in a large clear font. */
    static BufferedImage words(String text, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // A 60-point font with its baseline at y = 100 keeps the glyphs inside the 160-pixel
        // height with margins above and below.
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 60));
        g.drawString(text, 30, 100);
        g.dispose();
        return image;
    }

    static BufferedImage words() {
        return words("Document to Structure", 900, 160);
    }

    private File png() throws IOException {
        File file = dir.resolve("words.png").toFile();
        ImageIO.write(words(), "png", file);
        return file;
    }

    private static void assertWords(String text) {
        // The OCR output is the failure message, so a failed run shows what was read.
        assertTrue(text.contains("Document") && text.contains("Structure"), text);
    }

    @Test
    void isAvailable() {
        assertTrue(ocr.isAvailable());
    }

    @Test
    void processPng() throws Exception {
        assertWords(ocr.process(png()));
    }

    @Test
    void processPdf() throws Exception {
        // The PDF holds the words only as an image, so the check passes only if the PDF pages are
        // recognised by OCR.
        File pdf = dir.resolve("words.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDImageXObject image = LosslessFactory.createFromImage(doc, words());
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                // 450 × 80 keeps the picture's 900:160 ratio (5.625), so the text is scaled but
                // not distorted.
                content.drawImage(image, 50, 500, 450, 80);
            }
            doc.save(pdf);
        }
        assertWords(ocr.process(pdf));
    }

    @Test
    void processBufferedImage() throws Exception {
        assertWords(ocr.process(words()));
    }

    @Test
    void processHOCR() throws Exception {
        String hocr = ocr.processHOCR(png());
        // hOCR marks each recognised word with the class "ocrx_word", so its presence shows
        // word-level markup came back, not plain text.
        assertTrue(hocr.contains("ocrx_word"), hocr);
        assertWords(hocr);
    }
}
