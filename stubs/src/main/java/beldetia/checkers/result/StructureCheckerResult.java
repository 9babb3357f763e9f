/* Stand-in for the toolkit's structure checker result: the kind of fault found and its atoms. */
package beldetia.checkers.result;

import beldetia.struc.MolAtom;

import java.util.List;

public class StructureCheckerResult {
    private final String errorType;
    private final List<MolAtom> atoms;

    public StructureCheckerResult(String errorType, List<MolAtom> atoms) {
        this.errorType = errorType;
        this.atoms = atoms;
    }

    public String getErrorType() {
        return errorType;
    }

    public List<MolAtom> getAtoms() {
        return atoms;
    }
}
