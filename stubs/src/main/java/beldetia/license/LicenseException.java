/* Stand-in for the toolkit's licence refusal: thrown by the LicenseHandler stand-in. */
package beldetia.license;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
