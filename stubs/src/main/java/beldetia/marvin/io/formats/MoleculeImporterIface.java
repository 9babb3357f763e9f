/* Stand-in for the toolkit's MoleculeImporterIface: reads molecules one by one. */
package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

public interface MoleculeImporterIface {
    /** The next molecule, or null at the end. */
    Molecule read() throws IOException;

    void close() throws IOException;
}
