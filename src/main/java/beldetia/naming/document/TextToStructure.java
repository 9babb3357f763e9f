package beldetia.naming.document;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextToStructure {

    /**
     * Tries to identify well-known structure patterns in free text. These
     * include various chemistry name types, molfile, InChI and SMILES data.
     *
     * <p>If {@link D2SOptions#timeout} is not zero, the extraction runs with that
     * timeout in milliseconds.
     *
     * @param text input text
     * @param d2sOptions extraction options
     * @return all interesting structures found
     * @throws RuntimeException if an I/O error occurs
     * @throws TimeoutException when timeout has been reached
     */
    public static List<Molecule> extract(String text, D2SOptions d2sOptions)
            throws TimeoutException {
        try {
            // A zero timeout parses synchronously in the calling thread. Otherwise D2SImporter is
            // read until it returns null and is closed afterwards.
            if (d2sOptions.timeout == 0) {
                return SynchronousD2S.extract(text, d2sOptions);
            } else {
                List<Molecule> res = new ArrayList<>();
                try (D2SImporter d2SImporter = new D2SImporter(text, d2sOptions)) {
                    for (Molecule m; (m = d2SImporter.read()) != null;) {
                        res.add(m);
                    }
                }
                return res;
            }
        } catch (TimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException("IOException should not happen, the input is a String", e);
        }
    }

}
