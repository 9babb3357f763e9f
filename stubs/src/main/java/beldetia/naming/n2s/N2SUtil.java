/* Stand-in for the toolkit's N2SUtil: property look-up whose key case is ignored. */
package beldetia.naming.n2s;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

public class N2SUtil {
    /** The property whose key equals the given one, case ignored, as a string; null when none. */
    public static String getProperty(Molecule m, String key) {
        MPropertyContainer props = m.properties();
        for (String k : props.getKeys()) {
            if (k.equalsIgnoreCase(key)) {
                Object value = props.getObject(k);
                return value == null ? null : value.toString();
            }
        }
        return null;
    }
}
