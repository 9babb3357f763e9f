/*
 * Checks that canonicalizing a recognized structure turns alias labels into real chemistry. Ph and
 * CF3 become groups that expand into atoms. R labels become numbered R-groups, other labels and
 * yttrium become R-groups that keep a text alias, and D and T become hydrogen isotopes.
 */
package beldetia.naming.document.osr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class OSRResultCanonicalizerTest {
    /**
     * Adds a carbon-like test atom with the given alias; the second constructor argument is the
     * atom count before adding, so successive atoms get the distinct values 0, 1, 2 and so on.
     */
    private static MolAtom atom(Molecule m, int atno, String alias) {
        MolAtom a = new MolAtom(atno, m.getAtomCount(), 0);
        a.setAliasstr(alias);
        m.add(a);
        return a;
    }

    private static long count(Molecule m, int atno) {
        return m.atoms().stream().filter(a -> a.getAtno() == atno).count();
    }

    @Test
    void expandsPhAndCF3() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, null);
        m.add(new MolBond(c, atom(m, 6, "Ph")));
        m.add(new MolBond(c, atom(m, 6, "CF3")));
        OSRResultCanonicalizer.canonicalize(m);
        m.expandSgroups();
        // After expansion there are 8 carbons (the centre, six from Ph, one from CF3) and 3
        // fluorines; the bonds are the 2 original ones, 6 in the ring and 3 carbon–fluorine, 11 in
        // all.
        assertEquals(8, count(m, 6));
        assertEquals(3, count(m, 9));
        assertEquals(11, m.getAtomCount());
        assertEquals(2 + 6 + 3, m.getBondCount());
    }

    @Test
    void aliasesToRGroupsAndIsotopes() {
        Molecule m = new Molecule();
        MolAtom r = atom(m, 6, "R");
        MolAtom r1 = atom(m, 6, "R1");
        MolAtom ome = atom(m, 6, "OMe");
        MolAtom y = atom(m, 39, null);
        MolAtom d = atom(m, 6, "D");
        MolAtom t = atom(m, 6, "T");
        OSRResultCanonicalizer.canonicalize(m);

        // R and R1 become R-groups 0 and 1 and lose their alias; OMe and the yttrium atom get
        // 31001 and 31002, in atom order, and keep or gain their label as alias.
        int[][] expected = {{MolAtom.RGROUP, 0}, {MolAtom.RGROUP, 1}, {MolAtom.RGROUP, 31001}, {MolAtom.RGROUP, 31002}};
        MolAtom[] rgroups = {r, r1, ome, y};
        for (int i = 0; i < rgroups.length; i++) {
            assertEquals(expected[i][0], rgroups[i].getAtno());
            assertEquals(expected[i][1], rgroups[i].getRgroup());
        }
        assertNull(r.getAliasstr());
        assertNull(r1.getAliasstr());
        assertEquals("OMe", ome.getAliasstr());
        assertEquals("Y", y.getAliasstr());

        // D and T become hydrogen with mass numbers 2 and 3, and their alias is cleared.
        assertEquals(1, d.getAtno());
        assertEquals(2, d.getMassno());
        assertEquals(1, t.getAtno());
        assertEquals(3, t.getMassno());
        assertNull(d.getAliasstr());
    }
}
