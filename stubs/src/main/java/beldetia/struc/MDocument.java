/* Stand-in for the toolkit's MDocument: a document holding one main molecule. */
package beldetia.struc;

public class MDocument {
    private final Molecule mainMolecule;

    public MDocument(Molecule m) {
        mainMolecule = m;
    }

    public Molecule getMainMolecule() {
        return mainMolecule;
    }
}
