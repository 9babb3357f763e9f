package beldetia.naming.document.annotate;

import beldetia.naming.document.HTMLUtil;
import beldetia.naming.document.TesseractProcessOCR;
import beldetia.naming.document.TrivialXMLParser;
import beldetia.util.LoggingUtil;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Performs OCR on all image tags and inserts the recognized text after each image
 * to obtain a searchable html document.
 *
 * Does not do annotation, so molconvert is not needed.
 */
class HtmlOCR {

  /**
   * Reads the HTML in its detected charset and writes the output in that same charset.
   */
  private final InputStream htmlStream;
  private final Writer out;
  private final Charset detectedCharset;
  private final File directory;
  private int totalBytes;
  private final boolean pdf2htmlEx;
  /** positive value means skipping the next images */
  private int imagesToSkip;

  /**
   *  Creates a new instance
   * @param htmlStream the HTML to be processed
   * @param out the result is written into this stream
   * @param directory is needed for processing images
   * @param pdf2htmlEx is it a pdf2htmlEx html file?
   * @param imagesToSkip positive value is the count of how many images should be skipped by OCR;
   *                     their tags are still written into the result
   * @throws IOException IO problems with reading from htmlStream
   */
  HtmlOCR(InputStream htmlStream, OutputStream out, File directory,
          boolean pdf2htmlEx, int imagesToSkip) throws IOException {
    this.htmlStream = htmlStream;
    detectedCharset = DocumentAnnotator.getHtmlEncoding(htmlStream);
    this.out = new OutputStreamWriter(out, detectedCharset);
    this.directory = directory;
    try {
      // available() serves as the total size for progress. If it fails, 10 MiB is assumed. A
      // result of 0 makes the progress ratio NaN or Infinity.
      totalBytes = htmlStream.available();
    } catch (IOException e) {
      logger.log(Level.FINEST, "IO Exception while estimating progress", e);
      totalBytes = 10*1024*1024;
    }
    this.pdf2htmlEx = pdf2htmlEx;
    this.imagesToSkip = imagesToSkip;
  }

  /**
   * Performs the actual conversion. Should be called only once.
   * @throws IOException converting or closing
   */
  public void convert() throws IOException {
    try {
      TrivialXMLParser.process(htmlStream, new Handler(), "img", detectedCharset.name());
    } catch (SAXException e) {
      throw new IOException(e);
    }
    // Closing the writer also closes the caller's output stream, so conversion can run only once.
    out.close();
  }

  protected void progress(double progress){ }

  private class Handler extends DefaultHandler {

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        HtmlOCR.this.out.write(ch, start, length);
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Only img elements with a src are rewritten and OCRed.
      if (!"img".equalsIgnoreCase(localName)) {
        return;
      }
      String src = atts.getValue("src");
      if (src == null) {
        return;
      }
      try {
        processImage(src, atts);
      } catch (IOException e) {
        throw new SAXException(e);
      }
      try {
        // Progress is the fraction of the input consumed: (total - remaining) / total.
        double progress = totalBytes-htmlStream.available();
        progress /= totalBytes;
        progress(progress);
      } catch (IOException e) {
        logger.log(Level.FINEST, "IO Exception while estimating progress", e);
      }
    }

    /**
     * Rewrites the tag with single-quoted attributes and self-closes it. The recognized text is
     * then inserted right after the tag.
     */
    private void processImage(String src, Attributes atts) throws IOException {
      out.append("<img");
      for (int i=0; i<atts.getLength(); i++) {
        out.append(" ").append(atts.getLocalName(i)).append("='").
          append(quoteAttribute(atts.getValue(i))).append("'");
      }
      //close image tag
      out.append("/>");

      // The counter drops on every image. Once it is at or below zero, every later image is OCRed.
      if (imagesToSkip-- > 0) {
        //no OCR for this image
        return;
      }

      File image = HTMLUtil.readImageFromImgSrc(src, directory);
      String hocr;
      // An OCR failure only drops the text for this image. A failure reading the image aborts the
      // whole conversion.
      try {
        hocr = imageToHOCR(image);
      } catch (IOException e) {
        logger.log(Level.WARNING, "OCR failed", e);
        return;
      }

      String pdf2HtmlImgClass = pdf2htmlEx ? atts.getValue("class") : null;
      CharArrayWriter ocredHTMLWriter = new CharArrayWriter();
      new HOCR2HTML(hocr, ocredHTMLWriter, pdf2HtmlImgClass).convert(false);
      ocredHTMLWriter.close();
      char[] ocredHTML = ocredHTMLWriter.toCharArray();
      out.write(ocredHTML);
    }

    private String quoteAttribute(String value) {
      return value == null ? "" : value.replace("'", "&#39;");
    }

    private String imageToHOCR(File imageFile) throws IOException {
      try {
        return tesseract.processHOCR(imageFile);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * Shared by all instances.
   */
  private static final TesseractProcessOCR tesseract = new TesseractProcessOCR();
  private static final Logger logger = LoggingUtil.getLogger(HtmlOCR.class);
}
