/* Stand-in for the toolkit's N2SMoleculeProperties: tells the d2s metadata molecule. */
package beldetia.naming.n2s;

import beldetia.struc.Molecule;

public class N2SMoleculeProperties {
    /** The property that marks the metadata molecule of a d2s document. */
    public static final String D2S_METADATA = "d2s metadata";

    public static boolean isD2SMetadataMol(Molecule m) {
        return m.getAtomCount() == 0 && m.properties().getObject(D2S_METADATA) != null;
    }
}
