package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.naming.n2s.N2SMoleculeProperties;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 *  Convert documents into chemical structure(s) with metadata stored in molecule properties.
 *  This is internally done with the d2s import format in MolImporter.
 */
@PublicAPI
public class DocumentToStructure {

    /** Source Text (Document) property name */
    public static final String SOURCE_TEXT = "text";
    /** Document source property name */
    public static final String DOCUMENT = "document";
    /** Page number source property name */
    public static final String PAGE = "page";
    /** Character offset source property name */
    public static final String CHARACTER = "character";
    /** End Character offset source property name*/
    public static final String END_CHARACTER = "end";
    /** Byte offset source property name */
    public static final String BYTE = "byte";
    /** An identifying keyword */
    public static final String IDENTIFIER = "identifier";
    /** Document source property name for Document author. */
    public static final String DOC_AUTHOR = "author";
    /** Document source property name for the last author of the document. */
    public static final String DOC_LAST_AUTHOR = "last author";
    /** Document source property name for title. */
    public static final String DOC_TITLE = "title";
    /** Document source property name for created. */
    public static final String DOC_CREATION_DATE = "creation date";
    /** Document source property name for patent ID. */
    public static final String DOC_PATENT_ID = "patent ID";
    /** Document source property name for patent IPC. */
    public static final String DOC_PATENT_IPC = "IPC";
    /** Document source property name for patent IPCR. */
    public static final String DOC_PATENT_IPCR = "IPCR";
    /** Document source property name for patent Assignees. */
    public static final String DOC_PATENT_ASSIGNEES = "assignees";
    /** Document source property name for patent Inventors. */
    public static final String DOC_PATENT_INVENTORS = "inventors";
    /** Confidence output property name */
    public static final String CONFIDENCE = "confidence";
    /** Section source property name */
    public static final String SECTION = "section";
    /** Document text context */
    public static final String CONTEXT = "context";
    /** Context end offset index */
    public static final String CONTEXT_INDEX = "context index";

    /** Type of structure output property name */
    public static final String TYPE = "type";
    /** Systematic name type of structure name */
    public static final String TYPE_SYSTEMATIC = "systematic";
    /** Common name type of structure name */
    public static final String TYPE_COMMON = "common";
    /** Generic name type of structure name */
    public static final String TYPE_GENERIC = "generic";
    /** SMILES type of structure name */
    public static final String TYPE_SMILES = "smiles";
    /** InChI type of structure name */
    public static final String TYPE_INCHI = "InChI";
    /** CAS number type of structure name */
    public static final String TYPE_CAS = "CAS#";
    /** E.C number type of structure name */
    public static final String TYPE_EC = "EC";
    /** Ion type of structure name */
    public static final String TYPE_ION = "ion";
    /** Peptide type of structure name */
    public static final String TYPE_PEPTIDE = "peptide";
    /** ChemDraw (cdx) structure type */
    public static final String TYPE_CDX = "cdx";
    /** MRV structure type */
    public static final String TYPE_MRV = "mrv";
    /** Symyx structure type */
    public static final String TYPE_SYMYX = "symyx";
    /** Structure found by optical structure recognition */
    public static final String TYPE_OSR = "OSR";

    /**
     * Processes the given document text and returns an importer reading the found structures.
     * @param text the document content, plain text or markup
     * @return an importer reading the found structures
     **/
    public static MolImporter process(String text) {
        return process(text, null);
    }

    /**
     * @see #process(String text) with options for the d2s import format.
     * The options may be given with or without a leading "d2s:".
     */
    public static MolImporter process(String text, String options) {
        // The constructor reference fits ImporterCreator as (stream, format, encoding).
        return process(text, options, MolImporter::new);
    }

    /** @see #process(String text) */
    static MoleculeImporter createMoleculeImporter(String text) {
        return createMoleculeImporter(text, null);
    }

    /** @see #process(String text, String options) */
    static MoleculeImporter createMoleculeImporter(String text, String options) {
        return process(text, options, MoleculeImporter::new);
    }

    /**
     * This is shared by the MolImporter and MoleculeImporter entry points. A null text throws
     * NullPointerException when it is encoded.
     */
    private static <T> T process(String text, String options, ImporterCreator<T> importerCreator) {
        /* strip a leading "d2s" format name from the options */
        if (options != null) {
            // Only the exact, case-sensitive "d2s" and "d2s:" forms are stripped. For example,
            // "d2s:foo" becomes "foo" and "d2s" becomes no options.
            if (options.equals("d2s")) {
                options = null;
            } else if (options.startsWith("d2s:")) {
                options = options.substring(4);
            }
        }

        // Bytes are UTF-8 here, and the same charset name is passed to the importer below. The two
        // must stay equal.
        InputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        String format = "d2s";
        // For plain text the content type goes before the caller's options. For example, options
        // "x=1" give the format "d2s:content-type=text/plain,x=1", while markup with no options
        // gives just "d2s".
        if (!looksLikeMarkup(text)) {
            if (options == null) {
                options = "content-type=text/plain";
            } else {
                options = "content-type=text/plain," + options;
            }
        }
        if (options != null) {
            format += ":" + options;
        }

        try {
            return importerCreator.create(in, format, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the very first characters are checked, with no whitespace skipped. "<body>" or "<Html"
     * count as plain text, while "<?xml" and "<!DOCTYPE" count as markup.
     */
    private static boolean looksLikeMarkup(String text) {
        if (!text.startsWith("<")) {
            // Most text starts with words
            return false;
        }
        if (text.startsWith("<?") || text.startsWith("<!")) {
            // Some kind of header
            return true;
        }
        if (text.startsWith("<html") || text.startsWith("<HTML")) {
            // Intro of HTML document
            return true;
        }
        return false; // Everything else is not really regarded as markup
    }

    /**
     * Returns whether the molecule contains non-structural metadata, otherwise it is the extracted molecule.
     * @param m a molecule from a document parsed with this d2s method
     * @return true when the molecule is a metadata molecule.
     */
    public static boolean isMetadataMol(final Molecule m) {
        return N2SMoleculeProperties.isD2SMetadataMol(m);
    }

    /**
     * This lets one processing path build either importer type. Both constructors can throw
     * IOException.
     */
    @FunctionalInterface
    private interface ImporterCreator<T> {
        T create(InputStream in, String format, String encoding) throws IOException;
    }
}
