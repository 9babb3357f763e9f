/* Stand-in for the toolkit's D2SFactory: the service (META-INF/services) that creates d2s importers. */
package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

public interface D2SFactory {
    MoleculeImporterIface createImporter(InputStream is, String options) throws IOException;
}
