/*
 * Builds small PDFs with PDFBox, each page with one line of text and an optional picture below it,
 * then annotates them to HTML. The tests check text hits, hits from a structure picture, OCR of
 * text that exists only as an image, PDF input from a stream and a page range. Progress messages
 * are collected by a listener to check how pages are counted. noOSR turns off all three
 * structure-recognition engines, so hits can come only from text and OCR.
 */
package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.naming.document.D2SOptions;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfAnnotationTest {
    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance for each test, so this list only holds the messages of the
     * running test.
     */
    private final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void grant() {
        LicenseHandler.getInstance().grant("Document to Structure");
        LicenseHandler.getInstance().grant("Document Annotator");
    }

    /** A PDF with one small page per text, the square picture (if any) below the text. */
    private File pdf(byte[] picture, String... texts) throws IOException {
        File file = dir.resolve("document.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            for (String text : texts) {
                // A 300 × 330 page: the text baseline at y = 310 is near the top, and the 300 ×
                // 300 picture from the origin fills the area below it.
                PDPage page = new PDPage(new PDRectangle(300, 330));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(20, 310);
                    content.showText(text);
                    content.endText();
                    if (picture != null) {
                        content.drawImage(PDImageXObject.createFromByteArray(doc, picture, "picture"), 0, 0, 300, 300);
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }

    private String annotate(File pdf, DocumentAnnotatorOptions.Builder options, D2SOptions d2sOptions) throws IOException {
        // The listener must be set before build(), since annotate() builds the options itself.
        options.setListener(info -> messages.add(info.message));
        File html = DocumentAnnotatorRunner.annotate(pdf, dir.resolve("out").toFile(), options.build(), d2sOptions, false);
        return new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
    }

    private static D2SOptions noOSR() {
        D2SOptions d2sOptions = new D2SOptions();
        d2sOptions.enableOSRA = D2SOptions.OnOffDefault.Off;
        d2sOptions.enableImago = D2SOptions.OnOffDefault.Off;
        d2sOptions.enableClide = D2SOptions.OnOffDefault.Off;
        return d2sOptions;
    }

    private static boolean hasHit(String html, String text) {
        return Pattern.compile("<span class='d2sCS'[^>]*>" + text + "</span>").matcher(html).find();
    }

    @Test
    void textAndStructurePicture() throws Exception {
        // A structure drawn as a 400-pixel-wide PNG on white, with no text naming it, so the
        // d2sOSR hit can only come from the picture.
        byte[] structure = MolExporter.exportToBinFormat(MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O"), "png:w400,#FFFFFF");
        D2SOptions d2sOptions = new D2SOptions();
        d2sOptions.enableOSRA = D2SOptions.OnOffDefault.On;
        d2sOptions.osraTimeout = 300; // OSRA renders the PDF page itself: slow on a busy machine
        String html = annotate(pdf(structure, "dissolved in ethanol"),
            new DocumentAnnotatorOptions.Builder().useOpticalCharacterRecognition(false), d2sOptions);
        assertTrue(hasHit(html, "ethanol"), html);
        assertTrue(html.contains("<span class='d2sCS d2sOSR'"), html);
        // One page gives the message "page 1/1".
        assertTrue(messages.contains("Preprocessing (page 1/1)"), messages.toString());
    }

    @Test
    void ocrOfPagePicture() throws Exception {
        // "methanol" exists only as pixels; the page text is "Figure 1", so a methanol hit needs
        // OCR.
        BufferedImage words = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = words.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, words.getWidth(), words.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 60));
        g.drawString("methanol", 50, 300);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(words, "png", png);
        String html = annotate(pdf(png.toByteArray(), "Figure 1"),
            new DocumentAnnotatorOptions.Builder().useOpticalCharacterRecognition(true), noOSR());
        assertTrue(hasHit(html, "methanol"), html);
    }

    @Test
    void pdfGivenAsStream() throws Exception {
        // The PDF is given as a stream, so the annotator must recognise its type from the content
        // rather than from a file name.
        try (InputStream in = new FileInputStream(pdf(null, "with ethanol"))) {
            DocumentAnnotator annotator = new DocumentAnnotator(in);
            annotator.setOptions(new DocumentAnnotatorOptions.Builder().useOpticalCharacterRecognition(false).build());
            annotator.setD2SOptions(noOSR());
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            assertTrue(annotator.setAnnotatedOutput(html));
            annotator.process();
            assertTrue(hasHit(html.toString(StandardCharsets.UTF_8), "ethanol"), html.toString(StandardCharsets.UTF_8));
        }
    }

    @Test
    void pageRange() throws Exception {
        // Pages 2 to 3 of three: the first page's text must be left out.
        String html = annotate(pdf(null, "first with methanol", "second with ethanol", "third with propan-1-ol"),
            new DocumentAnnotatorOptions.Builder().firstPage(2).lastPage(3).useOpticalCharacterRecognition(false),
            noOSR());
        assertFalse(html.contains("first with"), html);
        assertTrue(hasHit(html, "ethanol") && hasHit(html, "propan-1-ol"), html);
        // Page numbers in the messages count within the range, so pages 2 and 3 of the file appear
        // as 1/2 and 2/2.
        assertTrue(messages.contains("Preprocessing (page 1/2)") && messages.contains("Preprocessing (page 2/2)"),
            messages.toString());
    }
}
