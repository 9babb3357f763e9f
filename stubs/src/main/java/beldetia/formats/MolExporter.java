/*
 * Stand-in for the toolkit's MolExporter: writes mrv, smiles, cxsmiles, mol, sdf, name:source,
 * and png and svg pictures, through CDK.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

public class MolExporter {
    public static String exportToFormat(Molecule m, String format) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static byte[] exportToBinFormat(Molecule m, String format) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
