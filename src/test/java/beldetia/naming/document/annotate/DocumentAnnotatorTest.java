/*
 * Tests DocumentAnnotator and DocumentAnnotatorRunner: each finds structures in HTML, plain text,
 * patent XML and custom XML input, and writes the input back with every hit wrapped in a span of
 * class d2sCS that shows a popup picture. With an output directory the popups are files. With an
 * output stream they are embedded in the page. The tests check that removing the spans gives back
 * the source untouched, including its charset and character references. They also cover progress
 * reports, extraction without annotated output, refused file types, failures of an external
 * molconvert process and TextAnnotate skipping a hit whose tag fails.
 */
package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseHandler;
import beldetia.naming.document.D2SOptions;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DocumentAnnotatorTest {
    @TempDir
    File dir;

    @BeforeAll
    static void grant() {
        LicenseHandler.getInstance().grant("Document to Structure");
        LicenseHandler.getInstance().grant("Document Annotator");
    }

    /**
     * Non-ASCII letters and an escaped ampersand, so a wrong charset or a decoded entity would
     * show up when the spans are removed.
     */
    private static final String HTML_BODY = "<body><p>The solvent was <b>ethanol</b>, caf\u00e9 &amp; cr\u00e8me.</p></body></html>";

    private File write(String name, String content, Charset charset) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(charset));
        return file;
    }

    private static List<Molecule> readAll(DocumentAnnotator annotator) throws IOException {
        List<Molecule> res = new ArrayList<>();
        for (Molecule m; (m = annotator.read()) != null;) {
            res.add(m);
        }
        return res;
    }

    private static List<String> names(List<Molecule> hits) {
        return hits.stream().map(Molecule::getName).collect(Collectors.toList());
    }

    private static String annotateStream(DocumentAnnotator annotator) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(annotator.setAnnotatedOutput(out));
        annotator.process();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void htmlFileAnnotatedWithPopupResourceFiles() throws IOException {
        File html = write("doc.html", "<html><head><meta charset='ISO-8859-1'><title>t</title></head>" + HTML_BODY,
            StandardCharsets.ISO_8859_1);
        File out = new File(dir, "out");
        File annotated = DocumentAnnotatorRunner.annotate(html, out, new DocumentAnnotatorOptions.Builder()
            .popupImageFormat(DocumentAnnotatorOptions.ImageFormat.SVG).build(), null, true);

        // Read back as ISO-8859-1: had the output been re-encoded as UTF-8, each accented letter
        // would read as two characters and the comparison below would fail.
        String text = new String(Files.readAllBytes(annotated.toPath()), StandardCharsets.ISO_8859_1);
        String head = text.substring(0, text.indexOf("</head>"));
        assertTrue(head.contains("<script>") && head.contains("span.d2sCS{"), head);
        String body = text.substring(text.indexOf("<body>"));
        // Removing the spans must give the source body exactly, so annotation may only insert
        // markup.
        assertEquals(HTML_BODY, body.replaceAll("<span class='d2sCS'[^>]*>([^<]*)</span>", "$1"));
        assertTrue(body.matches("(?s).*<b><span class='d2sCS' name='ethanol' uid='\\d+' onmouseout='d2sHideStructure\\(\\)' "
            + "onmouseover=\"d2sShowStructure\\(event, 'ethanol', '[0-9a-z]+\\.svg',250\\)\">ethanol</span></b>.*"), body);
        // Takes the popup's SVG file name out of the onmouseover call and checks that the file in
        // the output directory is SVG.
        String svg = body.replaceAll("(?s).*'ethanol', '([0-9a-z]+\\.svg)'.*", "$1");
        assertTrue(new String(Files.readAllBytes(new File(out, svg).toPath()), StandardCharsets.UTF_8).contains("<svg"));
    }

    @Test
    void referencesReadAsCharactersWhileTheSourceIsWrapped() throws IOException {
        String body = "<body><p>Salicylic&#160;acid was treated with pyridine and&nbsp;toluene.</p><p>Then water.</p></body></html>";
        File annotated = DocumentAnnotatorRunner.annotate(write("nbsp.html", "<html>" + body, StandardCharsets.UTF_8),
            new File(dir, "out"), new DocumentAnnotatorOptions.Builder().build(), null, true);
        String text = new String(Files.readAllBytes(annotated.toPath()), StandardCharsets.UTF_8);
        // Group 1 holds the source text inside each span, as it was written.
        Matcher marked = Pattern.compile("<span class='d2sCS'[^>]*>([^<]*)</span>").matcher(text);
        List<String> marks = new ArrayList<>();
        while (marked.find()) {
            marks.add(marked.group(1));
        }
        // "Salicylic&#160;acid" is one hit across the character reference, yet the span keeps the
        // reference as written. The "&nbsp;" before toluene stays outside its span.
        assertEquals(List.of("Salicylic&#160;acid", "pyridine", "toluene", "water"), marks);
        // With the spans removed the output ends with the original body, so the references are not
        // rewritten anywhere.
        assertTrue(marked.replaceAll("$1").endsWith(body), text);
    }

    @Test
    void streamAnnotatedToStreamWithEmbeddedPopups() throws IOException {
        String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/></head>"
            + "<body><div>Add 2-methylpropan-1-ol.</div></body></html>";
        DocumentAnnotator annotator = new DocumentAnnotator(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        String out = annotateStream(annotator);
        // No output directory is given, so the popup picture is passed inline as a base64 string
        // rather than a file name.
        assertTrue(out.matches("(?s).*<div>Add <span class='d2sCS' name='2-methylpropan-1-ol' uid='\\d+' [^>]*"
            + "'iVBORw0KGgo[A-Za-z0-9+/=]+',250\\)\">2-methylpropan-1-ol</span>.</div>.*"), out);
    }

    @Test
    void textAnnotatedInPre() throws IOException {
        File txt = write("doc.txt", "a <solvent>: ethanol\n", Charset.defaultCharset());
        DocumentAnnotator annotator = new DocumentAnnotator(txt);
        File annotated = annotator.setAnnotatedOutputDirectory(new File(dir, "out"));
        annotator.process();
        String out = new String(Files.readAllBytes(annotated.toPath()), StandardCharsets.UTF_8);
        // Plain text comes out inside <pre> with '<' escaped as &lt; ('>' left as is) and an extra
        // newline before </pre>.
        assertTrue(out.matches("(?s).*<pre>\na &lt;solvent>: <span class='d2sCS' name='ethanol'[^>]*>ethanol</span>\n\n</pre>.*"), out);
    }

    @Test
    void progressGrowsThroughPhases() throws IOException {
        List<DocumentAnnotator.ProgressInfo> progress = new ArrayList<>();
        DocumentAnnotator annotator = DocumentAnnotator.fromPlainText(new StringReader("ethanol"));
        annotator.setOptions(new DocumentAnnotatorOptions.Builder().setListener(progress::add).build());
        annotateStream(annotator);
        assertEquals("Preprocessing", progress.get(0).message);
        assertTrue(progress.stream().anyMatch(p -> p.message.startsWith("Structure extraction")));
        // Progress values must never go down from one report to the next.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i).progress >= progress.get(i - 1).progress);
        }
        assertTrue(progress.get(progress.size() - 1).progress > 0);
    }

    @Test
    void patentXmlConvertedWithAttachments() throws IOException {
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_BINARY), "tif", new File(dir, "US1-C00001.TIF"));
        // Hand-built CDX bytes written little-endian; only the bytes up to the buffer's position
        // are saved below.
        ByteBuffer cdx = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN); // ethanol: document, fragment, C, C, O, 2 bonds
        cdx.put("VjCD0100".getBytes(StandardCharsets.US_ASCII)).putInt(0x01020304).put(new byte[16]);
        cdx.putShort((short) 0x8000).putInt(1).putShort((short) 0x8003).putInt(2);
        for (int atom = 10; atom <= 12; atom++) {
            cdx.putShort((short) 0x8004).putInt(atom);
            if (atom == 12) {
                cdx.putShort((short) 0x0402).putShort((short) 2).putShort((short) 8);
            }
            cdx.putShort((short) 0);
        }
        for (int atom = 10; atom < 12; atom++) {
            cdx.putShort((short) 0x8005).putInt(atom + 10).putShort((short) 0x0604).putShort((short) 4).putInt(atom)
                .putShort((short) 0x0605).putShort((short) 4).putInt(atom + 1).putShort((short) 0);
        }
        cdx.putShort((short) 0).putShort((short) 0);
        Files.write(new File(dir, "US1-C00001.CDX").toPath(), Arrays.copyOf(cdx.array(), cdx.position()));
        // The MOL attachment is not valid MOL content, so a hit from it would fail the checks
        // below.
        write("US1-C00001.MOL", "not read: the CDX of the same chemistry is", StandardCharsets.US_ASCII);
        // The paragraph's onclick attribute must not appear in the output, which shows <p
        // num='0001'> without it.
        File xml = write("US1.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<us-patent-grant file='US1-20200101.XML'>"
            + "<us-bibliographic-data-grant><invention-title id='t'>Solvents</invention-title></us-bibliographic-data-grant>"
            + "<description><heading level='1'>EXAMPLE</heading><p num='0001' onclick='alert(1)'>Mix with ethanol:</p>"
            + "<chemistry id='CHEM-US-00001' num='00001'><img id='EMI-C00001' file='US1-C00001.TIF' alt='embedded image'/>"
            + "<attachments><attachment attachment-type='cdx' file='US1-C00001.CDX'/><attachment file='US1-C00001.MOL'/></attachments>"
            + "</chemistry></description></us-patent-grant>", StandardCharsets.UTF_8);
        DocumentAnnotator annotator = new DocumentAnnotator(xml);
        // "-osr" keeps the TIF picture from giving a hit, so the hits are just the CDX attachment
        // and "ethanol".
        annotator.setD2SOptions("-osr");
        File out = new File(dir, "out");
        File annotated = annotator.setAnnotatedOutputDirectory(out);
        List<Molecule> hits = readAll(annotator);

        assertTrue(new File(out, "uspto.css").isFile());
        // The PNG made from the TIF is written beside the input, not in the output directory, and
        // the img src points to it by relative name.
        assertTrue(new File(dir, "US1-C00001.png").isFile());
        String html = new String(Files.readAllBytes(annotated.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("href='uspto.css'"), html);
        assertTrue(html.contains("<div class='invention-title'>Solvents</div>"), html);
        assertTrue(html.matches("(?s).*<p num='0001'>Mix with <span class='d2sCS' name='ethanol'[^>]*>ethanol</span>:</p>"
            + "<div class='chemistry'><img src='US1-C00001.png' alt='embedded image' />.*"), html);
        // The CDX hit is named after its file and comes before the text hit; its three atoms come
        // from the CDX.
        assertEquals(List.of("US1-C00001.CDX", "ethanol"), names(hits));
        assertEquals("cdx", hits.get(0).properties().getObject("type"));
        assertEquals(3, hits.get(0).getAtomCount());
    }

    @Test
    void customXmlConverter() throws IOException {
        String xml = "<?xml version='1.0'?><compounds><compound>ethanol</compound></compounds>";
        DocumentAnnotator annotator = new DocumentAnnotator(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Maps each compound element to a paragraph and writes nothing for other elements, so only
        // the compound text reaches the HTML.
        annotator.setCustomHtmlToXmlConverter(new XmlToHtmlConverter() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                write(localName.equals("compound") ? "<p>" : "");
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                write(localName.equals("compound") ? "</p>" : "");
            }
        });
        String out = annotateStream(annotator);
        assertTrue(out.contains("<p><span class='d2sCS' name='ethanol'"), out);
        // The USPTO stylesheet is inlined in a style element here, since stream output has no
        // directory for a uspto.css file.
        assertTrue(out.contains("<style type='text/css'>/* USPTO"), out);
    }

    @Test
    void extractionWithoutAnnotatedOutput() throws IOException {
        // read() works without any annotated output set, for a file, a stream and plain text.
        DocumentAnnotator fromFile = new DocumentAnnotator(write("a.txt", "It is ethanol.", StandardCharsets.UTF_8));
        assertEquals(List.of("ethanol"), names(readAll(fromFile)));
        String html = "<html><body>2-methylpropan-1-ol</body></html>";
        DocumentAnnotator fromStream = new DocumentAnnotator(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("2-methylpropan-1-ol"), names(readAll(fromStream)));
        List<Molecule> fromText = readAll(DocumentAnnotator.fromPlainText(new StringReader("It is c1ccc(O)cc1 here.")));
        assertEquals(List.of("c1ccc(O)cc1"), names(fromText));
    }

    @Test
    void unsupportedTypeIsNotAnnotated() throws IOException {
        DocumentAnnotator annotator = new DocumentAnnotator(write("a.csv", "ethanol", StandardCharsets.UTF_8));
        // A CSV file cannot be annotated: stream output reports false and directory output gives
        // null.
        assertFalse(annotator.setAnnotatedOutput(new ByteArrayOutputStream()));
        assertNull(annotator.setAnnotatedOutputDirectory(dir));
    }

    @Test
    void molconvertProcessMeetsTheLicenceCheck() {
        // the molconvert stand-in runs d2s in its own JVM, where no licence is granted
        DocumentAnnotator annotator = DocumentAnnotator.fromPlainText(new StringReader("Use ethanol."));
        // The external process's error message must reach the caller inside an IOException.
        annotator.setMolconvert(new File("stubs/bin/molconvert"));
        IOException e = assertThrows(IOException.class, () -> annotateStream(annotator));
        assertTrue(e.getMessage().contains("No valid licence for Document to Structure"), e.getMessage());
    }

    @Test
    void molconvertOutputIsReadWhileItRuns() throws IOException {
        // more output than a pipe holds, before it ends
        File molconvert = write("molconvert", "#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' x >&2\nexit 1\n",
            StandardCharsets.US_ASCII);
        assertTrue(molconvert.setExecutable(true));
        DocumentAnnotator annotator = DocumentAnnotator.fromPlainText(new StringReader("Use ethanol."));
        annotator.setMolconvert(molconvert);
        // If stderr were read only after the process ended, the script would block on the full
        // pipe and never exit; the preemptive timeout turns that hang into a failure.
        IOException e = assertTimeoutPreemptively(Duration.ofSeconds(60),
            () -> assertThrows(IOException.class, () -> annotateStream(annotator)));
        // The whole stderr output must end the message, so none of it is cut off.
        assertTrue(e.getMessage().endsWith("x".repeat(300000)));
    }

    @Test
    void failedTagIsSkippedAndItsTextWrittenOnce() throws IOException {
        StringWriter out = new StringWriter();
        // getTag fails for "methanol" only; the other hits are wrapped in brackets.
        TextAnnotate annotate = new TextAnnotate(new StringReader("ethanol and methanol and propanol."), out, new D2SOptions(),
                StandardCharsets.UTF_8, null) {
            @Override
            protected String getTag(Molecule hit, String sourceText) {
                if (sourceText.equals("methanol")) {
                    throw new IllegalStateException("no tag");
                }
                return "[" + sourceText + "]";
            }
        };
        // With this flag the failed hit is not counted, so 2 is returned and "methanol" is written
        // once as plain text.
        annotate.doNotReturnFailedAnnotation = true;
        assertEquals(2, annotate.annotate());
        assertEquals("[ethanol] and methanol and [propanol].", out.toString());
    }
}
