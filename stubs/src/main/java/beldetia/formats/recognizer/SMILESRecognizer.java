/* Stand-in for the toolkit's SMILES recognizer: a strict check, by parsing the word with CDK. */
package beldetia.formats.recognizer;

public class SMILESRecognizer {
    public static boolean canBeSMILES(String word) {
        throw new UnsupportedOperationException("TODO");
    }
}
