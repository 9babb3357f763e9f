/*
 * Builds a D2SImporter over the stream from string options, and rethrows an unknown option as an
 * IOException so callers handle only I/O failures.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.marvin.io.formats.D2SFactory;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptionsParser;

import java.io.IOException;
import java.io.InputStream;

public class D2SImporterFactory implements D2SFactory {
    @Override
    public MoleculeImporterIface createImporter(InputStream is, String options) throws IOException {
        try {
            return new D2SImporter(is, options);
        } catch (D2SOptionsParser.UnknownOptionException e) {
            throw new IOException(e);
        }
    }
}
