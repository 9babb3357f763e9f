/*
 * Stand-in for the toolkit's OCR error checker: finds a structure fault, such as an atom over
 * its valence (the sum of its bond orders, aromatic bonds counting one and a half, above the
 * largest valence of its element, shifted by its charge: N+ 4, O- 1; Cl and Br take one bond,
 * I three, as more are misreadings in pictures more often than not).
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OCRErrorChecker {
    /** The largest usual valence by atomic number; elements not listed are not checked. */
    private static final Map<Integer, Integer> MAX_VALENCES = new HashMap<>();

    static {
        int[][] valences = {{1, 1}, {5, 3}, {6, 4}, {7, 3}, {8, 2}, {9, 1}, {14, 4}, {15, 5}, {16, 6}, {17, 1},
                {35, 1}, {53, 3}};
        for (int[] v : valences) {
            MAX_VALENCES.put(v[0], v[1]);
        }
    }

    /** The fault found, or null when the structure looks right. */
    public StructureCheckerResult check(Molecule m) {
        List<MolAtom> faulty = new ArrayList<>();
        for (MolAtom a : m.atoms()) {
            Integer max = MAX_VALENCES.get(a.getAtno());
            if (max == null) {
                continue;
            }
            int sum = a.getValence();
            int allowed = a.chargedValence(max);
            if (sum > allowed) {
                faulty.add(a);
            }
        }
        return faulty.isEmpty() ? null : new StructureCheckerResult("valence error", faulty);
    }
}
