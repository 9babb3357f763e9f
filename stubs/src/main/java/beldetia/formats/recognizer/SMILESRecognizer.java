/* Stand-in for the toolkit's SMILES recognizer: a strict check, by parsing the word with CDK. */
package beldetia.formats.recognizer;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class SMILESRecognizer {
    public static boolean canBeSMILES(String word) {
        if (word.isEmpty() || word.matches(".*\\s.*")) {
            return false;
        }
        try {
            new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(word);
            return true;
        } catch (InvalidSmilesException e) {
            return false;
        }
    }
}
