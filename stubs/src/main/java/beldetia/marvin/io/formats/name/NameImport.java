/*
 * Stand-in for the toolkit's name import: names to structures through OPSIN. The maker's
 * registry of CAS and EC numbers is not served by any package: none of them is resolved.
 */
package beldetia.marvin.io.formats.name;

import beldetia.naming.n2s.N2SOptions;
import beldetia.struc.Molecule;

public class NameImport {
    /** Applies a name-to-structure option; false when it is none. */
    public static boolean applyOption(String option, N2SOptions options) {
        throw new UnsupportedOperationException("TODO");
    }

    /** The structure of the name, with its type as property "type", or null when it is no name. */
    public static Molecule importName(String name, N2SOptions options) {
        throw new UnsupportedOperationException("TODO");
    }
}
