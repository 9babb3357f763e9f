/* Stand-in for the toolkit's MoleculeGraph: atoms, bonds and the superatom S-groups among them. */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoleculeGraph {
    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    final List<Sgroup> sgroups = new ArrayList<>();

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public List<MolAtom> atoms() {
        return Collections.unmodifiableList(atoms);
    }

    public List<MolBond> bonds() {
        return Collections.unmodifiableList(bonds);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public void add(MolAtom a) {
        a.parent = this;
        atoms.add(a);
    }

    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
    }

    /** Removes the atom with its bonds. */
    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<>(a.bonds)) {
            removeBond(b);
        }
        atoms.remove(a);
        a.parent = null;
    }

    /** Moves the atoms, bonds and S-groups of the other graph into this one. */
    public void fuse(MoleculeGraph other) {
        for (MolAtom a : other.atoms) {
            a.parent = this;
            atoms.add(a);
        }
        bonds.addAll(other.bonds);
        sgroups.addAll(other.sgroups);
        other.atoms.clear();
        other.bonds.clear();
        other.sgroups.clear();
    }

    /** 0 without coordinates, 3 with z coordinates, else 2. */
    public int getDim() {
        int dim = 0;
        for (MolAtom a : atoms) {
            if (a.getZ() != 0) {
                return 3;
            }
            if (a.getX() != 0 || a.getY() != 0) {
                dim = 2;
            }
        }
        return dim;
    }
}
