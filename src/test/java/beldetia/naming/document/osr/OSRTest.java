/*
 * Tests the recognition front end end to end: ethyl benzoate is drawn to a PNG by the exporter, or
 * embedded in a one-page PDF, and each engine chosen by the option string must read back exactly
 * one structure. Results are compared by a canonical CDK SMILES computed the same way for the
 * expected and the recognized molecule, and must pass the looksBad filter. Engines run with
 * documentAnnotator must also set the coordinate and page properties. A separate test feeds
 * hand-built molfiles with a confidence field to looksBad.
 */
package beldetia.naming.document.osr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptionsParser;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

class OSRTest {
    /**
     * Used both as the drawing input and as the expected answer, so a test passes only on a round
     * trip.
     */
    private static final String ETHYL_BENZOATE = "CCOC(=O)c1ccccc1";

    @TempDir
    Path dir;

    /** A picture of the structure drawn by the MolExporter. */
    private File picture(String smiles) throws Exception {
        // Every call writes the same file in the per-test temporary folder, so a second call
        // overwrites the first picture.
        File file = dir.resolve("structure.png").toFile();
        // The w400 option gives the 400-pixel width that the osra and clide tests expect as
        // COORD_IMAGE_WIDTH.
        Files.write(file.toPath(), MolExporter.exportToBinFormat(MolImporter.importMol(smiles, "smiles"), "png:w400,#FFFFFF"));
        return file;
    }

    /** The canonical SMILES (by CDK, aromatic, hydrogens implicit) of the MolExporter's SMILES. */
    private static String smiles(Molecule m) throws Exception {
        // Both sides pass through export, hydrogen suppression and Daylight aromaticity, so Kekulé
        // against aromatic forms or explicit hydrogens do not make equal structures differ.
        IAtomContainer c = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(MolExporter.exportToFormat(m, "smiles"));
        c = AtomContainerManipulator.suppressHydrogens(c);
        new Aromaticity(ElectronDonation.daylight(), Cycles.all()).apply(c);
        return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(c);
    }

    /** Recognizes the picture with the options and checks that it gives the structure, which passes looksBad. */
    private static Molecule recognize(File file, String optionString, String expected) throws Exception {
        D2SOptions options = D2SOptionsParser.parseOptions(optionString);
        // The option string is passed as the message of each assert so a failure names the engine.
        List<Molecule> res = OSR.process(file, options);
        assertNotNull(res, optionString);
        assertEquals(1, res.size(), optionString);
        Molecule m = res.get(0);
        assertEquals(smiles(MolImporter.importMol(expected, "smiles")), smiles(m), optionString);
        assertFalse(OSR.looksBad(m, options), optionString);
        return m;
    }

    private static void assertCoordinates(Molecule m, String imageWidth) {
        // Position and height keys only need to exist, since their values depend on the engine;
        // only the width is compared.
        for (String key : new String[] {OSR.COORD_X, OSR.COORD_Y, OSR.COORD_WIDTH, OSR.COORD_HEIGHT, OSR.COORD_IMAGE_HEIGHT}) {
            assertNotNull(m.getProperty(key), key);
        }
        assertEquals(imageWidth, m.getProperty(OSR.COORD_IMAGE_WIDTH));
    }

    @Test
    void molvec() throws Exception {
        recognize(picture(ETHYL_BENZOATE), "molvec", ETHYL_BENZOATE);
    }

    @Test
    void osra() throws Exception {
        Molecule m = recognize(picture(ETHYL_BENZOATE), "osra,documentAnnotator", ETHYL_BENZOATE);
        assertNotNull(m.getProperty("confidence"));
        assertCoordinates(m, "400");
        assertEquals("1", m.getProperty(OSR.PAGE_NUMBER));
    }

    @Test
    void osraPdf() throws Exception {
        File pdf = dir.resolve("structure.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                // in grey: OSRA misreads red atom labels on a rendered page
                BufferedImage grey = new BufferedImage(400, 400, BufferedImage.TYPE_BYTE_GRAY);
                grey.getGraphics().drawImage(ImageIO.read(picture(ETHYL_BENZOATE)), 0, 0, null);
                // The image is placed at (100, 400) and scaled to 300 by 300 points on a default
                // PDFBox page, which is US Letter, 612 by 792 points; so the expected image width
                // is the page's 612, not the picture's 400.
                content.drawImage(LosslessFactory.createFromImage(doc, grey), 100, 400, 300, 300);
            }
            doc.save(pdf);
        }
        Molecule m = recognize(pdf, "osra,documentAnnotator", ETHYL_BENZOATE);
        assertCoordinates(m, "612");
        assertEquals("1", m.getProperty(OSR.PAGE_NUMBER));
    }

    @Test
    void imago() throws Exception {
        recognize(picture(ETHYL_BENZOATE), "imago", ETHYL_BENZOATE);
    }

    @Test
    void clide() throws Exception {
        // The script path is resolved against the working directory; the finally block resets the
        // executable so later tests do not run the script.
        Clide.setCLiDEExecutable(new File("stubs/bin/clide-batch.sh").getAbsolutePath());
        try {
            File picture = picture(ETHYL_BENZOATE);
            assertCoordinates(recognize(picture, "clide,documentAnnotator", ETHYL_BENZOATE), "400");
            // Recognition must leave no structure.mrv beside the picture in the temporary folder.
            assertFalse(new File(dir.toFile(), "structure.mrv").exists());
        } finally {
            Clide.setCLiDEExecutable(null);
        }
    }

    @Test
    void mockOsr() throws Exception {
        // The mock engine returns its fixed dummy structure whatever the picture shows; with
        // mockosr=null, process is expected to return null rather than an empty list.
        List<Molecule> res = OSR.process(picture(ETHYL_BENZOATE), D2SOptionsParser.parseOptions("-osr,mockosr"));
        assertEquals(smiles(MolImporter.importMol(MockOSR.dummyStructureSmiles, "smiles")), smiles(res.get(0)));
        assertNull(OSR.process(picture(ETHYL_BENZOATE), D2SOptionsParser.parseOptions("-osr,mockosr=null")));
    }

    /** Cyclohexane with bond length 1.5 whose first carbon has more ligands, spread outwards; with a confidence. */
    private static Molecule ring(int ligands, String confidence) throws Exception {
        // Builds a V2000 molfile: an empty name line, a program line and an empty comment line,
        // then a counts line with equal atom and bond counts.
        StringBuilder mol = new StringBuilder(String.format("%n  test%n%n%3d%3d  0  0  0  0  0  0  0  0999 V2000%n",
                6 + ligands, 6 + ligands));
        for (int i = 0; i < 6 + ligands; i++) {
            // Ring atoms sit every 60 degrees on a circle of radius 1.5, which makes each ring
            // bond 1.5 long. Ligands sit 1.5 from atom 1 at (1.5, 0), fanned between -60 and 60
            // degrees. For example, 1 ligand is placed at 0 degrees, at (3, 0), and 3 ligands at
            // -30, 0 and 30 degrees.
            double a = Math.toRadians(i < 6 ? 60 * i : 120.0 * (i - 5) / (ligands + 1) - 60);
            double x = i < 6 ? 1.5 * Math.cos(a) : 1.5 + 1.5 * Math.cos(a);
            mol.append(String.format("%10.4f%10.4f    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0%n", x, 1.5 * Math.sin(a)));
        }
        for (int i = 0; i < 6 + ligands; i++) {
            // For ring bonds i = 5 gives 6–1, which closes the ring; each ligand bond joins atom 1
            // to atom i+1. So 3 ligands give atom 1 five single bonds.
            mol.append(String.format("%3d%3d  1  0  0  0  0%n", i < 6 ? i + 1 : 1, i < 6 ? (i + 1) % 6 + 1 : i + 1));
        }
        // The confidence is written as an SDF data field after M END.
        mol.append(String.format("M  END%n>  <Confidence_estimate>%n%s%n%n$$$$%n", confidence));
        return MolImporter.importMol(mol.toString(), "sdf");
    }

    @Test
    void looksBad() throws Exception {
        D2SOptions options = new D2SOptions();
        assertFalse(OSR.looksBad(ring(1, "0.9"), options));
        assertTrue(OSR.looksBad(ring(1, "0.1"), options));
        // Ethanol read from SMILES has no confidence field and is expected to look bad.
        assertTrue(OSR.looksBad(MolImporter.importMol("CCO", "smiles"), options));
        assertTrue(OSR.looksBad(ring(3, "0.9"), options));
        // With filtering off, the same over-bonded ring at confidence 0.9 is no longer rejected.
        options.filterOSR = false;
        assertFalse(OSR.looksBad(ring(3, "0.9"), options));
    }
}
