/* Part of the MolImporter/MolExporter stand-in: converts molecules to CDK's and back. */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;
import javax.vecmath.Point2d;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

class CdkBridge {
    static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    /** Usual valences by atomic number, for the implicit hydrogens; elements not listed get none. */
    private static final Map<Integer, int[]> VALENCES = new HashMap<>();

    static {
        VALENCES.put(1, new int[] {1});
        VALENCES.put(5, new int[] {3});
        VALENCES.put(6, new int[] {4});
        VALENCES.put(7, new int[] {3, 5});
        VALENCES.put(8, new int[] {2});
        VALENCES.put(9, new int[] {1});
        VALENCES.put(14, new int[] {4});
        VALENCES.put(15, new int[] {3, 5});
        VALENCES.put(16, new int[] {2, 4, 6});
        VALENCES.put(17, new int[] {1, 3, 5, 7});
        VALENCES.put(32, new int[] {4});
        VALENCES.put(33, new int[] {3, 5});
        VALENCES.put(34, new int[] {2, 4, 6});
        VALENCES.put(35, new int[] {1, 3, 5, 7});
        VALENCES.put(52, new int[] {2, 4, 6});
        VALENCES.put(53, new int[] {1, 3, 5, 7});
    }

    /** An R-group atom for a pseudo atom label: R, R1, R2... give their number, other labels become the alias. */
    static MolAtom pseudoAtom(String label) {
        MolAtom a = new MolAtom(MolAtom.RGROUP);
        if (label != null && label.matches("R\\d*")) {
            a.setRgroup(label.length() == 1 ? 0 : Integer.parseInt(label.substring(1)));
        } else {
            a.setAliasstr(label);
        }
        return a;
    }

    static Molecule fromCdk(IAtomContainer c) {
        Molecule m = new Molecule();
        Map<IAtom, MolAtom> map = new HashMap<>();
        for (IAtom ca : c.atoms()) {
            MolAtom a;
            if (ca instanceof IPseudoAtom) {
                a = pseudoAtom(((IPseudoAtom) ca).getLabel());
            } else {
                a = new MolAtom(ca.getAtomicNumber());
                a.setCharge(ca.getFormalCharge() == null ? 0 : ca.getFormalCharge());
                a.setMassno(ca.getMassNumber() == null ? 0 : ca.getMassNumber());
            }
            if (ca.getPoint3d() != null) {
                a.setXYZ(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z);
            } else if (ca.getPoint2d() != null) {
                a.setXYZ(ca.getPoint2d().x, ca.getPoint2d().y, 0);
            }
            map.put(ca, a);
            m.add(a);
        }
        for (IBond cb : c.bonds()) {
            int type;
            if (cb.getOrder() == IBond.Order.DOUBLE) {
                type = 2;
            } else if (cb.getOrder() == IBond.Order.TRIPLE) {
                type = 3;
            } else if ((cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET) && cb.isAromatic()) {
                type = MolBond.AROMATIC;
            } else {
                type = 1;
            }
            m.add(new MolBond(map.get(cb.getBegin()), map.get(cb.getEnd()), type));
        }
        String title = c.getTitle();
        if (title != null && !title.trim().isEmpty()) {
            m.setName(title.trim());
        }
        return m;
    }

    /**
     * A CDK copy of the molecule with its S-groups expanded and implicit hydrogens set; laid out
     * in 2D when asked and without coordinates.
     */
    static IAtomContainer toCdk(Molecule molecule, boolean layout) throws CDKException {
        Molecule m = molecule.cloneMolecule();
        m.expandSgroups();
        boolean coords = m.getDim() != 0;
        IAtomContainer c = BUILDER.newAtomContainer();
        Map<MolAtom, IAtom> map = new HashMap<>();
        for (MolAtom a : m.atoms()) {
            IAtom ca;
            int atno = a.getAtno();
            if (atno >= 1 && atno <= 118) {
                ca = BUILDER.newInstance(IAtom.class, Elements.ofNumber(atno).symbol());
                ca.setFormalCharge(a.getCharge());
                if (a.getMassno() > 0) {
                    ca.setMassNumber(a.getMassno());
                }
            } else {
                String label = a.getAliasstr();
                if (label == null) {
                    label = a.getRgroup() == 0 ? "R" : "R" + a.getRgroup();
                }
                ca = BUILDER.newInstance(IPseudoAtom.class, label);
            }
            if (coords) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            map.put(a, ca);
            c.addAtom(ca);
        }
        boolean aromatic = false;
        for (MolBond b : m.bonds()) {
            IBond cb = BUILDER.newInstance(IBond.class, map.get(b.getAtom1()), map.get(b.getAtom2()));
            if (b.getType() == MolBond.AROMATIC) {
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
                aromatic = true;
            } else {
                cb.setOrder(b.getType() == 2 ? IBond.Order.DOUBLE : b.getType() == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
            }
            c.addBond(cb);
        }
        for (MolAtom a : m.atoms()) {
            map.get(a).setImplicitHydrogenCount(implicitHydrogens(a));
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                // left aromatic: SMILES gets lowercase atoms
            }
        }
        if (m.getName() != null) {
            c.setTitle(m.getName());
        }
        if (layout && !coords) {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(c);
        }
        return c;
    }

    /** The hydrogens that fill the atom up to its next usual valence (aromatic bonds count one and a half). */
    private static int implicitHydrogens(MolAtom a) {
        int[] valences = VALENCES.get(a.getAtno());
        if (valences == null) {
            return 0;
        }
        int sum = a.getValence();
        for (int v : valences) {
            int shifted = a.chargedValence(v);
            if (shifted >= sum) {
                return shifted - sum;
            }
        }
        return 0;
    }
}
