/*
 * Chooses which structure recognition tool handles an image, runs it, and judges whether a
 * recognized structure is plausible enough to keep. Clide, OSRA and Imago combine an
 * On/Off/Default option with the tool's availability; Molvec needs an explicit On, and the mock
 * needs any setting. process tries the tools in a fixed priority order and returns the first
 * enabled one's result. looksBad applies a confidence threshold and, when filtering is on, a
 * series of size, Sgroup and geometry heuristics. The property-name constants, readStructures and
 * getImageSize are used by the tool wrappers to parse output and attach coordinates.
 */
package beldetia.naming.document.osr;

import beldetia.checkers.OCRErrorChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptions.OnOffDefault;
import beldetia.naming.n2s.N2SUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.LoggingUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class OSR {
	/**
	 * Property in which a tool's confidence estimate arrives; getConfidence moves it to
	 * "confidence".
	 */
	public static final String CONFIDENCE_KEY = "Confidence_Estimate";

	/**
	 * Box of a structure within its image or page, stored as integer strings, with X and Y at the
	 * top-left corner.
	 */
	public static final String COORD_X = "X";
	public static final String COORD_Y = "Y";
	
	public static final String COORD_WIDTH = "WIDTH";
	public static final String COORD_HEIGHT = "HEIGHT";
	
	/**
	 * Size of the containing image or page, set only when it could be determined.
	 */
	public static final String COORD_IMAGE_WIDTH = "IMAGE.WIDTH";
	public static final String COORD_IMAGE_HEIGHT = "IMAGE.HEIGHT";

	public static final String PAGE_NUMBER = "PAGE.NUMBER";

	/**
	 * Pairs of system property and environment variable names that locate each external tool's
	 * executable.
	 */
	public static final String CLIDE_SYSTEM_PROPERTY = "beldetia.naming.clide.path";
	public static final String CLIDE_ENVIRONMENT_VARIABLE = "CLIDE";

	public static final String IMAGO_SYSTEM_PROPERTY = "beldetia.naming.imago.path";
	public static final String IMAGO_ENVIRONMENT_VARIABLE = "IMAGO";

	public static final String OSRA_SYSTEM_PROPERTY = "beldetia.naming.osra.path";
	public static final String OSRA_ENVIRONMENT_VARIABLE = "OSRA";


	/**
	 * True when process would run some tool.
	 */
	public static boolean isOSREnabled(D2SOptions options) {
		return isMolvecEnabled(options) || isClideEnabled(options) || isOSRAEnabled(options) || isImagoEnabled(options)
				|| isMockOsrEnabled(options);
	}

	public static boolean isClideAvailable() {
		return Clide.isAvailable();
	}

	/**
	 * Checks if Imago is available.
	 */
	public static boolean isImagoAvailable() {
		return Imago.isAvailable();
	}

	public static boolean isOSRAAvailable() {
		return OSRA.isAvailable();
	}

	/**
	 * Off disables, and an unavailable tool is never enabled; On enables it, and Default enables
	 * it only when no tool is explicitly On. Example: Clide at Default with OSRA On gives false,
	 * so OSRA runs.
	 */
	public static boolean isClideEnabled(D2SOptions options) {
		return
			options.enableClide != OnOffDefault.Off &&
			isClideAvailable() &&
			(options.enableClide == OnOffDefault.On || ! hasExplicitOSREnabled(options));
	}

	/**
	 * Same On/Off/Default rule as for Clide.
	 */
	public static boolean isOSRAEnabled(D2SOptions options) {
		return
			options.enableOSRA != OnOffDefault.Off &&
			isOSRAAvailable() &&
			(options.enableOSRA == OnOffDefault.On || ! hasExplicitOSREnabled(options));
	}

	public static boolean isImagoEnabled(D2SOptions options) {
		return
			options.enableImago != OnOffDefault.Off &&
			isImagoAvailable() &&
			(options.enableImago == OnOffDefault.On || ! hasExplicitOSREnabled(options));
	}

	/**
	 * Default never enables Molvec, and no availability check is made.
	 */
	public static boolean isMolvecEnabled(D2SOptions options) {
		return options.enableMolvec == OnOffDefault.On;
	}

	private static boolean isMockOsrEnabled(D2SOptions options) {
		return options.enableMockOSR != null;
	}

	/**
	 * Molvec counts here, so setting Molvec On turns off every tool left at Default.
	 */
	private static boolean hasExplicitOSREnabled(D2SOptions options) {
		return
			options.enableClide == OnOffDefault.On ||
			options.enableOSRA == OnOffDefault.On ||
			options.enableImago == OnOffDefault.On ||
			options.enableMolvec == OnOffDefault.On;
	}

	/** 
	 * Returns a list of Molecule objects; <code>null</code> if no OSR tool is enabled or the tool gave no result.
	 */
	public static List<Molecule> process(File imageFile, D2SOptions options) throws IOException, InterruptedException {
		// -1 means no resolution is passed on; OSRA, for one, adds -r only for positive values.
		return process(imageFile, options, -1);
	}

	/**
	 * Returns a list of Molecule objects; <code>null</code> if no OSR tool is enabled or the tool gave no result.
	 */
	public static List<Molecule> process(File imageFile, D2SOptions options, int dpi) throws IOException, InterruptedException {
		// Priority is Molvec, Clide, OSRA, Imago, then the mock. Only the first enabled tool runs,
		// and a null result from it is returned without trying the next.
		if (isMolvecEnabled(options))
			return Molvec.process(imageFile, options, dpi);
		if (isClideEnabled(options))
			return Clide.process(imageFile, options, dpi);
		if (isOSRAEnabled(options))
			return OSRA.process(imageFile, options, dpi);
		if (isImagoEnabled(options))
			return Imago.process(imageFile, options, dpi);
		if (isMockOsrEnabled(options))
			return MockOSR.process(imageFile, options, dpi);
		return null;
	}

	/**
	 * Returns <code>true</code> if the structure looks bad according to some heuristics.
	 */
	public static boolean looksBad(Molecule m, D2SOptions options) {
		// A missing confidence gives NaN and skips this test; an unparsable one gives 0.0, which
		// fails any positive threshold.
		double confidence = getConfidence(m);
		if (! Double.isNaN(confidence) && confidence < options.confidence)
			return true;
		
		// Structures with fewer than six atoms are rejected at once.
		if (options.filterOSR) {
			if (m.getAtomCount() < 6) return true;
			// A FAULTY value of YES rejects; any other value is removed from the properties of a
			// structure that goes on to be checked.
			if ("YES".equals(m.properties().getObject("FAULTY")))
				return true;
			m.properties().setObject("FAULTY", null);
			// Any atom carrying the SGROUP atomic number rejects the structure.
			if (m.atoms().stream().mapToInt(MolAtom::getAtno).anyMatch(a -> a == MolAtom.SGROUP)) {
				return true;
			}
			if (tooManySgroupAtoms(m)) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("OSR hit filtered: too many Sgroups");
				}
				return true;
			}
			if (bondLengthTooDissimilar(m))
				return true;
			if (hasBadBondAngles(m))
				return true;
			if (detectedByOSRErrorChecker(m)) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("OSR hit filtered: OSRErrorChecker");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the atoms counted across all Sgroups exceed half of all atoms; an atom in two
	 * Sgroups counts twice. Example: 4 of 7 gives 8 > 7, rejected; 3 of 7 gives 6, kept.
	 */
	private static boolean tooManySgroupAtoms(Molecule m) {
		int sGroupAtoms = 0;
		for (Sgroup sgroup : m.getSgroupArray()) {
			sGroupAtoms += sgroup.getAtomCount();
		}
		return sGroupAtoms * 2 > m.getAtomCount();
	}
	
	/**
	 * Any non-null checker result counts as an error; its type is logged at FINEST.
	 */
	private static boolean detectedByOSRErrorChecker(Molecule m) {
		OCRErrorChecker checker = new OCRErrorChecker();
		StructureCheckerResult results = checker.check(m);
		if (results != null)
			logger.log(Level.FINEST, "OSRErrorChecker found an issue: {0}", results.getErrorType());
		return results != null;
	}

	private static final double minBondLengthRatio = 0.5;
	/**
	 * Compares the shortest and longest bond, skipping bonds to hydrogen (atomic number 1); a
	 * ratio under 0.5 rejects. Example: lengths 1.0 and 2.5 give 0.4, rejected; 1.2 and 1.5 give
	 * 0.8, kept.
	 */
	private static boolean bondLengthTooDissimilar(Molecule m) {
		double minLength = Double.MAX_VALUE;
		double maxLength = Double.MIN_NORMAL;
		for (MolBond b : m.bonds()) {
			if (b.getAtom1().getAtno() == 1 || b.getAtom2().getAtno() == 1)
				continue;
			double length = b.getLength();
			minLength = Math.min(minLength, length);
			maxLength = Math.max(maxLength, length);
		}
		double ratio = minLength / maxLength;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("Bond length ratio: %.2f\n", ratio));
		}
		return ratio < minBondLengthRatio;
	}


	/**
	 * A bond pair within 15 degrees of 0 or 180 counts as straight; 40 degrees is the stricter
	 * limit used when the whole molecule has exactly two bonds.
	 */
	private static final double minAngle = Math.toRadians(15);
	private static final double minSingleAngle = Math.toRadians(40);
	// Counts bond pairs at an atom whose angle is below minAngle or above PI - minAngle.
	private static boolean hasBadBondAngles(Molecule m) {
			// Angles use only x and y, so structures that are not 2D are never rejected here.
			if (m.getDim() != 2) return false;
			int nbStraightBonds = 0;
			for (MolAtom a : m.atoms()) {
					for (int i = 0; i < a.getBondCount(); i++) {
							// j < i visits each unordered pair of an atom's bonds once; an atom
							// with 3 bonds gives 3 pairs.
							for (int j = 0; j < i; j++) {
									MolBond b0 = a.getBond(i);
									MolBond b1 = a.getBond(j);
									double angle = angle(b0.getOtherAtom(a), a, b1.getOtherAtom(a));
									if (angle < minAngle || (angle > Math.PI - minAngle)) nbStraightBonds++;
									// With exactly two bonds in the molecule, one angle under 40
									// degrees rejects at once.
									if (m.getBondCount() == 2 && angle < minSingleAngle) return true;
							}
					}
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format("Straight bonds: %d total %d\n", nbStraightBonds, m.getBondCount()));
			}
			// Rejects when straight pairs exceed one fifth of the bond count. Example: 12 bonds
			// with 3 straight pairs gives 15 > 12, rejected; 2 pairs gives 10, kept.
			return 5 * nbStraightBonds > m.getBondCount();
	}

	/**
	 * Angle at a1 between a0 and a2, in radians from 0 to pi, taken as the arccosine of the dot
	 * product of a1-a0 and a1-a2 over their lengths. Example: (0,0), (1,0), (1,1) give vectors
	 * (1,0) and (0,-1), dot 0, angle pi/2.
	 */
	private static double angle(MolAtom a0, MolAtom a1, MolAtom a2) {
			double ax = a1.getX() - a0.getX();
			double ay = a1.getY() - a0.getY();
			double bx = a1.getX() - a2.getX();
			double by = a1.getY() - a2.getY();
			double ab = ax * bx + ay * by;
			double lenA = Math.sqrt(ax * ax + ay * ay);
			double lenB = Math.sqrt(bx * bx + by * by);
			double a = Math.acos(ab / (lenA * lenB));
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("(%+.1f, %+.1f)-(%+.1f, %+.1f) -> %+.1f\n", ax, ay, bx, by, a));
			}
			return a;
	}

	/**
	 * Copies the tool's confidence string to "confidence" and clears the original key before
	 * parsing it.
	 */
	private static double getConfidence(Molecule m) {
		String confidenceStr = N2SUtil.getProperty(m, OSR.CONFIDENCE_KEY);
		if (confidenceStr == null)
			return Double.NaN;
		m.setProperty("confidence", confidenceStr);
		m.properties().setObject(OSR.CONFIDENCE_KEY, null);
		try {
			return Double.parseDouble(confidenceStr);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	private static final Logger logger = LoggingUtil.getLogger(OSR.class);
	
	
	/**
	 * Parses text holding several structures, such as OSRA's SDF, as UTF-8 and canonicalizes each
	 * molecule. Null or empty input gives an empty list. Runtime parse failures are rethrown as
	 * IOException, and the importer is closed in every case.
	 */
	static List<Molecule> readStructures(String structures) throws IOException {
		if (structures == null || structures.isEmpty())
			return Collections.emptyList();
		List<Molecule> res = new ArrayList<>();
		ByteArrayInputStream in = new ByteArrayInputStream(structures.getBytes(StandardCharsets.UTF_8));
		MoleculeImporter imp = new MoleculeImporter(in, null, StandardCharsets.UTF_8.displayName());
		try {
			Molecule m;
			while ((m = imp.read()) != null) {
				res.add(OSRResultCanonicalizer.canonicalize(m));
			}
		} catch (RuntimeException e) {
			throw new IOException("Runtime exception caught", e);
		} finally {
			imp.close();
		}
		return res;
	}
	
	/**
	 * Returns null when ImageIO has no reader for the file; the rectangle's origin is 0,0.
	 */
	static Rectangle getImageSize(File imageFile) throws IOException {
		BufferedImage image = ImageIO.read(imageFile);
		if (image == null) return null;
		return new Rectangle(0, 0, image.getWidth(), image.getHeight());
	}
	
}
