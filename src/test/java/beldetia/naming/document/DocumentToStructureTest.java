/*
 * Tests for DocumentToStructure: plain text, HTML and document files go in, and a molecule
 * importer comes out whose records carry the matched source text as the "text" property. Option
 * strings switch finders off or add metadata. A document file can have its images read through the
 * "mockosr" option. The D2SRecordReader tests check byte positions and seeking over a stream of
 * repeated SMILES hits. The licence is granted once before any test, since extraction is refused
 * without it.
 */
package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.d2s.D2SRecordReader;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentToStructureTest {
    @BeforeAll
    static void grant() {
        LicenseHandler.getInstance().grant("Document to Structure");
    }

    /**
     * Drains the importer until read() returns null and keeps each molecule's "text" property in
     * the order found, so the assertions also check hit order.
     */
    static List<String> texts(MolImporter importer) throws IOException {
        List<String> res = new ArrayList<>();
        for (Molecule m; (m = importer.read()) != null;) {
            res.add(m.getProperty("text"));
        }
        return res;
    }

    @Test
    void processesTextAndMarkup() throws Exception {
        // With default options both the name and the SMILES are found; "-smiles", with or without
        // the "d2s:" prefix, leaves only the name.
        assertEquals(List.of("ethanol", "CCCCO"), texts(DocumentToStructure.process("ethanol and CCCCO")));
        assertEquals(List.of("ethanol"), texts(DocumentToStructure.process("ethanol and CCCCO", "d2s:-smiles")));
        assertEquals(List.of("ethanol"), texts(DocumentToStructure.process("ethanol and CCCCO", "-smiles")));
        // Only the body text is searched: "ethanol" in the title gives no hit.
        assertEquals(List.of("methanol"),
                texts(DocumentToStructure.process("<html><head><title>ethanol</title></head><body>methanol</body></html>")));
        // The bad option must surface as an IOException whose message names it, not as an
        // unchecked exception.
        IOException e = assertThrows(IOException.class,
                () -> DocumentToStructure.process("ethanol", "nosuchoption").read());
        assertTrue(e.getMessage().contains("Unknown option: nosuchoption"));
    }

    @Test
    void moleculeImporterThroughRegisteredFactory() throws Exception {
        try (MoleculeImporter importer = DocumentToStructure.createMoleculeImporter("ethanol, methanol")) {
            assertEquals("ethanol", importer.read().getProperty("text"));
            assertEquals("methanol", importer.read().getProperty("text"));
            assertNull(importer.read());
        }
    }

    @Test
    void documentFileNameAndImagePaths(@TempDir File dir) throws Exception {
        // The image sits next to the HTML file, so the relative src 'mol.png' resolves against the
        // document's directory.
        Files.write(new File(dir, "mol.png").toPath(), D2SImporterTest.png("CCO"));
        File html = new File(dir, "a.html");
        Files.write(html.toPath(), "<html><body><p>ethanol</p><img src='mol.png'></body></html>".getBytes(StandardCharsets.UTF_8));
        try (MolImporter importer = new MolImporter(html, "d2s:-osr,mockosr")) {
            Molecule m = importer.read();
            // The first record is the text hit and carries the document's path; the second comes
            // from the picture and is typed "OSR".
            assertEquals(html.getPath(), m.getProperty("document"));
            assertEquals("OSR", importer.read().getProperty("type"));
        }
    }

    /**
     * Each hit is the six bytes "CCCCO ", so hit k (from 0) spans bytes 6k to 6k+6; with 1,200
     * hits the input is 7,200 bytes.
     */
    static D2SRecordReader reader(int hits) throws IOException {
        String text = "CCCCO ".repeat(hits);
        return new D2SRecordReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "d2s:-inchi");
    }

    @Test
    void recordReaderPositionsAndSeeking() throws Exception {
        D2SRecordReader reader = reader(1_200);
        MRecord first = reader.nextRecord();
        assertEquals(0, first.getFileStartPosition());
        MRecord second = reader.skipRecord();
        assertEquals(6, second.getFileEndPosition());
        reader.seek(0, 0, 1_100); // forward
        // 6 × 1,100 = 6,600 is the end byte of the 1,100th six-byte run.
        assertEquals(6 * 1_100, reader.nextRecord().getFileEndPosition());
        reader.seek(0, 0, 0); // back to a structure released from memory: imported again from its text
        MRecord again = reader.nextRecord();
        // The record rebuilt from the text still holds the SMILES in its molecule string.
        assertTrue(again.getMolString().contains("CCCCO"));
        reader.close();
    }

    @Test
    void seekingBackTooFarFails() throws Exception {
        // Twenty times MAX_KEPT_STRUCTURES plus ten hits. After reading near the end, going back
        // to 0 is refused, unlike the 1,200-hit reader above.
        D2SRecordReader reader = reader(D2SRecordReader.MAX_KEPT_STRUCTURES * 20 + 10);
        reader.seek(0, 0, D2SRecordReader.MAX_KEPT_STRUCTURES * 20 + 5);
        assertNotNull(reader.nextRecord());
        IOException e = assertThrows(IOException.class, () -> reader.seek(0, 0, 0));
        assertTrue(e.getMessage().contains("Cannot seek backwards"));
        reader.close();
    }

    @Test
    void metadataMolIsTold() throws Exception {
        // With "metadatamol" the first record read is the metadata molecule and the second is the
        // real hit, so the order of the two checks matters.
        MolImporter importer = DocumentToStructure.process("ethanol", "metadatamol");
        assertTrue(DocumentToStructure.isMetadataMol(importer.read()));
        assertFalse(DocumentToStructure.isMetadataMol(importer.read()));
    }
}
