/* Stand-in for the toolkit's MPropertyContainer: the named properties of a molecule, kept in insertion order. */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MPropertyContainer {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public Object getObject(String key) {
        return map.get(key);
    }

    /** Sets the property; a null value removes it. */
    public void setObject(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void set(String key, Object value) {
        setObject(key, value);
    }

    public int size() {
        return map.size();
    }

    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }
}
