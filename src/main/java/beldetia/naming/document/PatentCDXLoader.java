package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;

/**
 * Finds and loads CDX files belonging to a patent by patent ID and number.
 * It looks for them in the folder containing the patent's XML file.
 */
class PatentCDXLoader {

    /**
     * This stays null when any constructor check fails. Every lookup then returns null.
     */
    private File[] candidates;

    public PatentCDXLoader(String patentID, String XMLPath) {
        if (patentID == null || XMLPath == null) {
            return;
        }

        String patentPrefix = getPatentPrefix(patentID);
        if (patentPrefix == null) {
            return;
        }

        File xml = new File(XMLPath);
        if (!xml.exists()) {
            return;
        }

        File dir = xml.getAbsoluteFile().getParentFile();
        // The prefix and extension match ignores case. listFiles may return null, which
        // findCDXFile handles.
        candidates = dir.listFiles((parent, name) -> {
            String upper = name.toUpperCase();
            return upper.startsWith(patentPrefix) && upper.endsWith(".CDX");
        });
    }

    /**
     * A patent XML/SGML is named as below for patent: US06555584-20030429.sgml
     * The part before the first dash after the third character is taken, with dashes removed.
     *
     * @param patentID the patent ID
     * @return the prefix of the corresponding CDX file names, or null if there is no dash
     */
    private static String getPatentPrefix(String patentID) {
        // The search starts at index 3, so a dash in the first three chars is kept and then
        // removed. For example, "US06555584-20030429" gives "US06555584" and "US-123-456" gives
        // "US123".
        int dash = patentID.indexOf('-', 3);
        if (dash == -1) {
            return null;
        }
        return patentID.substring(0, dash).replace("-", "");
    }

    /**
     * Loads the first molecule of the CDX file whose name ends with the given number.
     *
     * @param num the number at the end of the CDX file name
     * @return the loaded molecule, or null if no such file was found
     */
    Molecule loadCDX(String num) throws IOException {
        File cdx = findCDXFile(num);
        if (cdx == null) {
            return null;
        }
        // Only the first molecule is read, and the importer is closed either way.
        try (MolImporter imp = new MolImporter(cdx, "cdx")) {
            return imp.read();
        }
    }

    /**
     * Return the CDX file of this patent whose name ends with the given number, or null if there is none.
     *
     * @param num a string we are looking for at the end of the upper-cased CDX names
     * @return the CDX file with the specified number in its name or null.
     */
    private File findCDXFile(String num) {
        if (candidates == null) {
            return null;
        }
        for (File f : candidates) {
            // A number also matches longer numbers ending in it, for example "1" matches
            // "...11.CDX". The first hit in listing order wins.
            if (f.getName().toUpperCase().endsWith(num + ".CDX")) {
                return f;
            }
        }
        return null;
    }

}
