/*
 * Stand-in for the toolkit's superatom S-group: a named group of atoms (such as Ph) that is
 * expanded (its atoms in the molecule) or contracted (its atoms held here, a SGROUP placeholder
 * atom in the molecule, bonded where the attachment atom was).
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class Sgroup {
    private final String title;
    final List<MolAtom> atoms = new ArrayList<>();
    /** the bonds among the atoms while contracted */
    final List<MolBond> innerBonds = new ArrayList<>();
    MolAtom attachmentAtom;
    /** the placeholder atom while contracted, else null */
    MolAtom placeholder;

    public Sgroup(String title) {
        this.title = title;
    }

    public String getSubscript() {
        return title;
    }

    public void add(MolAtom a) {
        atoms.add(a);
    }

    public void setAttachmentAtom(MolAtom a) {
        attachmentAtom = a;
    }

    public MolAtom getAttachmentAtom() {
        return attachmentAtom;
    }

    public List<MolAtom> getAtoms() {
        return atoms;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public boolean isContracted() {
        return placeholder != null;
    }

    public MolAtom getPlaceholder() {
        return placeholder;
    }
}
