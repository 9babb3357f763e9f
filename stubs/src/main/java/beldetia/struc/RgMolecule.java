/* Stand-in for the toolkit's RgMolecule: an R-group query whose root structure is a molecule. */
package beldetia.struc;

public class RgMolecule extends Molecule {
    private Molecule root = new Molecule();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    @Override public void clonecopy(Molecule to) {
        super.clonecopy(to);
        if (to instanceof RgMolecule) {
            ((RgMolecule) to).root = root.cloneMolecule();
        }
    }
}
