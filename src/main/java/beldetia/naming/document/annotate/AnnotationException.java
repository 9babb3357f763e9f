/*
 * An IOException subtype with package-private constructors, so only this package creates it,
 * optionally wrapping a cause.
 */
package beldetia.naming.document.annotate;

import java.io.IOException;

public class AnnotationException extends IOException {
    AnnotationException(String message) {
        super(message);
    }

    AnnotationException(String message, Exception cause) {
        super(message, cause);
    }
}
