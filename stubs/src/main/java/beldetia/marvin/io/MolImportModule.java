/* Stand-in for the toolkit's import module: turns records into molecules. */
package beldetia.marvin.io;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public abstract class MolImportModule {
    public abstract void initMolImport(MRecord record, String fname);

    public boolean isDocumentImporter() {
        return false;
    }

    public MDocument readDocument(MDocument doc) {
        return null;
    }

    public abstract boolean readMol(Molecule m);

    public Molecule createMol() {
        return new Molecule();
    }

    public abstract void setOptions(String options) throws IllegalArgumentException;
}
