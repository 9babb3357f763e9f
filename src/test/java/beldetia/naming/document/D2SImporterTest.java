/*
 * Small documents (plain text, HTML, plain and patent XML, generated PDFs, Word files and images)
 * go through D2SImporter, and the tests compare the hit texts, sections, pages and properties with
 * expected lists. One static temporary folder holds every file written by write, pdf and the Word
 * test. Files refer to each other by path inside it, so an HTML page finds mol.png and a patent
 * XML finds its CDX file. The license is granted once before all tests, extract drains the
 * importer, and texts reduces each hit to a comparable string. A part of the Word test runs only
 * when soffice is on the PATH.
 */
package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.naming.util.Platform;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class D2SImporterTest {
    /**
     * Static, so JUnit makes one folder for the whole class, and a file written by one test stays
     * visible to the others.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void grant() {
        // Runs once before any test, since every extraction below needs this license.
        LicenseHandler.getInstance().grant("Document to Structure");
    }

    /**
     * The bytes come from memory, so the name is the only place the tests put the file type and
     * the folder that related files are found in.
     */
    static List<Molecule> extract(byte[] document, String name, String options) throws Exception {
        List<Molecule> res = new ArrayList<>();
        try (D2SImporter importer = new D2SImporter(new ByteArrayInputStream(document), options, name)) {
            // Reads until read returns null; the try-with-resources closes the importer even when
            // read throws.
            for (Molecule m; (m = importer.read()) != null;) {
                res.add(m);
            }
        }
        return res;
    }

    /**
     * The path goes in as the name, so relative references such as mol.png or the CDX beside a
     * patent XML resolve in dir.
     */
    static List<Molecule> extract(File document, String options) throws Exception {
        return extract(Files.readAllBytes(document.toPath()), document.getPath(), options);
    }

    static List<String> texts(List<Molecule> hits) {
        // Image hits are compared by their type alone, as "OSR", because only their presence and
        // order are checked.
        return hits.stream().map(m -> m.getProperty("type").equals("OSR") ? "OSR" : m.getProperty("text"))
                .collect(Collectors.toList());
    }

    static File write(String name, byte[] content) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    static byte[] png(String smiles) throws IOException {
        // A 300 pixel wide drawing on a white background, used as the picture that image
        // recognition is to read.
        return MolExporter.exportToBinFormat(MolImporter.importMol(smiles, "smiles"), "png:w300,#FFFFFF");
    }

    @Test
    void plainTextIdentifierAndContext() throws Exception {
        byte[] text = "Example 12: 2-methylpropan-1-ol\nmore words".getBytes(StandardCharsets.UTF_8);
        Molecule m = extract(text, "a.txt", "contextradius=5,contextindex").get(0);
        assertEquals("Example 12", m.getProperty("identifier"));
        // The name spans characters 12 to 31 and the radius is 5, so the context runs from 7 to
        // 36: the space before "12" through "more".
        assertEquals(" 12: 2-methylpropan-1-ol\nmore", m.getProperty("context"));
        assertEquals(24, m.properties().getObject("context index"));
    }

    @Test
    void htmlBlocksSubscriptsAndImages() throws Exception {
        write("mol.png", png("c1ccccc1O"));
        String html = "<html><body><p>acetic</p><p>acid</p><table><tr><td>ethyl</td><td>acetate</td></tr></table>"
                + "<p>cyclo<sub>hexanol</sub></p><img src='mol.png'><img src='data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png("CCO")) + "'></body></html>";
        File file = write("a.html", html.getBytes(StandardCharsets.UTF_8));
        // The two paragraphs join into "acetic\nacid", while the table cells stay apart. The
        // subscript joins "cyclohexanol", and both the file image and the data URI image give OSR
        // hits. With -noparabreak, neither "acetic" nor "acid" is reported alone.
        assertEquals(List.of("acetic\nacid", "acetate", "cyclohexanol", "OSR", "OSR"), texts(extract(file, "-osr,mockosr")));
        assertEquals(List.of("acetate", "cyclohexanol"), texts(extract(file, "-noparabreak,-osr")));
    }

    @Test
    void nonBreakingSpacesSeparateWords() throws Exception {
        String html = "<html><body><p>Salicylic&#160;acid was treated with pyridine and&#160;toluene.</p><p>Then water.</p></body></html>";
        File file = write("nbsp.html", html.getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("Salicylic\u00a0acid", "pyridine", "toluene", "water"), texts(extract(file, null)));
    }

    @Test
    void emptyDocumentHasNoStructures() throws Exception {
        assertEquals(List.of(), extract(new byte[0], "empty.txt", null));
        // The metadatamol option adds one metadata molecule even when the document yields no
        // structure.
        List<Molecule> hits = extract(new byte[0], "empty.txt", "metadatamol");
        assertEquals(1, hits.size());
        assertTrue(DocumentToStructure.isMetadataMol(hits.get(0)));
    }

    @Test
    void xmlInsideTag() throws Exception {
        byte[] xml = "<?xml version='1.0'?><doc><a>ethanol</a><b>methanol</b></doc>".getBytes(StandardCharsets.UTF_8);
        assertEquals(List.of("ethanol", "methanol"), texts(extract(xml, "a.xml", null)));
        // insidetag=b limits extraction to the text of b elements.
        assertEquals(List.of("methanol"), texts(extract(xml, "a.xml", "insidetag=b")));
    }

    @Test
    void patentMetadataSectionsAndChemistry() throws Exception {
        write("US01234567-20200101-C00001.CDX", cdx());
        String xml = "<?xml version='1.0'?><us-patent-grant file='US01234567-20200101.XML'><us-bibliographic-data-grant>"
                + "<classifications-ipcr><classification-ipcr><section>C</section><class>07</class></classification-ipcr></classifications-ipcr>"
                + "<invention-title>Alcohols</invention-title><assignees><assignee><orgname>Acme</orgname></assignee></assignees>"
                + "<inventors><inventor><last-name>Smith</last-name></inventor></inventors></us-bibliographic-data-grant>"
                + "<abstract><p>ethanol</p></abstract><description><p>methanol<chemistry id='C1' num='00001'/></p></description>"
                + "<claims><claim><claim-text>propan-1-ol</claim-text></claim></claims></us-patent-grant>";
        List<Molecule> hits = extract(write("US01234567-20200101.XML", xml.getBytes(StandardCharsets.UTF_8)), "metadata");
        // The hits follow document order. The chemistry element gives a hit whose text is its own
        // markup and whose structure comes from the CDX written above.
        assertEquals(List.of("ethanol", "methanol", "<chemistry id='C1' num='00001'/>", "propan-1-ol"), texts(hits));
        assertEquals(List.of("abstract", "description", "description", "claims"),
                hits.stream().map(m -> m.getProperty("section")).collect(Collectors.toList()));
        Molecule m = hits.get(2);
        assertEquals("cdx", m.getProperty("type"));
        assertEquals(TextToStructureTest.smiles("CC(=O)O"), MolExporter.exportToFormat(m, "smiles"));
        assertEquals("US01234567-20200101.XML", m.getProperty("patent ID"));
        // The metadata option puts bibliographic fields on the hits; this checks them on the CDX
        // hit, where the IPCR section and class are joined by a space.
        assertEquals("C 07", m.getProperty("IPCR"));
        assertEquals("Acme", m.getProperty("assignees"));
        assertEquals("Smith", m.getProperty("inventors"));
        assertEquals("Alcohols", m.getProperty("title"));
    }

    /** acetic acid in ChemDraw's binary format: a fragment of nodes and bonds */
    static byte[] cdx() throws IOException {
        // An 8-character ASCII header and 20 zero bytes come first. Then each object is a 16-bit
        // tag with a 32-bit id, followed by properties (tag, 16-bit length, value) and a closing
        // 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("VjCD0100".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[20]);
        int16(out, 0x8000); int32(out, 1); // document
        int16(out, 0x8003); int32(out, 2); // fragment
        // Atomic numbers of carbon, carbon, oxygen and oxygen, which together with the bonds below
        // make the acetic acid named in the Javadoc.
        int[] elements = {6, 6, 8, 8};
        for (int i = 0; i < 4; i++) {
            int16(out, 0x8004); int32(out, 10 + i);
            // An 8-byte position: x alternates between 0 and 1<<20 and y grows with i, so no two
            // atoms coincide.
            int16(out, 0x0200); int16(out, 8); int32(out, (i % 2) << 20); int32(out, i << 20);
            int16(out, 0x0402); int16(out, 2); int16(out, elements[i]);
            int16(out, 0);
        }
        // Each row holds begin node id, end node id and bond order. The ids match nodes 10 to 13,
        // and 20 + end id is unique because every end differs.
        int[][] bonds = {{10, 11, 1}, {11, 12, 2}, {11, 13, 1}};
        for (int[] b : bonds) {
            int16(out, 0x8005); int32(out, 20 + b[1]);
            int16(out, 0x0604); int16(out, 4); int32(out, b[0]);
            int16(out, 0x0605); int16(out, 4); int32(out, b[1]);
            int16(out, 0x0600); int16(out, 2); int16(out, b[2]);
            int16(out, 0);
        }
        // The two zeros close the fragment and then the document.
        int16(out, 0); int16(out, 0);
        return out.toByteArray();
    }

    /**
     * Little-endian: 0x8003 is written as 0x03 then 0x80.
     */
    static void int16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    /**
     * The low 16 bits go first, matching the byte order of int16.
     */
    static void int32(ByteArrayOutputStream out, int v) {
        int16(out, v & 0xffff);
        int16(out, (v >> 16) & 0xffff);
    }

    /** Two pages: ethanol, then methanol with a structure picture; a third page is a scan of words. */
    static File pdf(String password) throws IOException {
        // Distinct names let the plain and the encrypted copy coexist in the shared folder.
        File file = new File(dir, password == null ? "a.pdf" : "secret.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.getDocumentInformation().setAuthor("Jane Doe");
            doc.getDocumentInformation().setTitle("Alcohols");
            doc.getDocumentInformation().setCreationDate(Calendar.getInstance());
            for (String word : new String[] {"ethanol", "methanol"}) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(72, 700);
                    content.showText("The " + word + " was used.");
                    content.endText();
                    if (word.equals("methanol")) {
                        // The picture sits on page 2 below the text, which gives the OSR hit on
                        // page 2.
                        content.drawImage(LosslessFactory.createFromImage(doc, javax.imageio.ImageIO.read(
                                new ByteArrayInputStream(png("c1ccccc1O")))), 72, 300, 300, 300);
                    }
                }
            }
            PDPage scan = new PDPage(PDRectangle.A4);
            doc.addPage(scan);
            try (PDPageContentStream content = new PDPageContentStream(doc, scan)) {
                // The scan page has no text layer, so "propanol" can only come from recognizing
                // the picture of words.
                content.drawImage(LosslessFactory.createFromImage(doc, TesseractProcessOCRTest.words("propanol is here", 1240, 1754)), 0, 0,
                        PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
            }
            if (password != null) {
                // Opening the file needs the given user password; "owner" is the owner password.
                doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    void pdfPagesImagesAndScans() throws Exception {
        File pdf = pdf(null);
        List<Molecule> hits = extract(pdf, "-osr,mockosr");
        assertEquals(List.of("ethanol", "OSR", "methanol", "OSR", "propanol"), texts(hits));
        // Each hit carries the number of its page, counted from 1.
        assertEquals(List.of(1, 2, 2, 3, 3), hits.stream().map(m -> m.properties().getObject("page")).collect(Collectors.toList()));
        // page=2 keeps only the second page, and -ocr leaves the scan page unread.
        assertEquals(List.of("methanol"), texts(extract(pdf, "page=2,-ocr,-osr")));
        Molecule meta = extract(pdf, "metadatamol,-ocr").get(0);
        assertTrue(DocumentToStructure.isMetadataMol(meta));
        assertEquals("Jane Doe", meta.getProperty("author"));
        assertEquals("Alcohols", extract(pdf, "metadata,endpage=1").get(0).getProperty("title"));
    }

    @Test
    void encryptedPdfNamesTheDocument() throws Exception {
        File pdf = pdf("secret");
        // The message has to name the file so that a user can tell which document is encrypted.
        EncryptedDocumentException e = assertThrows(EncryptedDocumentException.class, () -> extract(pdf, null));
        assertTrue(e.getMessage().contains("secret.pdf"));
    }

    @Test
    void wordDocxAndDoc() throws Exception {
        File docx = new File(dir, "a.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("Dissolve it in ethanol.");
            doc.write(out);
        }
        assertEquals(List.of("ethanol"), texts(extract(docx, null)));
        // Skips only the .doc half; the .docx assertion above has already run.
        assumeTrue(Platform.findExecutableOnPath("soffice") != null);
        // A profile inside dir keeps this soffice from clashing with, or handing the job to,
        // another running instance.
        Process p = new ProcessBuilder("soffice", "--headless", "-env:UserInstallation=file://" + dir + "/lo",
                "--convert-to", "doc", "--outdir", dir.getPath(), docx.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertEquals(List.of("ethanol"), texts(extract(new File(dir, "a.doc"), null)));
    }

    @Test
    void imageFile() throws Exception {
        assertEquals(List.of("OSR"), texts(extract(write("b.png", png("CCO")), "-osr,mockosr")));
        // an archive's entry is read from the stream
        assertEquals(List.of("OSR"), texts(extract(png("CCOC(=O)c1ccccc1"), dir + "/b.zip{b.png}", "-osr,molvec")));
    }

    @Test
    void pdfLinesCloserThanTheirHeight() throws Exception {
        File file = new File(dir, "lines.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                // A leading of 6 is half the font size of 12, so the two lines overlap in height.
                // "ethanol" and "water" must still come out as separate hits.
                content.setLeading(6);
                content.newLineAtOffset(72, 700);
                content.showText("the solvent ethanol");
                content.newLine();
                content.showText("water was added");
                content.endText();
            }
            doc.save(file);
        }
        assertEquals(List.of("ethanol", "water"), texts(extract(file, "-osr")));
    }

    @Test
    void timeout() {
        // 50,000 repetitions make about a million characters, far more than a one-unit timeout
        // allows.
        String text = "ethanol and methanol ".repeat(50_000);
        assertThrows(TimeoutException.class, () -> extract(text.getBytes(StandardCharsets.UTF_8), "a.txt", "timeout=1"));
    }

    @Test
    void options() throws Exception {
        byte[] text = ("ethanol methanol, CCCCO InChI=1S/CH4/h1H4 UREA acetone THF\nsodium chloride")
                .getBytes(StandardCharsets.UTF_8);
        // UREA is absent here and shows up only with the acronyms option below.
        assertEquals(List.of("ethanol", "methanol", "CCCCO", "InChI=1S/CH4/h1H4", "acetone", "sodium chloride"),
                texts(extract(text, "a.txt", null)));
        assertEquals(List.of("ethanol", "methanol", "acetone", "sodium chloride"),
                texts(extract(text, "a.txt", "-smiles,-inchi")));
        assertEquals(List.of(), texts(extract(text, "a.txt", "-text")));
        File ignore = write("Ignore.txt", "acetone\n".getBytes(StandardCharsets.UTF_8));
        // Ignored names come both from the option and from a file named after "@", which here
        // drops ethanol, methanol and acetone.
        assertEquals(List.of("CCCCO", "InChI=1S/CH4/h1H4", "sodium chloride"),
                texts(extract(text, "a.txt", "ignore=ethanol;methanol,ignore=@" + ignore)));
        // Hits directly next to another hit are dropped, so both adjacent pairs go and only the
        // separated names remain.
        assertEquals(List.of("acetone", "sodium chloride"), texts(extract(text, "a.txt", "ignoreadjacent")));
        List<Molecule> merged = extract(text, "a.txt", "mergeadjacent");
        assertEquals(List.of("ethanol methanol", "CCCCO InChI=1S/CH4/h1H4", "acetone", "sodium chloride"), texts(merged));
        // The merged hit holds both structures: 3 heavy atoms of ethanol plus 2 of methanol.
        assertEquals(3 + 2, merged.get(0).getAtomCount());
        assertTrue(texts(extract(text, "a.txt", "acronyms")).contains("UREA"));
        D2SOptions options = new D2SOptions();
        options.saveBytePosition = true;
        try (D2SImporter importer = new D2SImporter(new ByteArrayInputStream(text), options, "a.txt")) {
            importer.read();
            // The second hit, methanol, starts after the 8 ASCII bytes of "ethanol ".
            assertEquals(8L, importer.read().properties().getObject("byte"));
        }
    }
}
