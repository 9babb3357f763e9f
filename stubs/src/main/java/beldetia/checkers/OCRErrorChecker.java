/* Stand-in for the toolkit's OCR error checker: finds a structure fault, such as an atom over its valence. */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

public class OCRErrorChecker {
    /** The fault found, or null when the structure looks right. */
    public StructureCheckerResult check(Molecule m) {
        throw new UnsupportedOperationException("TODO");
    }
}
