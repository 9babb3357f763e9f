package beldetia.naming.document.annotate;

import java.io.File;
import java.io.IOException;

/**
 * Converts Word documents to HTML with LibreOffice.
 */
class Office2Html {
    static final boolean isSupported = false;

    static File convert(File document) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
