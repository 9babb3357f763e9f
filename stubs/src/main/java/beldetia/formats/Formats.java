/* Part of the MolImporter/MolExporter stand-in: reading and writing the structure formats. */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.util.List;

class Formats {
    /** The molecules of the content in the format; a null format is detected from the content. */
    static List<Molecule> read(byte[] content, String format) throws MolFormatException {
        throw new UnsupportedOperationException("TODO");
    }
}
