/*
 * Part of the MolImporter stand-in: reads the structure formats (smiles, inchi, mol/sdf, mrv,
 * cdx, name), through CDK, OPSIN and the readers beside it; detects the format of the content.
 */
package beldetia.formats;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.n2s.N2SOptions;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.github.dan2097.jnainchi.InchiStatus;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.smiles.SmilesParser;

class Formats {
    /** The molecules of the content in the format; a null format is detected from the content. */
    static List<Molecule> read(byte[] content, String format) throws MolFormatException {
        String text = new String(content, StandardCharsets.UTF_8);
        if (format == null) {
            format = detect(text);
        }
        int colon = format.indexOf(':');
        // Anything after a colon in the format is dropped here, so options such as those in
        // "smiles:..." have no effect, whereas the toolkit's importer applies the format options
        // it is given.
        switch ((colon < 0 ? format : format.substring(0, colon)).toLowerCase()) {
        case "smiles":
        case "smi":
        case "cxsmiles":
            return readSmiles(text);
        case "inchi":
            return readInChI(text);
        case "mol":
        case "sdf":
            return readSdf(content);
        case "mrv":
            return MrvFormat.read(content);
        case "cdx":
            return Collections.singletonList(CdxReader.read(content));
        case "name":
            return readName(text);
        case "":
            try {
                return readSmiles(text);
            } catch (MolFormatException e) {
                return readName(text);
            }
        default:
            throw new MolFormatException("Unknown format: " + format);
        }
    }

    /** The format of the content; the empty string when it may be SMILES or else a name. */
    private static String detect(String text) {
        // Detection in this stub checks only these few markers; content that matches none is tried
        // as SMILES and then as a name, so any other format ends in a MolFormatException.
        String t = text.trim();
        if (t.startsWith("<") || t.contains("<cml")) {
            return "mrv";
        } else if (text.startsWith("VjCD")) {
            return "cdx";
        } else if (text.contains("M  END") || text.contains("V2000") || text.contains("V3000")) {
            return "sdf";
        } else if (t.startsWith("InChI=")) {
            return "inchi";
        }
        return "";
    }

    private static List<Molecule> readSmiles(String text) throws MolFormatException {
        SmilesParser parser = new SmilesParser(CdkBridge.BUILDER);
        List<Molecule> res = new ArrayList<>();
        for (String line : text.split("\\R")) {
            if (!line.trim().isEmpty()) {
                try {
                    res.add(CdkBridge.fromCdk(parser.parseSmiles(line.trim())));
                } catch (CDKException e) {
                    throw new MolFormatException("Not SMILES: " + line, e);
                }
            }
        }
        return res;
    }

    private static List<Molecule> readInChI(String text) throws MolFormatException {
        List<Molecule> res = new ArrayList<>();
        for (String line : text.split("\\R")) {
            if (!line.trim().isEmpty()) {
                try {
                    InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(line.trim(), CdkBridge.BUILDER);
                    if (its.getStatus() == InchiStatus.ERROR) {
                        throw new MolFormatException("Not InChI: " + line + ": " + its.getMessage());
                    }
                    res.add(CdkBridge.fromCdk(its.getAtomContainer()));
                } catch (CDKException e) {
                    throw new MolFormatException("Not InChI: " + line, e);
                }
            }
        }
        return res;
    }

    /** Molfiles or SD files; data items become String properties. */
    private static List<Molecule> readSdf(byte[] content) throws MolFormatException {
        List<Molecule> res = new ArrayList<>();
        IteratingSDFReader reader = new IteratingSDFReader(new ByteArrayInputStream(content), CdkBridge.BUILDER);
        while (reader.hasNext()) {
            IAtomContainer c = reader.next();
            Molecule m = CdkBridge.fromCdk(c);
            for (Map.Entry<Object, Object> p : c.getProperties().entrySet()) {
                String key = p.getKey().toString();
                if (!key.startsWith("cdk:") && p.getValue() != null) {
                    m.setProperty(key, p.getValue().toString());
                }
            }
            res.add(m);
        }
        if (res.isEmpty()) {
            throw new MolFormatException("Not a molfile or SD file");
        }
        return res;
    }

    private static List<Molecule> readName(String text) throws MolFormatException {
        Molecule m = NameImport.importName(text.trim(), new N2SOptions());
        if (m == null) {
            throw new MolFormatException("Not a name of a structure: " + text.trim());
        }
        return Collections.singletonList(m);
    }
}
