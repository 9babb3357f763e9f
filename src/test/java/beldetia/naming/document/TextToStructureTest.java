/*
 * Checks that TextToStructure.extract finds a systematic name, a common name, a SMILES and an
 * InChI in one sentence. For each hit it checks the type, the 1-based character span, the
 * structure and the context. It runs once with default options and once with a timeout set. Plain
 * words must give no hits. The licence is granted before all tests.
 */
package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextToStructureTest {
    /**
     * One sentence holding one hit of each kind, in the order assertFourStructures expects them.
     */
    static final String TEXT = "The mixture of 2-methylpropan-1-ol and ethanol was added to c1ccc(O)cc1 under InChI=1S/CH4/h1H4.";

    @BeforeAll
    static void grant() {
        LicenseHandler.getInstance().grant("Document to Structure");
    }

    static void assertFourStructures(List<Molecule> hits) throws IOException {
        assertEquals(4, hits.size());
        String[][] expected = {
            {"2-methylpropan-1-ol", "systematic", "CC(C)CO"},
            {"ethanol", "common", "CCO"},
            {"c1ccc(O)cc1", "smiles", "OC1=CC=CC=C1"},
            {"InChI=1S/CH4/h1H4", "InChI", "C"}};
        for (int i = 0; i < 4; i++) {
            Molecule m = hits.get(i);
            assertEquals(expected[i][0], m.getProperty("text"));
            assertEquals(expected[i][1], m.getProperty("type"));
            // "character" is 1-based and "end" is one past the last character. For
            // "2-methylpropan-1-ol", after the 15 characters of "The mixture of ", character is 16
            // and end is 16 + 19 = 35, and substring(15, 34) gives the name back.
            int start = (Integer) m.properties().getObject("character");
            int end = (Integer) m.properties().getObject("end");
            assertEquals(expected[i][0], TEXT.substring(start - 1, end - 1));
            // Both sides go through the same SMILES exporter, so the expected aromatic and Kekulé
            // forms compare equal.
            assertEquals(smiles(expected[i][2]), MolExporter.exportToFormat(m, "smiles"));
            assertTrue(m.getProperty("context").contains(expected[i][0]));
        }
    }

    static String smiles(String smiles) throws IOException {
        return MolExporter.exportToFormat(MolImporter.importMol(smiles, "smiles"), "smiles");
    }

    @Test
    void extractsNamesSmilesAndInChI() throws Exception {
        assertFourStructures(TextToStructure.extract(TEXT, new D2SOptions()));
    }

    @Test
    void extractsWithTimeoutThroughD2SImporter() throws Exception {
        D2SOptions options = new D2SOptions();
        options.timeout = 60;
        assertFourStructures(TextToStructure.extract(TEXT, options));
    }

    @Test
    void wordsThatAreNoChemistryGiveNothing() throws Exception {
        // Capitalised words and a year in ordinary prose must not be taken for names or formulas.
        assertEquals(0, TextToStructure.extract("The cat sat on the mat, and NO ONE saw it in 2024.", new D2SOptions()).size());
    }
}
