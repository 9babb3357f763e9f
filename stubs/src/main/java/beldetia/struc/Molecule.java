/*
 * Stand-in for the toolkit's Molecule: a molecule graph with a name, properties, superatom
 * S-groups and an optional document.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Molecule extends MoleculeGraph {
    private String name;
    private MPropertyContainer properties = new MPropertyContainer();
    private MDocument document;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public void setProperty(String key, String value) {
        properties.setObject(key, value);
    }

    public String getProperty(String key) {
        Object value = properties.getObject(key);
        return value == null ? null : value.toString();
    }

    public void setPropertyObject(String key, Object value) {
        properties.setObject(key, value);
    }

    public Object getPropertyObject(String key) {
        return properties.getObject(key);
    }

    public MDocument getDocument() {
        return document;
    }

    public void setDocument(MDocument document) {
        this.document = document;
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    public void addSgroup(Sgroup sg) {
        sgroups.add(sg);
    }

    /**
     * Contracts the expanded S-groups: their atoms and inner bonds move into the S-group and
     * a SGROUP placeholder atom named after it takes the attachment atom's bonds to the rest.
     */
    public void contractSgroups() {
        for (Sgroup sg : sgroups) {
            if (sg.isContracted() || sg.attachmentAtom == null) {
                continue;
            }
            MolAtom placeholder = new MolAtom(MolAtom.SGROUP, sg.attachmentAtom.getX(), sg.attachmentAtom.getY());
            placeholder.setAliasstr(sg.getSubscript());
            add(placeholder);
            for (MolBond b : new ArrayList<>(bonds)) {
                boolean in1 = sg.atoms.contains(b.getAtom1());
                boolean in2 = sg.atoms.contains(b.getAtom2());
                if (in1 && in2) {
                    bonds.remove(b);
                    sg.innerBonds.add(b);
                } else if (in1 || in2) {
                    MolAtom outside = in1 ? b.getAtom2() : b.getAtom1();
                    removeBond(b);
                    add(new MolBond(placeholder, outside, b.getType()));
                }
            }
            atoms.removeAll(sg.atoms);
            sg.placeholder = placeholder;
        }
        // the placeholders come first, where the contracted groups began
        atoms.sort((a, b) -> Boolean.compare(b.getAtno() == MolAtom.SGROUP, a.getAtno() == MolAtom.SGROUP));
    }

    /** Expands the contracted S-groups, the attachment atom taking the placeholder's place and bonds. */
    public void expandSgroups() {
        for (Sgroup sg : sgroups) {
            MolAtom placeholder = sg.placeholder;
            if (placeholder == null) {
                continue;
            }
            double dx = placeholder.getX() - sg.attachmentAtom.getX();
            double dy = placeholder.getY() - sg.attachmentAtom.getY();
            for (MolAtom a : sg.atoms) {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
                add(a);
            }
            bonds.addAll(sg.innerBonds);
            sg.innerBonds.clear();
            for (MolBond b : new ArrayList<>(placeholder.bonds)) {
                MolAtom outside = b.getOtherAtom(placeholder);
                removeBond(b);
                add(new MolBond(sg.attachmentAtom, outside, b.getType()));
            }
            removeAtom(placeholder);
            sg.placeholder = null;
        }
    }

    /** The connected fragments as new molecules; S-groups are kept with the fragment of their atoms. */
    public Molecule[] convertToFrags() {
        Molecule copy = cloneMolecule();
        copy.expandSgroups();
        Map<MolAtom, Molecule> fragOf = new HashMap<>();
        List<Molecule> res = new ArrayList<>();
        for (MolAtom start : copy.atoms) {
            if (fragOf.containsKey(start)) {
                continue;
            }
            Molecule frag = new Molecule();
            res.add(frag);
            List<MolAtom> stack = new ArrayList<>();
            stack.add(start);
            fragOf.put(start, frag);
            while (!stack.isEmpty()) {
                MolAtom a = stack.remove(stack.size() - 1);
                for (MolBond b : a.bonds) {
                    MolAtom o = b.getOtherAtom(a);
                    if (!fragOf.containsKey(o)) {
                        fragOf.put(o, frag);
                        stack.add(o);
                    }
                }
            }
        }
        for (MolAtom a : copy.atoms) {
            fragOf.get(a).atoms.add(a);
            a.parent = fragOf.get(a);
        }
        for (MolBond b : copy.bonds) {
            fragOf.get(b.getAtom1()).bonds.add(b);
        }
        for (Sgroup sg : copy.sgroups) {
            if (!sg.atoms.isEmpty()) {
                fragOf.get(sg.atoms.get(0)).sgroups.add(sg);
            }
        }
        return res.toArray(new Molecule[0]);
    }

    /** A deep copy. */
    public Molecule cloneMolecule() {
        Molecule res = new Molecule();
        clonecopy(res);
        return res;
    }

    /** Makes the other molecule a deep copy of this one. */
    public void clonecopy(Molecule to) {
        to.atoms.clear();
        to.bonds.clear();
        to.sgroups.clear();
        Map<MolAtom, MolAtom> map = new HashMap<>();
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            to.add(c);
        }
        for (Sgroup sg : sgroups) {
            Sgroup c = new Sgroup(sg.getSubscript());
            for (MolAtom a : sg.atoms) {
                MolAtom ca = map.get(a);
                if (ca == null) {
                    ca = a.cloneAtom();
                    map.put(a, ca);
                }
                c.atoms.add(ca);
            }
            for (MolBond b : sg.innerBonds) {
                MolBond cb = new MolBond(map.get(b.getAtom1()), map.get(b.getAtom2()), b.getType());
                c.innerBonds.add(cb);
                cb.getAtom1().bonds.add(cb);
                cb.getAtom2().bonds.add(cb);
            }
            c.attachmentAtom = map.get(sg.attachmentAtom);
            c.placeholder = map.get(sg.placeholder);
            to.sgroups.add(c);
        }
        for (MolBond b : bonds) {
            to.add(new MolBond(map.get(b.getAtom1()), map.get(b.getAtom2()), b.getType()));
        }
        to.name = name;
        to.properties = new MPropertyContainer();
        for (String key : properties.getKeys()) {
            to.properties.setObject(key, properties.getObject(key));
        }
        to.document = document;
    }
}
