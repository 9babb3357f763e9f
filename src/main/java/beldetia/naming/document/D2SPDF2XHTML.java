/*
 * Extends Tika's PDF text extraction so that, as PDFBox walks each page, embedded images are
 * handed to structure recognition (OSR). Large images are also sent to OCR, and the OCR text is
 * written inside d2s:ocr elements. Molecules found by OSR go to the TikaParser given at
 * construction. Optionally each page is instead rendered whole at targetDPI and OSR runs on that
 * rendering. Images reach the recognisers as temporary PNG files, and whether OCR is skipped is
 * decided once per document from the options and the creator/producer metadata.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.pdf.ExtendablePDF2XHTML;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Extract text, recognize images using OSR
 */
public class D2SPDF2XHTML extends ExtendablePDF2XHTML {
    /**
     * Wraps the caller's handler; it is used here only to write the d2s:ocr elements around OCR
     * text.
     */
    private final XHTMLContentHandler handler;
    private final D2SOptions options;
    private final TikaParser tikaParser;
    private final PDFRenderer pdfRenderer;

    /**
     * Fixed in the constructor for the whole document and consulted per page by
     * skipOCRForCurrentPage.
     */
    private final SkipOCR skipOCR;

    /**
     * An image with fewer than minPixels in either dimension, or covering less than minPageRatio
     * of the page area, is not processed.
     */
    private static final int minPixels = 40;
    private static final double minPageRatio = 0.01;
    /**
     * Images above maxDPI are downscaled to targetDPI before being written, and rendered pages are
     * drawn at targetDPI.
     */
    private static final int maxDPI = 350;
    private static final int targetDPI = 300;

    /**
     * Runs extraction for one document. The Writer passed to writeText discards everything,
     * because the content reaches the handler through writeString. An IOException whose cause is a
     * SAXException is rethrown as that SAXException, and any other is wrapped in a TikaException.
     */
    public static void process(
        PDDocument document,
        ContentHandler handler,
        ParseContext context,
        Metadata metadata,
        PDFParserConfig config, D2SOptions options, TikaParser tikaParser) throws SAXException, TikaException {

        try {
            new D2SPDF2XHTML(document, handler, context, metadata,
                config, options, tikaParser).writeText(
                    document,
                    new Writer() {
                        @Override
                        public void write(char[] cbuf, int off, int len) {
                            // Do nothing
                            //emitted by writeString()
                        }

                        @Override
                        public void flush() {
                        }

                        @Override
                        public void close() {
                        }
                    });

        } catch (IOException e) {
            if (e.getCause() instanceof SAXException) {
                throw (SAXException) e.getCause();
            } else {
                throw new TikaException(
                    "Unable to extract PDF content",
                    e);
            }
        }
    }

    protected D2SPDF2XHTML(
        PDDocument document,
        ContentHandler handler,
        ParseContext context,
        Metadata metadata,
        PDFParserConfig config, D2SOptions options, TikaParser tikaParser)
        throws IOException {
        super(document, handler, context, metadata, config);
        // Sets PDFBox's text-stripper drop threshold: the vertical gap, as a multiple of the
        // current character height, beyond which a new line is taken as a paragraph start.
        this.setDropThreshold(4f);
        this.handler = new XHTMLContentHandler(handler, metadata);
        this.options = options;

        this.tikaParser = tikaParser;

        this.pdfRenderer = new PDFRenderer(document);

        // When OCR is disabled, no metadata checks run.
        this.skipOCR = !options.enableOCR ? SkipOCR.Yes : skipOCR(metadata, document);
    }

    public enum SkipOCR {
        Yes, No, UntilPage20;
    }

    /**
     * Tries the creator tool, then the creator, then the producer. The first value that
     * isPaperCapture recognises decides the result, and if none is recognised the result is No.
     */
    public static SkipOCR skipOCR(Metadata metadata, PDDocument document) {
        SkipOCR res = isPaperCapture(metadata.get(TikaCoreProperties.CREATOR_TOOL), document);
        if(res == null) {
            res = isPaperCapture(metadata.get(TikaCoreProperties.CREATOR), document);
        }
        if(res == null) {
            res = isPaperCapture(metadata.get("producer"), document);
        }
        if(res == null) {
            res = SkipOCR.No;
        }

        return res;
    }

    /**
     * Returns null for missing or unrecognised names so that skipOCR can try the next metadata
     * field; matching is case-sensitive.
     */
    private static SkipOCR isPaperCapture(String name, PDDocument document) {
        if(name == null) {
            return null;
        }

        if((name.startsWith("Acrobat ") || name.startsWith("Adobe Acrobat ")) && name.contains(" Capture Plug-in")) {
            return SkipOCR.Yes;
        }
        if(name.contains("ExperVision")) {
            return SkipOCR.Yes;
        }
        // The ImageMagick case also requires the first page's imageable height to round to 792,
        // and then gives UntilPage20 rather than Yes.
        if(name.contains("ImageMagick") &&
            Math.round(new PDFPageable(document).getPageFormat(0).getPaper().getImageableHeight()) == 792) {
            return SkipOCR.UntilPage20;
        }
        if (name.contains("Univentio")) {
            return SkipOCR.Yes;
        }
        if (name.startsWith("PDF-XChange ")) {
            return SkipOCR.Yes;
        }
        if (name.contains("ABBYY Recognition")) {
            return SkipOCR.Yes;
        }

        return null;
    }

    /**
     * For UntilPage20, a page with exactly one content stream is never skipped. Other pages are
     * skipped while the parser's page counter is at most 20, so page 20 is skipped and page 21 is
     * processed.
     */
    boolean skipOCRForCurrentPage() throws IOException {
        switch (skipOCR) {
            case Yes: return true;
            case No: return false;
            case UntilPage20:
                if (hasExactlyOneContentStream(getCurrentPage())) {
                    return false;
                }

                return this.tikaParser.page <= 20;

            default:
                assert false;
                throw new RuntimeException("Missing case");
        }
    }

    /**
     * True only for a single stream; zero streams, or two or more, give false.
     */
    private static boolean hasExactlyOneContentStream(PDPage page) {
        Iterator<PDStream> it = page.getContentStreams();
        if (!it.hasNext()) {return false;}
        it.next();
        return !it.hasNext();
    }

    @Override
    protected void endPage(PDPage page) throws IOException {
        // Page-level OSR runs before super.endPage so that its molecules are reported before the
        // page is closed. getCurrentPageNo is 1-based, so page 3 renders index 2.
        if (this.options.runOsrOnRenderedPDF && !this.outsidePageRange() && shouldUseOSR()) {
            int pageIndex = getCurrentPageNo() - 1;

            runOsrOnRenderedPage(pageIndex);
        }

        super.endPage(page);
    }

    /**
     * The page is rendered at targetDPI and written with dpi 0, which is not above maxDPI, so no
     * resizing happens; OSR is told the real resolution. The temporary file is deleted even when
     * keepImages is set, and an interrupt becomes a StopD2SException.
     */
    private void runOsrOnRenderedPage(int pageIndex) throws IOException {
        int resolution = targetDPI;

        BufferedImage image = pdfRenderer.renderImageWithDPI(pageIndex, resolution);
        File file = writeTemp(image, 0);
        try {
            doOSR(file, resolution);

        } catch (InterruptedException e) {
            throw new D2SImporter.StopD2SException(e);
        } finally {
            file.delete();
        }
    }


    @Override
    protected void writeParagraphStart() throws IOException {
        if (!outsidePageRange() && this.options.enableText) {
            logger.finest("Paragraph");
        }
        super.writeParagraphStart();
    }

    /**
     * Rebuilds the text of one run from its glyphs, inserting a space whenever a glyph sits lower
     * than the previous one by more than a third of the tallest glyph's height. Example: a tallest
     * height of 9 gives a threshold of 3, so glyphs at y 100 and then 112 differ by 12 and a space
     * is added. Rises and small shifts add nothing, and the first glyph never gets a leading
     * space.
     */
    @Override//from PDFTextStripper
    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
        float previousY = 0;
        float thirdOfMaxHeight = textPositions.stream()
            .map(TextPosition::getHeight)
            .max(Float::compare)
            .orElse(0f) / 3;

        StringBuilder sb = new StringBuilder();
        for (TextPosition pos : textPositions) {
            float currentY = pos.getY();
            if (sb.length() > 0 && currentY - previousY > thirdOfMaxHeight) { //line separator? (y grows downwards)
                sb.append(" ");
            }
            sb.append(pos.getUnicode());
            previousY = currentY;
        }

        super.writeString(sb.toString(), textPositions);
    }

    /**
     * Routes the line separator through writeString(String) rather than the default separator
     * handling.
     */
    protected void writeLineSeparator() throws IOException {
        writeString(getLineSeparator());
    }

    @Override
    protected void processOperator(Operator operator, List<COSBase> arguments) throws IOException {
        // The superclass runs first, so normal text and graphics-state processing happen before
        // the image hook below.
        super.processOperator(operator, arguments);

        if (!imageProcessingNeeded()) {
            return;
        }
        String operation = operator.getName();
        // Only a "Do" that names an image XObject in the current resources is handled; other
        // XObject kinds are left to the superclass.
        if (operation.equals("Do")) {
            COSName objectName = (COSName) arguments.get(0);
            PDXObject xobject = this.getResources().getXObject(objectName);
            if (xobject instanceof PDImageXObject) {
                try {
                    processImage((PDImageXObject)xobject);
                } catch (InterruptedException e) {
                    throw new D2SImporter.StopD2SException(e);
                } catch (D2SImporter.StopD2SException e) {
                    throw e;
                } catch (RuntimeException | IOException e) {
                    logger.log(Level.WARNING, "Failure to process image inside document " + this.tikaParser.getDocumentName(), e);
                }
            }
        }
    }

    private boolean outsidePageRange() {
        // Inclusive bounds on 1-based page numbers.
        return getCurrentPageNo() < options.startPage || getCurrentPageNo() > options.endPage;
    }

    /**
     * Sizes the image from the current transformation matrix, whose scale gives its drawn width
     * and height in points, then derives its page share and DPI. Example: an image 1200 px wide
     * drawn 288 pt wide spans 4 in, so it is 300 dpi. A 60×60 pt image on a 612×792 pt page covers
     * about 0.74% and is skipped.
     */
    private void processImage(PDImageXObject image) throws IOException, InterruptedException {
        PDPage page = getCurrentPage();
        Matrix ctm = this.getGraphicsState().getCurrentTransformationMatrix();

        float width = ctm.getScaleX();
        float height = ctm.getScaleY();

        // A mirrored image has a negative scale, so absolute values are used.
        width = Math.abs(width);
        height = Math.abs(height);

        float imageSurface = width * height;

        PDRectangle pageSize = page.getMediaBox();
        float totalSurface = pageSize.getHeight() * pageSize.getWidth();

        float ratio = imageSurface / totalSurface;

        float widthRatio = width / pageSize.getWidth();
        int dpi = (int) (image.getWidth() / (width / 72f));
        int widthPixels = image.getWidth();
        int heightPixels = image.getHeight();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("Image size: %.2f×%.2f, %d×%dpx (%d dpi), %.2f%% of the page, %.2f%% of the width", width, height, widthPixels, heightPixels, dpi, ratio * 100, widthRatio * 100));
        }

        if (widthPixels < minPixels || heightPixels < minPixels || ratio < minPageRatio) {
            logger.finest("Skipping very small image");
            return;
        }

        File imageFile = null;

        // Image is big enough to test

        try {
            // Embedded-image OSR is skipped when rendered-page OSR is on, so images are not
            // recognised twice.
            if (shouldUseOSR() && !this.options.runOsrOnRenderedPDF) {
                imageFile = writeTemp(image, dpi);
                doOSR(imageFile, -1);
            }

            // Only images covering more than 80% of the page area or 70% of its width are OCRed.
            // The early return below still runs the finally block.
            if (this.options.enableText && (ratio > 0.8f || widthRatio > 0.7f)) {
                if(skipOCRForCurrentPage()) {
                    return;
                }

                // Reuses the OSR file if one was written; otherwise writes at maxDPI, which is not
                // above maxDPI, so the image is not resized.
                if (imageFile == null) {
                    imageFile = writeTemp(image, maxDPI);
                }

                String ocredText = ocr.process(imageFile);
                try {
                    // A SAX failure here becomes an IOException, which processOperator logs.
                    handler.startElement("d2s:ocr");
                    this.writeString(ocredText);
                    handler.endElement("d2s:ocr");

                } catch (SAXException e) {
                    throw new IOException("Could not start/end ocr element", e);
                }
            }
        } finally {
            // The temporary file is removed unless keepImages asks to keep it.
            if(imageFile != null && !this.options.keepImages) {
                imageFile.delete();
            }
        }
    }

    private boolean imageProcessingNeeded() {
        if (this.outsidePageRange()) {
            return false;
        }

        // Images are worth visiting only inside the page range, and only when OCR is available or
        // OSR is enabled.
        return ocrAvailable || shouldUseOSR();
    }

    private boolean shouldUseOSR() {
        return OSR.isOSREnabled(this.options);
    }

    private void doOSR(File imageFile, int dpi) throws IOException, InterruptedException {
        // Embedded images pass a dpi of -1, while the rendered-page path passes the real
        // resolution.
        List<Molecule> mols = OSR.process(imageFile, options, dpi);
        this.tikaParser.processMolsFromOSR(mols);
    }

    private File writeTemp(PDImageXObject pdfImage, int dpi) throws IOException {
        BufferedImage image = pdfImage.getImage();
        // A null image raises an IOException naming the document, which processOperator logs.
        if (image == null) {
            throw new IOException("Could not access image in document " + this.tikaParser.getDocumentName());
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Got BufferedImage " + image.getWidth() + "×" + image.getHeight() + " " + image.getColorModel());
        }

        return writeTemp(image, dpi);
    }

    /**
     * Scales both sides by newdpi/dpi in integer arithmetic, e.g. 1000×800 at 600 dpi resized to
     * 300 dpi gives 500×400. A BufferedImage cannot be created with TYPE_CUSTOM, so RGB is used
     * instead.
     */
    private static BufferedImage resize(BufferedImage image, int dpi, int newdpi) {
        int width = image.getWidth() * newdpi / dpi;
        int height = image.getHeight() * newdpi / dpi;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Resizing image from " + image.getWidth() + "×" + image.getHeight() + " to " + width + "×" + height);
        }


        int imageType = image.getType();
        if (imageType == BufferedImage.TYPE_CUSTOM) {
            logger.finest("Custom-type image found, using RGB in resized version");
            imageType = BufferedImage.TYPE_INT_RGB;
        }

        BufferedImage resizedImage = new BufferedImage(width, height, imageType);
        Graphics2D g = resizedImage.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        return resizedImage;
    }


    public static File writeTemp(BufferedImage image, int dpi) throws IOException {
        // The color model is adjusted first. A dpi of 0 or -1 is never above maxDPI, so such
        // images keep their size, while a 600 dpi image is resized to 300.
        image = ImageColorModelFixer.fixColorModel(image, false);

        if (dpi > maxDPI) {
            image = resize(image, dpi, targetDPI);
        }

        return writeTemp(image);
    }

    /**
     * The caller owns the returned file and must delete it. If writing fails, the file is removed
     * before the exception is rethrown.
     */
    public static File writeTemp(BufferedImage image) throws IOException {
        File imageFile = File.createTempFile("BeldeTia-image", ".png");

        try {
            ImageIO.write(image, "png", imageFile);
        } catch (IOException | RuntimeException e) {
            imageFile.delete();
            throw e;
        }
        return imageFile;
    }

    /**
     * One OCR engine is shared by all instances, and its availability is checked once when the
     * class loads.
     */
    private final static OCR ocr = new TesseractProcessOCR();
    private final static boolean ocrAvailable = ocr.isAvailable();

    private static final Logger logger = Logger.getLogger(D2SPDF2XHTML.class.getName());
}
