/*
 * Rewrites a text document while streaming chemical hits out of it. The whole input is read into
 * memory and handed to a molecule importer. For each hit that read() returns, the text before the
 * hit is copied to the output and the hit's span is replaced by the tag a subclass builds. The
 * processed offset marks how much of the document has been written and only moves forward, so hits
 * must arrive in document order. When the importer runs dry, the remaining text is flushed and
 * every stream is closed; annotate() simply drives read() to that end.
 */
package beldetia.naming.document.annotate;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.util.IOUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TextAnnotate 
implements MoleculeImporterIface, AutoCloseable {
    private final Reader in;
    private final Writer out;
    D2SOptions d2sOptions;
    protected final String fullDocument;
    private final MoleculeImporterIface importer;
    /**
     * When true, hits whose tag fails or whose offsets are out of order are dropped from read()'s
     * results instead of being returned.
     */
    boolean doNotReturnFailedAnnotation;

    public TextAnnotate(Reader in, Writer out, D2SOptions d2sOptions, 
	    Charset encoding, File molconvert) throws IOException {
	this.in = in;
	this.out = out;
	this.d2sOptions = d2sOptions;
	// The document must be fully read before the importer is built, because both importers work
	// from this string rather than from the reader.
	this.fullDocument = IOUtils.readString(in);
	if (molconvert != null) {
	    importer = MolconvertProcessImporter.run(molconvert, fullDocument, encoding);
	} else {
	    InputStream document = new ByteArrayInputStream(fullDocument.getBytes(encoding));
	    importer = new D2SImporter(document, d2sOptions, encoding);
	}
    }

    /**
     * Returns the replacement text for a hit; a RuntimeException thrown here is caught in safeTag.
     */
    protected abstract String getTag(Molecule hit, String sourceText);

    private String safeTag(Molecule hit, String sourceText) {
	try {
	    return getTag(hit, sourceText);
	} catch (RuntimeException e) {
	    logger.log(Level.WARNING, "RuntimeException thrown while computing the tag for name='" + hit.getName() + "' source='" + sourceText + "'\nSkipping this hit", e);
	    if (doNotReturnFailedAnnotation) {
		return null;
	    }
	    // With failures tolerated, the original text is returned, so the output keeps the source
	    // unchanged at that place.
	    return sourceText;

	}

    }

    /**
     * Counts every non-null molecule read() returns, including hits that were returned without
     * being annotated.
     */
    public int annotate() throws IOException {
	int numHits = 0;
	while (read() != null) {
	    numHits++;
	}
	return numHits;
    }

    protected int processed = 0;
    @Override
    public Molecule read() throws IOException {
	Molecule hit = importer.read();
	if (hit == null) {
	    // This is also reached on an empty document, where processed is zero and the whole string
	    // goes through rewriteContent.
	    out.append(rewriteContent(fullDocument.substring(processed, fullDocument.length())));
	    close();
	    return null;
	}
	Integer hitStart = (Integer) hit.properties().getObject("character");
	// Hits without a position are passed through and leave the output untouched.
	if (hitStart == null) {
	    return hit;
	}
	String sourceText = (String) hit.properties().getObject("text");
	Integer hitEnd = (Integer) hit.properties().getObject("end");
	if (hitEnd == null) {
	    hitEnd = hitStart + (sourceText == null ? 0 : sourceText.length());
	}
	// Offsets from the importer are one-based. For example, character=5 with text "abc" and no end
	// gives an end of 8, then 4 and 7 after decrementing, so substring(4, 7) covers exactly the
	// three characters.
	hitStart--;
	hitEnd--;
	if (hitEnd < hitStart) {
	    logger.warning("Hit end " + hitEnd + " is before hit start " + hitStart + " for " + hit.getName());
	    if (doNotReturnFailedAnnotation) {
		return read();
	    }
	    return hit;
	}
	if (skipAnnotationFor(hit, hitStart)) {
	    logger.warning("Skipping annotation for invalid hit: " + sourceText + " at characters " + hitStart + "-" + hitEnd);
	    return hit;
	}
	String actualSourceText = fullDocument.substring(hitStart, hitEnd);
	// Text up to processed has already been written, so a hit that starts earlier cannot be
	// rewritten.
	if (hitStart < processed) {
	    logger.warning("Hit start " + hitStart + " for hit '" + actualSourceText + "' is less than previously processed text: " + processed);
	    if (doNotReturnFailedAnnotation) {
		return read();
	    }
	    return hit;
	}
	out.append(rewriteContent(fullDocument.substring(processed, hitStart)));
	// processed is advanced before tagging, so if the tag is null the hit's own text is copied
	// later with the next gap rather than lost.
	processed = hitStart;
	String tag = safeTag(hit, actualSourceText);
	if (tag == null) {
	    return read();
	}
	out.append(tag);
	processed = hitEnd;
	return hit;
    }

    /**
     * Whether or not annotation for the hit should be skipped.
     *
     * Does nothing by default, can be overriden
     */
    protected boolean skipAnnotationFor(Molecule hit, int hitStart) {
	return false;
    }

    @Override
    public void close() throws IOException {
	IOUtils.closeAll(new Closeable[] {IOUtils.asCloseable(importer), in, out});
    }

    protected CharSequence rewriteContent(String content) {
	return content;
    }

    /**
     * 
     * @return [0.0, 1.0] or a negative value if unsupported
     */
    double getProgress() {
	// Progress is only known for a MolImporter, whose tell() position is divided by the document
	// length and capped at 1.
	if (!(importer instanceof MolImporter)) {
	    return -1;
	}
	MolImporter imp = (MolImporter) importer;
	try {
	    double res = imp.tell();
	    res /= fullDocument.length();
	    res = Math.min(res, 1);
	    return res;
	} catch (IOException e) {
	    return -1;
	}
    }
    private static final Logger logger = LoggingUtil.getLogger(TextAnnotate.class);
}
