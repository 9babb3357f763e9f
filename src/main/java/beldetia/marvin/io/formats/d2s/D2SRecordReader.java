/*
 * Reads the structures found by D2SImporter one record at a time. Each structure, its properties
 * and its end byte offset are remembered by index so that seek can revisit records. Structures
 * older than MAX_KEPT_STRUCTURES are released after their properties are copied, and those
 * properties are dropped in turn once MAX_KEPT_RECORDS structures have been loaded. A released
 * structure is rebuilt from its saved "text" property when it is asked for again. nextRecord
 * drives loading through ensure, while seek only moves the index.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.LongVector;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptionsParser;
import beldetia.naming.document.TextToStructure;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class D2SRecordReader extends AbstractMRecordReader {
    private final D2SImporter d2SImporter;
    private final D2SOptions options;
    private final ArrayList<Molecule> structures = new ArrayList<>();
    private final ArrayList<HashMap<String, Object>> properties = new ArrayList<>();
    /**
     * Byte offset reported for each loaded structure, aligned by index with structures; it is 0
     * when the importer gave none.
     */
    private final LongVector filePositions = new LongVector();
    /** The next index to return in {@link #nextRecord()} */
    private int position;
    public static final int MAX_KEPT_STRUCTURES = 1_000;

    /**
     * Properties of released structures are kept for
     * 20x as many records as the structure objects themselves
     */
    static final int MAX_KEPT_RECORDS = 20 * MAX_KEPT_STRUCTURES;

    public D2SRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        // "d2s:opts" becomes "opts", and a bare "d2s" means default options.
        if (opts != null && opts.startsWith("d2s:")) {
            opts = opts.substring(4);
        } else if ("d2s".equals(opts)) {
            opts = null;
        }
        try {
            options = D2SOptionsParser.parseOptions(opts);
        } catch (D2SOptionsParser.UnknownOptionException e) {
            throw new IOException(e);
        }

        // Makes the importer put each hit's byte offset into its "byte" property, which ensure
        // reads.
        options.saveBytePosition = true;
        d2SImporter = new D2SImporter(istr, options);
    }

    @Override public MRecord nextRecord() throws IOException {
        Molecule next = ensure(position);
        if (next == null) {
            return null;
        }
        // A record spans from the previous structure's offset to this one's; for example, the
        // third record (position 2) covers filePositions[1] to filePositions[2].
        long prevPos = position == 0 ? 0 : filePositions.get(position - 1);
        long filePos = filePositions.get(position);
        position++;
        return new LoadedMolRecord(next, prevPos, filePos);
    }

    private Molecule ensure(int target) throws IOException {
        // Loads from the importer until index target exists, and returns null if the document ends
        // first.
        while (structures.size() <= target) {
            Molecule m = d2SImporter.read();
            if (m == null) {
                return null;
            }
            structures.add(m);

            // Keeps fewer than MAX_KEPT_STRUCTURES objects: adding the 1000th structure releases
            // index 0, and adding the 1001st releases index 1.
            if (structures.size() >= MAX_KEPT_STRUCTURES) {
                reclaimMemory(structures.size() - MAX_KEPT_STRUCTURES);
            }
            // Once 20000 structures have been loaded, the saved properties of index 0 are
            // discarded, and that record can no longer be rebuilt.
            if (structures.size() >= MAX_KEPT_RECORDS) {
                properties.set(structures.size() - MAX_KEPT_RECORDS, null);
            }

            Long filePos = (Long) m.properties().getObject("byte");
            if (filePos == null) {
                filePos = 0L;
            }
            filePositions.add(filePos);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Loaded structure #" + structures.size());
            }
            if (structures.size() == target + 1) {
                return m;
            }
        }

        // A null entry means the structure was released, so it is extracted again from its source
        // text with the same options.
        Molecule saved = structures.get(target);
        if (saved != null) return saved;
        HashMap<String, Object> props = properties.get(target);
        String sourceText = (String) props.get("text");
        List<Molecule> mols = TextToStructure.extract(sourceText, options);
        Molecule res;
        // Any result other than exactly one match yields an empty molecule named after the text,
        // so the record still carries its properties.
        if (mols.size() == 1) {
            res = mols.get(0);
        } else {
            logger.warning("Could not reimport source text: " + sourceText);
            res = new Molecule();
            res.setName(sourceText);
        }
        for (Map.Entry<String, Object> e : props.entrySet()) {
            res.properties().setObject(e.getKey(), e.getValue());
        }
        return res;
    }

    private void reclaimMemory(int rank) {
        Molecule m = structures.set(rank, null);
        MPropertyContainer propCon = m.properties();
        // Copies every property so that the released structure can be restored and its metadata
        // reported later.
        HashMap<String, Object> props = new HashMap<>(propCon.size());
        for (String key : propCon.getKeys()) {
            props.put(key, propCon.getObject(key));
        }
        set(properties, rank, props);
    }

    private <T> void set(List<T> list, int rank, T value) {
        // Pads the list with nulls until rank is a valid index.
        while (list.size() <= rank) {
            list.add(null);
        }
        list.set(rank, value);
    }

    @Override public void close() {
        d2SImporter.close();
        super.close();
    }

    @Override public MRecord skipRecord() throws IOException {
        return nextRecord();
    }

    @Override public boolean isSeekable() {
        return true;
    }

    /**
     * Only the record index k is used, and a later nextRecord call reloads or rebuilds that
     * structure. Moving backwards fails when both the structure and its properties have been
     * released.
     */
    @Override public void seek(long p, int lcount, int k) throws IOException {
        if (k < position) {
            if (structures.get(k) == null && properties.get(k) == null) {
                throw new IOException("Cannot seek backwards by more than "
                        + MAX_KEPT_RECORDS + " structures");
            }
        }
        position = k;
    }

    static class LoadedMolRecord extends MRecord {
        final Molecule molecule;

        LoadedMolRecord(Molecule m, long fileStartPosition, long fileEndPosition) {
            super(fileStartPosition, fileEndPosition, 0, m.getName(), m.properties(), null);
            molecule = m;
            // Removes the "byte" property from the molecule once its value has been used for the
            // record offsets.
            m.properties().setObject("byte", null);
        }

        @Override public String getMolString() {
            try {
                return MolExporter.exportToFormat(molecule, "mrv");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not convert structure to MRV", e);
                return null;
            }
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(D2SRecordReader.class);
}
