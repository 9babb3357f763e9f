package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, where no licence was granted. */
class LicenceTest {
    @Test
    void extractionIsRefusedWithoutLicence() {
        // The message names the licence, the same name the other test classes grant.
        LicenseException e = assertThrows(LicenseException.class,
                () -> TextToStructure.extract("ethanol", new D2SOptions()));
        assertTrue(e.getMessage().contains("Document to Structure"));
    }
}
