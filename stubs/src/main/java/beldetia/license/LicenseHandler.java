/*
 * Stand-in for the toolkit's licence handler. It holds no licence and makes none:
 * every check refuses, unless the product was granted in this JVM by a test's own call
 * of grant (called only from src/test).
 */
package beldetia.license;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseHandler {
    private static final LicenseHandler instance = new LicenseHandler();
    private final Set<String> granted = ConcurrentHashMap.newKeySet();

    public static LicenseHandler getInstance() {
        return instance;
    }

    /** Throws a LicenseException unless the product was granted in this JVM. */
    public void checkLicense(String product) {
        if (!granted.contains(product)) {
            throw new LicenseException("No valid licence for " + product);
        }
    }

    /** Grants the product in this JVM; for tests only. */
    public void grant(String product) {
        granted.add(product);
    }
}
