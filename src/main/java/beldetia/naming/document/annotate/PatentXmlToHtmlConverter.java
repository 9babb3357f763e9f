package beldetia.naming.document.annotate;

import beldetia.formats.MolImporter;
import beldetia.license.Base64;
import beldetia.naming.document.DocumentToStructure;
import beldetia.naming.document.util.ImageUtils;
import beldetia.naming.util.IOUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Converts a USPTO patent XML into HTML; the structures of its chemistry attachments are added to the hits.
 * Sections become {@code <div class='name'>}, tables HTML tables, other elements {@code <span class='name'>},
 * styled by uspto.css.
 * TIF images are converted to PNG, which browsers show.
 */
class PatentXmlToHtmlConverter extends XmlToHtmlConverter {
    private final File documentDirectory;
    private final List<Molecule> hits;
    /** Whether a structure of the current chemistry element was loaded already (from its CDX or MOL attachment). */
    private boolean chemistryLoaded;

    /**
     * The hits list is the caller's, and attachment structures are appended to it.
     */
    PatentXmlToHtmlConverter(File documentDirectory, DocumentAnnotatorOptions options, List<Molecule> hits) {
        this.documentDirectory = documentDirectory;
        this.hits = hits;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // img and attachment write no start tag. endElement skips the same two names, so no stray
        // closing tag is written.
        switch (localName) {
            case "img":
                writeImage(attributes);
                return;
            case "attachment":
                addAttachment(attributes.getValue("file"));
                return;
            case "chemistry":
                // Reset per chemistry element, so each one may contribute one structure.
                chemistryLoaded = false;
                break;
            default:
                break;
        }
        // Mapped elements keep their XML name as the HTML class, which the stylesheet styles; all
        // others are left to the base converter.
        String element = getHtmlElement(localName);
        if (element != null) {
            write("<" + element + " class='" + localName + "'>");
        } else {
            super.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Must list exactly the elements that startElement returns early for.
        if (localName.equals("img") || localName.equals("attachment")) {
            return;
        }
        String element = getHtmlElement(localName);
        if (element != null) {
            write("</" + element + ">");
        } else {
            super.endElement(uri, localName, qName);
        }
    }

    /**
     * The HTML element written for a patent element, with its name as class: div for sections, table elements for
     * the table's parts, so that their texts are apart; null for the others.
     */
    private static String getHtmlElement(String localName) {
        switch (localName) {
            case "tgroup":
                return "table";
            case "thead":
            case "tbody":
                return localName;
            case "row":
                return "tr";
            case "entry":
                return "td";
            default:
                return blockElements.contains(localName) ? "div" : null;
        }
    }

    @Override
    protected boolean isSafeHTMLElement(String localName) {
        // Adds the inline formatting elements of patents to the ones the base converter lets
        // through.
        return super.isSafeHTMLElement(localName) || inlineHTMLElements.contains(localName);
    }

    private void writeImage(Attributes attributes) throws SAXException {
        String file = attributes.getValue("file");
        String alt = attributes.getValue("alt");
        // A missing file attribute gives an empty src, and a missing alt an empty alt, rather than
        // "null".
        write("<img src='" + quote(file == null ? "" : getImageSource(file)) + "' alt='" + quote(alt == null ? "" : alt) + "' />");
    }

    /**
     * The src of the image file: its name relative to the document directory. A TIF image is converted to PNG beside
     * it, or, if that directory is not writable, into a temporary file, which is embedded as a data URI.
     */
    private String getImageSource(String file) {
        String lowercase = file.toLowerCase(Locale.ROOT);
        // The case-insensitive check also catches upper-case names such as "FIG1.TIF".
        if (!lowercase.endsWith(".tif") && !lowercase.endsWith(".tiff")) {
            return file;
        }
        File image = new File(documentDirectory, file);
        // "img/f1.tif" gives "img/f1.png". The extension check above guarantees that a dot is
        // found.
        String pngName = file.substring(0, file.lastIndexOf('.')) + ".png";
        File png = new File(documentDirectory, pngName);
        try {
            // A PNG already there is reused without being converted again.
            if (png.exists()) {
                return pngName;
            }
            // The file name may contain folders, so it is the PNG's own parent that has to be
            // writable, not the document directory itself.
            File directory = png.getAbsoluteFile().getParentFile();
            if (directory.canWrite()) {
                ImageUtils.convertImage(image, png, "png");
                return pngName;
            }
            File temp = File.createTempFile("BeldeTia", ".png");
            try {
                ImageUtils.convertImage(image, temp, "png");
                return "data:image/png;base64," + Base64.encodeToString(IOUtils.readAllBytes(temp));
            } finally {
                temp.delete(); // its content is embedded
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not convert image " + image + " to PNG", e);
            // On failure the TIF name is returned, so the img still points at the original image.
            return file;
        }
    }

    /** Adds the structure of a CDX or MOL attachment to the hits, one per chemistry element. */
    private void addAttachment(String file) {
        // Once a structure was loaded for the current chemistry element, its further attachments
        // are skipped.
        if (file == null || chemistryLoaded) {
            return;
        }
        String lowercase = file.toLowerCase(Locale.ROOT);
        String format;
        String type;
        // The format is chosen by extension, ignoring case; attachments of any other type are
        // ignored.
        if (lowercase.endsWith(".cdx")) {
            format = "cdx";
            type = DocumentToStructure.TYPE_CDX;
        } else if (lowercase.endsWith(".mol")) {
            format = "mol";
            type = DocumentToStructure.TYPE_SYMYX;
        } else {
            return;
        }
        File attachment = new File(documentDirectory, file);
        if (!attachment.exists()) {
            logger.warning("Attachment not found: " + attachment);
            return;
        }
        try (MolImporter importer = new MolImporter(attachment, format)) {
            Molecule mol = importer.read();
            // A null read leaves chemistryLoaded false, so a later attachment of the same element
            // can still supply the structure.
            if (mol != null) {
                // The hit is named after its attachment file and typed by its format.
                mol.setName(file);
                mol.properties().setObject(DocumentToStructure.TYPE, type);
                hits.add(mol);
                chemistryLoaded = true;
            }
        } catch (IOException e) {
            // A read failure also leaves chemistryLoaded false, so another attachment is still
            // tried.
            logger.log(Level.WARNING, "Could not read attachment " + attachment, e);
        }
    }

    /** Quotes an attribute value taken from the XML source (where entities are escaped already). */
    private static String quote(String attributeValue) {
        // Only the apostrophe is escaped, because every attribute written here is enclosed in
        // single quotes.
        return attributeValue.replace("'", "&#39;");
    }

    /**
     * Patent elements written as div, so that the texts of neighbouring sections stay apart.
     */
    private static final HashSet<String> blockElements = new HashSet<>(Arrays.asList(
        "us-patent-grant", "us-patent-application", "us-bibliographic-data-grant", "us-bibliographic-data-application",
        "invention-title", "abstract", "drawings", "figure", "description", "heading", "chemistry", "tables", "table", "maths",
        "us-claim-statement", "claims", "claim", "claim-text"));
    /**
     * Formatting elements passed through to the HTML as they are.
     */
    private static final HashSet<String> inlineHTMLElements = new HashSet<>(Arrays.asList(
        "b", "i", "u", "sub", "sup", "ul", "ol", "li"));

    private static final Logger logger = LoggingUtil.getLogger(PatentXmlToHtmlConverter.class);
}
