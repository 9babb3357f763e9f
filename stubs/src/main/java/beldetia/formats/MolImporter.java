/*
 * Stand-in for the toolkit's MolImporter: reads molecules of a format (smiles, inchi, mol, sdf,
 * mrv, cdx, name; null detects the format from the content) through CDK and OPSIN, and the d2s
 * format through the project's D2SRecordReader and D2SImport.
 */
package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.io.formats.d2s.D2SImport;
import beldetia.marvin.io.formats.d2s.D2SRecordReader;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class MolImporter implements MoleculeImporterIface, AutoCloseable, Iterable<Molecule> {
    private final InputStream in;
    private final String format;
    private final Charset encoding;
    private final String path;
    private D2SRecordReader recordReader;
    private D2SImport importModule;
    private Iterator<Molecule> parsed;
    private long position;

    public MolImporter(File file, String format) throws IOException {
        this(new MolInputStream(new BufferedInputStream(new FileInputStream(file)), file.getPath(), null), format);
    }

    public MolImporter(InputStream in, String format) {
        this(in, format, null);
    }

    public MolImporter(InputStream in, String format, String encoding) {
        this.in = in;
        this.format = format;
        // The encoding is used only for d2s input; other formats are always decoded as UTF-8 by
        // Formats.read, whereas the toolkit's importer applies the given encoding to text formats.
        this.encoding = encoding == null ? null : Charset.forName(encoding);
        this.path = in instanceof MolInputStream ? ((MolInputStream) in).getPath() : null;
    }

    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    public static Molecule importMol(String s, String format) throws MolFormatException {
        List<Molecule> mols = Formats.read(s.getBytes(StandardCharsets.UTF_8), format);
        if (mols.isEmpty()) {
            throw new MolFormatException("No structure in the input");
        }
        return mols.get(0);
    }

    private boolean isD2S() {
        return format != null && (format.equals("d2s") || format.startsWith("d2s:"));
    }

    @Override public Molecule read() throws IOException {
        if (isD2S()) {
            return readD2S();
        }
        if (parsed == null) {
            // For formats other than d2s, the whole input is read and parsed on the first call, so
            // tell() reports the full input length from then on rather than the end of the record
            // last returned.
            byte[] content = in.readAllBytes();
            position = content.length;
            parsed = Formats.read(content, format).iterator();
        }
        return parsed.hasNext() ? parsed.next() : null;
    }

    private Molecule readD2S() throws IOException {
        if (recordReader == null) {
            InputStream document = in;
            if (encoding != null && !(in instanceof MolInputStream)) {
                document = new MolInputStream(in, null, encoding);
            }
            recordReader = new D2SRecordReader(document, format);
            importModule = new D2SImport();
        }
        MRecord record = recordReader.nextRecord();
        if (record == null) {
            return null;
        }
        position = record.getFileEndPosition();
        importModule.initMolImport(record, path);
        Molecule m = importModule.createMol();
        if (!importModule.readMol(m)) {
            return null;
        }
        return m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
    }

    /** The position in the input reached so far. */
    public long tell() throws IOException {
        return position;
    }

    @Override public void close() throws IOException {
        if (recordReader != null) {
            recordReader.close();
        }
        in.close();
    }

    @Override public Iterator<Molecule> iterator() {
        return new Iterator<Molecule>() {
            private Molecule next;

            @Override public boolean hasNext() {
                if (next == null) {
                    try {
                        next = read();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                return next != null;
            }

            @Override public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule res = next;
                next = null;
                return res;
            }
        };
    }
}
