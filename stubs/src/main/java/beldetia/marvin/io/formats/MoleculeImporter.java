/*
 * Stand-in for the toolkit's MoleculeImporter: reads molecules of a format; the d2s format
 * through the importer of the registered D2SFactory, the others through MolImporter.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.ServiceLoader;

public class MoleculeImporter implements MoleculeImporterIface, AutoCloseable {
    private final MoleculeImporterIface importer;

    public MoleculeImporter(File file, String format) throws IOException {
        this(new BufferedInputStream(new FileInputStream(file)), format, null);
    }

    public MoleculeImporter(InputStream in, String format, String encoding) throws IOException {
        if (format != null && (format.equals("d2s") || format.startsWith("d2s:"))) {
            Iterator<D2SFactory> factories = ServiceLoader.load(D2SFactory.class).iterator();
            if (!factories.hasNext()) {
                throw new IOException("No d2s importer is registered");
            }
            String options = format.equals("d2s") ? null : format.substring(4);
            if (encoding != null) {
                in = new MolInputStream(in, null, Charset.forName(encoding));
            }
            importer = factories.next().createImporter(in, options);
        } else {
            importer = new MolImporter(in, format, encoding);
        }
    }

    @Override public Molecule read() throws IOException {
        return importer.read();
    }

    @Override public void close() throws IOException {
        importer.close();
    }
}
