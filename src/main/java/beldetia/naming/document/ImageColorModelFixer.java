package beldetia.naming.document;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class replaces the color model of an image with RGB if it has alpha
 * or (optionally) 4 color components.
 */
class ImageColorModelFixer {

    /**
     * Returns either a new {@link java.awt.image.BufferedImage} with the RGB color model
     * (if the color model of the argument {@code image} is not acceptable)
     * or the argument {@link java.awt.image.BufferedImage} itself.
     * @param image the image to process
     * @param allow4ColorComponents allow 4 color components (like CMYK)
     * @return an image without alpha channel
     */
    static BufferedImage fixColorModel(BufferedImage image, boolean allow4ColorComponents) {
        // An acceptable image is returned as the same instance, not as a copy.
        ColorModel colorModel = image.getColorModel();
        if (isColorModelOK(colorModel, allow4ColorComponents)) {
            return image;
        } else {
            return toRGB(image, colorModel);
        }
    }

    /**
     * Returns true if the argument {@link java.awt.image.ColorModel} has no alpha
     * and, unless allowed, does not have 4 color components.
     * @param colorModel the ColorModel to test
     * @param allow4ColorComponents whether for example CMYK is allowed
     * @return whether it is acceptable
     */
    private static boolean isColorModelOK(ColorModel colorModel, boolean allow4ColorComponents) {
        // 4 components are rejected only when not allowed. Alpha is always rejected, so the order
        // of the two checks does not change the result.
        if (!allow4ColorComponents &&
                colorModel.getNumColorComponents() == 4) { // e.g. CMYK
            return false;
        }
        if (colorModel.hasAlpha()) {
            return false;
        }
        return true;
    }

    /**
     * Create a new {@link java.awt.image.BufferedImage} with the same contents as the argument {@link java.awt.image.BufferedImage}
     * but using the RGB color model.
     * @param image the input image in an arbitrary color model;
     * @param colorModel the source ColorModel of image
     * @return a copy of the input
     */
    private static BufferedImage toRGB(BufferedImage image, ColorModel colorModel) {
        // The guard avoids building the message string when FINEST is off.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Converting image color model from " + colorModel + " to RGB");
        }

        // TYPE_INT_RGB has no alpha, so the result always passes isColorModelOK.
        BufferedImage converted =
                new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = converted.createGraphics();

        // Background may be unpainted because of transparency
        if (colorModel.hasAlpha()) {
            // A new TYPE_INT_RGB image starts black. Without this fill, transparent pixels would
            // come out black instead of white.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, converted.getWidth(), converted.getHeight());
        }

        // Invoke conversion
        g.drawImage(image, 0, 0, null);

        // This releases the graphics resources. The drawing is already in converted.
        g.dispose();
        return converted;
    }

    private static final Logger logger = Logger.getLogger(ImageColorModelFixer.class.getName());
}
