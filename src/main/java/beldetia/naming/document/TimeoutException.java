package beldetia.naming.document;

import java.io.IOException;

/**
 * Thrown when the timeout set in {@link D2SOptions#timeout} is reached.
 */
public class TimeoutException extends IOException {
    /**
     * As an IOException subclass, this is also caught by any catch of IOException.
     */
    private final long timeoutMS;

    public TimeoutException(long timeoutMS) {
        super("Timeout reached after " + timeoutMS + "ms");
        this.timeoutMS = timeoutMS;
    }

    public long getTimeoutMilliseconds() {
        return timeoutMS;
    }
}
