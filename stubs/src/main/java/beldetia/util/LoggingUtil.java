/* Stand-in for the toolkit's LoggingUtil: loggers named after their class. */
package beldetia.util;

import java.util.logging.Logger;

public class LoggingUtil {
    public static Logger getLogger(Class<?> c) {
        return Logger.getLogger(c.getName());
    }
}
