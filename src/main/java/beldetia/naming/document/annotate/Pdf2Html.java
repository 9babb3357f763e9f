package beldetia.naming.document.annotate;

import java.io.File;
import java.io.IOException;

/**
 * Converts PDF documents to HTML with pdf2htmlEX.
 */
class Pdf2Html {
    static final boolean isSupported = false;

    File convert(File pdf, File outputDir, DocumentAnnotatorOptions options, boolean correctTextVisibility)
            throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    void progress(int currentPage, int totalPages) {
    }
}
