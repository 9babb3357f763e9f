/*
 * Stand-in for the toolkit's name import: names to structures through OPSIN. The maker's
 * registry of CAS and EC numbers is not served by any package: none of them is resolved.
 * A name with digits, brackets, hyphens or commas is of type "systematic", any other "common".
 * Element names are converted only when convertElements is On.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.N2SOptions;
import beldetia.struc.Molecule;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

public class NameImport {
    /** Applies a name-to-structure option; false when it is none. */
    public static boolean applyOption(String option, N2SOptions options) {
        String opt = option.trim().toLowerCase();
        boolean on = !opt.startsWith("-");
        if (opt.startsWith("-") || opt.startsWith("+")) {
            opt = opt.substring(1);
        }
        switch (opt) {
        case "ocrcorrection":
            options.ocrCorrection = on;
            return true;
        case "datamining":
            options.dataMining = on;
            return true;
        case "convertions":
            options.convertIons = on;
            return true;
        case "convertexplicitions":
            options.convertExplicitIons = on;
            return true;
        case "rgroupattachments":
            options.useRGroupAttachments = on;
            return true;
        case "convertelements":
            options.convertElements = on ? N2SOptions.OnOffDefault.On : N2SOptions.OnOffDefault.Off;
            return true;
        case "casnames":
            options.casNames = on;
            return true;
        case "cas#":
        case "casnumbers":
            options.casNumbers = on;
            return true;
        case "ec":
        case "ecnumbers":
            options.ECNumbers = on;
            return true;
        default:
            return false;
        }
    }

    /** The structure of the name, with its type as property "type", or null when it is no name. */
    public static Molecule importName(String name, N2SOptions options) {
        OpsinResult result = NameToStructure.getInstance().parseChemicalName(name);
        if (result.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.FAILURE || result.getSmiles() == null) {
            return null;
        }
        if (options.convertElements != N2SOptions.OnOffDefault.On && result.getSmiles().matches("\\[[A-Z][a-z]?\\]")) {
            return null; // element names (iron, lead) are words more often than structures
        }
        Molecule m;
        try {
            m = MolImporter.importMol(result.getSmiles(), "smiles");
        } catch (MolFormatException e) {
            return null;
        }
        m.setName(name);
        m.setProperty("type", name.matches(".*[0-9()\\[\\]{},-].*") ? "systematic" : "common");
        return m;
    }
}
