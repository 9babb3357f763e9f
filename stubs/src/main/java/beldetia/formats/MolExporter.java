/*
 * Stand-in for the toolkit's MolExporter: writes mrv, smiles and cxsmiles (canonical, by CDK;
 * ":+c" adds the coordinates), mol, sdf (with the properties), name:source (the name the
 * structure was found under: its name, else its "text" property), and png and svg pictures
 * through CDK's depiction (options: w<width in pixels> for a square picture, #RRGGBB
 * background, headless for SVG without the XML declaration; the others are ignored).
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import javax.imageio.ImageIO;

import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public class MolExporter {
    public static String exportToFormat(Molecule m, String format) throws IOException {
        int colon = format.indexOf(':');
        String options = colon < 0 ? "" : format.substring(colon + 1);
        try {
            switch (colon < 0 ? format : format.substring(0, colon)) {
            case "mrv":
                return MrvFormat.write(Collections.singletonList(m));
            case "smiles":
                return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols)
                        .create(CdkBridge.toCdk(m, false));
            case "cxsmiles":
                boolean coords = options.contains("+c");
                int flavor = coords ? SmiFlavor.CxSmilesWithCoords : SmiFlavor.CxSmiles;
                return new SmilesGenerator(flavor | SmiFlavor.Unique | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols)
                        .create(CdkBridge.toCdk(m, coords));
            case "mol": {
                StringWriter out = new StringWriter();
                try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
                    writer.write(CdkBridge.toCdk(m, false));
                }
                return out.toString();
            }
            case "sdf": {
                IAtomContainer c = CdkBridge.toCdk(m, false);
                for (String key : m.properties().getKeys()) {
                    c.setProperty(key, m.properties().getObject(key).toString());
                }
                StringWriter out = new StringWriter();
                try (SDFWriter writer = new SDFWriter(out)) {
                    writer.write(c);
                }
                return out.toString();
            }
            case "name":
                return m.getName() != null ? m.getName() : m.getProperty("text") != null ? m.getProperty("text") : "";
            case "svg": {
                String svg = depict(m, options).toSvgStr(Depiction.UNITS_PX);
                return options.contains("headless") ? svg.substring(svg.indexOf("<svg")) : svg;
            }
            default:
                throw new MolFormatException("Cannot export to format " + format);
            }
        } catch (CDKException e) {
            throw new IOException("Cannot export to format " + format + ": " + e.getMessage(), e);
        }
    }

    public static byte[] exportToBinFormat(Molecule m, String format) throws IOException {
        if (!format.startsWith("png")) {
            return exportToFormat(m, format).getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(depict(m, format.indexOf(':') < 0 ? "" : format.substring(format.indexOf(':') + 1)).toImg(), "png", out);
        } catch (CDKException e) {
            throw new IOException("Cannot export to format " + format + ": " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static Depiction depict(Molecule m, String options) throws CDKException {
        int width = 200;
        Color background = Color.WHITE;
        for (String option : options.split(",")) {
            if (option.matches("w\\d+")) {
                width = Integer.parseInt(option.substring(1));
            } else if (option.matches("#\\p{XDigit}{6}")) {
                background = new Color(Integer.parseInt(option.substring(1), 16));
            }
        }
        return new DepictionGenerator().withSize(width, width).withAtomColors().withBackgroundColor(background)
                .depict(CdkBridge.toCdk(m, true));
    }
}
