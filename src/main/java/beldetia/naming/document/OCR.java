package beldetia.naming.document;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Optical character recognition engine used by D2S.
 */
public interface OCR {
    /**
     * The process methods declare InterruptedException, so recognition may block the calling
     * thread.
     */
    boolean isAvailable();

    /**
     * Process the image at the given file.
     */
    String process(File file) throws IOException, InterruptedException;

    /**
     * Process the image given in the argument.
     */
    String process(BufferedImage image) throws IOException, InterruptedException;
}
