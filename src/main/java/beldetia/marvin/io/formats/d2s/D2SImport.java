/*
 * Adapts records produced by D2SRecordReader to the molecule import interface. initMolImport takes
 * the already parsed molecule out of the record. readDocument or readMol then hand it out, and
 * readMol copies it into an RgMolecule supplied by the caller. initMolImport must run first, and
 * until it does, both reading methods report nothing.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.LoggingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class D2SImport extends MolImportModule {
    private Molecule nextMolecule;

    @Override public void initMolImport(MRecord record, String fname) {
        // The record must be a D2SRecordReader.LoadedMolRecord, or the cast throws
        // ClassCastException.
        nextMolecule = ((D2SRecordReader.LoadedMolRecord) record).molecule;

        if (fname != null) {
            nextMolecule.setProperty("document", fname);
        }
    }

    @Override public boolean isDocumentImporter() {
        return true;
    }

    @Override public MDocument readDocument(MDocument doc) {
        if (nextMolecule == null)
            return null;

        MDocument res = nextMolecule.getDocument();
        // A molecule that is not yet in a document gets a new document built around it.
        if (res == null) {
            res = new MDocument(nextMolecule);
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning document (name=" + nextMolecule.getName() + ")");
        }
        return res;
    }

    @Override public boolean readMol(Molecule m) {
        // Once a molecule has been set, this returns true on every call, because nextMolecule is
        // never cleared here.
        if (nextMolecule != null) {
            copy(nextMolecule, (RgMolecule) m);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Returning molecule (name=" + nextMolecule.getName() + ")");
            }
            return true;
        } else {
            return false;
        }
    }

    private static void copy(Molecule from, RgMolecule to) {
        // Wrapping a reaction as the root of a new RgMolecule sends it down the RgMolecule branch,
        // so it is copied whole into the target rather than into the target's root.
        if (from instanceof RxnMolecule) {
            RgMolecule rg = new RgMolecule();
            rg.setRoot(from);
            from = rg;
        }
        if (from instanceof RgMolecule) {
            from.clonecopy(to);
        } else {
            from.clonecopy(to.getRoot());
        }
    }

    /**
     * Returns an RgMolecule because readMol casts its argument to that type.
     */
    @Override public Molecule createMol() {
        return new RgMolecule();
    }

    @Override public void setOptions(String options) throws IllegalArgumentException {
        // not used
    }

    private static final Logger logger = LoggingUtil.getLogger(D2SImport.class);
}
