import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.File;

/**
 * Extracts the chemical structures of a document and prints the type, the source text and the
 * SMILES of each. Usage: ExtractStructures DOCUMENT [D2S_OPTIONS]
 */
public class ExtractStructures {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: ExtractStructures DOCUMENT [D2S_OPTIONS]");
            System.exit(2);
        }
        String format = args.length > 1 ? "d2s:" + args[1] : "d2s";
        try (MolImporter importer = new MolImporter(new File(args[0]), format)) {
            for (Molecule m; (m = importer.read()) != null;) {
                System.out.println(m.getProperty("type") + "\t" + m.getProperty("text") + "\t"
                        + MolExporter.exportToFormat(m, "smiles"));
            }
        } catch (LicenseException e) {
            System.err.println("Document to Structure is not licensed: " + e.getMessage());
            System.exit(1);
        }
    }
}
