/*
 * Stand-in for the toolkit's MolAtom: an atom of a molecule graph. Elements by atomic number;
 * SGROUP (133) is the placeholder of a contracted S-group, RGROUP (134) an R-group atom.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MolAtom {
    public static final int SGROUP = 133;
    public static final int RGROUP = 134;

    private int atno;
    private String alias;
    private int massno;
    private boolean specIsotopeSymbolPreferred;
    private int charge;
    private int rgroup;
    private double x, y, z;
    MoleculeGraph parent;
    final List<MolBond> bonds = new ArrayList<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y) {
        this(atno);
        setXYZ(x, y, 0);
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public String getAliasstr() {
        return alias;
    }

    public void setAliasstr(String alias) {
        this.alias = alias;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    public void setSpecIsotopeSymbolPreferred(boolean preferred) {
        specIsotopeSymbolPreferred = preferred;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** The atom at the other end of the i-th bond. */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /** The sum of the bond orders; aromatic bonds count one and a half. */
    public int getValence() {
        int sum = 0;
        int aromatic = 0;
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                aromatic++;
            } else {
                sum += b.getType();
            }
        }
        return sum + (aromatic == 0 ? 0 : aromatic + 1);
    }

    /**
     * The usual valence v of the element, shifted by the charge as for the isoelectronic element:
     * N+ like C, O- like F, B- like C, C+ and C- like B.
     */
    public int chargedValence(int v) {
        return atno == 5 ? v - charge : atno == 1 || atno == 6 || atno == 14 || atno == 32 ? v - Math.abs(charge) : v + charge;
    }

    /** A copy with no bonds and no parent. */
    public MolAtom cloneAtom() {
        MolAtom res = new MolAtom(atno, x, y);
        res.z = z;
        res.alias = alias;
        res.massno = massno;
        res.specIsotopeSymbolPreferred = specIsotopeSymbolPreferred;
        res.charge = charge;
        res.rgroup = rgroup;
        return res;
    }
}
