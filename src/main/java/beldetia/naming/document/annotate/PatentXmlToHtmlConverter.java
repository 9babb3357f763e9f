package beldetia.naming.document.annotate;

import beldetia.struc.Molecule;

import java.io.File;
import java.util.List;

/**
 * Converts a USPTO patent XML into HTML; the structures of its chemistry attachments are added to the hits.
 */
class PatentXmlToHtmlConverter extends XmlToHtmlConverter {
    PatentXmlToHtmlConverter(File documentDirectory, DocumentAnnotatorOptions options, List<Molecule> hits) {
    }
}
