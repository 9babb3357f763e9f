/* Stand-in for the toolkit's BasicEnvironment: facts about the running platform. */
package beldetia.common.util;

public class BasicEnvironment {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
