/*
 * Turns one raster image into molecules with the Molvec library, then gives each disconnected
 * fragment a bounding box in image pixels. process takes the recognized connection table, renders
 * it as a molfile string, and reads that text back through MolImporter. It then splits each
 * molecule into fragments and hands each fragment to calculateBoundingBox. The table's average
 * bond length is used twice: as the scale of the molfile and as the margin around each box. PDF
 * input and an empty molfile both give null rather than an empty list.
 */
package beldetia.naming.document.osr;

import beldetia.formats.MolImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import gov.nih.ncats.molvec.MolvecOptions;
import gov.nih.ncats.molvec.internal.algo.StructureImageExtractor;
import gov.nih.ncats.molvec.internal.util.ConnectionTable;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Molvec	{

	/**
	 * Invokes Molvec on a single image. Returns a list of structures; <code>null</code> for PDF files
	 * or if nothing was recognized.
	 */
	static List<Molecule> process(File imageFile, D2SOptions options, int dpi) throws IOException {
		// PDFs are rejected by file extension alone, in any letter case, before any image is
		// opened.
		if (imageFile.getName().toLowerCase().endsWith(".pdf")) {
			logger.finest("Molvec does not support PDF format");
			return null;
		}

		logger.fine("Running Molvec on " + imageFile);
		StructureImageExtractor extractor = new StructureImageExtractor(imageFile);

		// This connection table supplies both the structure and the average bond length used for
		// the molfile and for the box margins.
		ConnectionTable ctab = extractor.getCtab();
		
		// center(false) is passed because calculateBoundingBox reads atom coordinates as image
		// positions. orElse(null) folds an absent result into the null check below.
		String molfile =
				new MolvecOptions()
					.averageBondLength(ctab.getAverageBondLength())
					.center(false)
					.includeSgroups(true)
					.computeResult(ctab)
					.getMolfile()
					.orElse(null);
		if (molfile == null || molfile.length() == 0) return null;

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(molfile);
		}
		
		// The image size is null when ImageIO cannot decode the file; fragments then get no
		// IMAGE.WIDTH/HEIGHT properties but still get a box.
		Rectangle imageSize = OSR.getImageSize(imageFile);
		String format = "mol:b000";
		List<Molecule> res = new ArrayList<>();
		// The string is encoded with the platform default charset. Molecules without atoms are
		// skipped, and every disconnected fragment of the rest becomes its own result with its own
		// box.
		for (Molecule m : new MolImporter(new ByteArrayInputStream(molfile.getBytes()), format)) {
			if (m.getAtomCount() == 0) continue;
			for (Molecule frag : m.convertToFrags()) {
				calculateBoundingBox(frag, imageSize, ctab.getAverageBondLength());
				res.add(frag);
			}
		}
		return res;
	}



	/**
	 * Stores on m the integer box around its atoms, widened by half the average bond length on
	 * each side, as X, Y, WIDTH and HEIGHT strings. Example: x from 10 to 50, flipped y from 20 to
	 * 40 and bond length 30 give margin 15, so X=-5, Y=5, WIDTH=70, HEIGHT=50.
	 */
	private static void calculateBoundingBox(Molecule m, Rectangle imageSize, double averageBondLength) {
		if (imageSize != null) { // null when the image reader cannot read it
			m.setProperty(OSR.COORD_IMAGE_WIDTH, String.valueOf(imageSize.width));
			m.setProperty(OSR.COORD_IMAGE_HEIGHT, String.valueOf(imageSize.height));
		}
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (MolAtom a : m.atoms()) {
			// The Y axis is flipped.
			double x = a.getX();
			// Negation puts y in image row order, where larger values lie lower; each coordinate
			// is rounded before it is compared.
			double y = -a.getY();
			minX = Math.min(minX, round(x));
			minY = Math.min(minY, round(y));
			maxX = Math.max(maxX, round(x));
			maxY = Math.max(maxY, round(y));
		}
		// add a margin of half the average bond length around the atoms
		int margin = round(averageBondLength / 2);
		minX -= margin;
		maxX += margin;
		minY -= margin;
		maxY += margin;
		
		m.setProperty(OSR.COORD_X, Integer.toString(minX));
		m.setProperty(OSR.COORD_Y, Integer.toString(minY));
		m.setProperty(OSR.COORD_WIDTH, Integer.toString(maxX - minX));
		m.setProperty(OSR.COORD_HEIGHT, Integer.toString(maxY - minY));
	}

	private static int round(double coord) {
		return (int) Math.round(coord);
	}

	private static final Logger logger = LoggingUtil.getLogger(Molvec.class);
}
