/* Stand-in for the toolkit's MolBond: a bond of order 1, 2, 3, or 4 for aromatic. */
package beldetia.struc;

public class MolBond {
    public static final int AROMATIC = 4;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int type;

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this(atom1, atom2, 1);
    }

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.type = type;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The distance of the two atoms. */
    public double getLength() {
        double dx = atom1.getX() - atom2.getX();
        double dy = atom1.getY() - atom2.getY();
        double dz = atom1.getZ() - atom2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
