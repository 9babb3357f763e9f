/*
 * Turns chemical-name hits found in an HTML document into annotation markup, and builds a style
 * block for the document's head/footer, plus an optional popup script. Each hit gets a class, a
 * structure attribute exported in a configured format, and a uid built from its position. With
 * popups enabled, each hit also gets mouse handlers that carry a rendered structure image. Hits of
 * type "OSR" (found in images) become absolutely positioned spans, sized in percent of the image
 * and wrapped around the image tag. Popup images are either embedded as base64 or written to a
 * resource directory under a CRC32-derived name. Hits queued in preexistingHits are returned by
 * read() before any the superclass reads.
 */
package beldetia.naming.document.annotate;

import beldetia.formats.MolExporter;
import beldetia.license.Base64;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.util.IOUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

class HTMLAnnotate extends GenericHTMLAnnotate {

  private final DocumentAnnotatorOptions daOptions;
  /**
   * Also decides whether buildHeadFooter adds the popup script, so the script and the onmouseover
   * handlers appear together or not at all.
   */
  private final boolean addPopups;
  /**
   * Null selects embedded base64 images, which changes the image format option, the script's image
   * source and how addPopup fills the image argument.
   */
  private final File resourceDirectory;

  /**
   * Package-visible and mutable so hits can be supplied before reading; once the iterator is
   * exhausted, read() falls through to the superclass.
   */
  Iterator<Molecule> preexistingHits;

  /**
   * Creates a new instance of HTMLAnnotate
   * @param resourceDirectory optional; if null, popup images are embedded into the document
   */
  HTMLAnnotate(Reader in, Writer out, DocumentAnnotatorOptions daOptions, D2SOptions d2sOptions,
               Charset encoding,  boolean addPopups, File resourceDirectory,
               File molconvert, String originalFormat) throws IOException {
    // addDefaultOptions changes the given D2SOptions object in place, so the caller's options also
    // end up with documentAnnotator set.
    super(in, out, addDefaultOptions(d2sOptions), encoding, molconvert);

    this.daOptions = daOptions;
    this.resourceDirectory = resourceDirectory;
    this.addPopups = addPopups;

    // Must run after the fields are assigned, since buildHeadFooter reads addPopups,
    // resourceDirectory and daOptions through addScript.
    setHeadFooter(buildHeadFooter(originalFormat));
  }

  @Override
  public Molecule read() throws IOException {
    if (preexistingHits != null && preexistingHits.hasNext()) {
      return preexistingHits.next();
    }
    return super.read();
  }

  private static D2SOptions addDefaultOptions(D2SOptions d2sOptions) {
    d2sOptions.documentAnnotator = true;
    return d2sOptions;
  }

  protected String getImageFormat(Molecule hit) {
    String option = "";
    String baseFormat;
    // Builds an export format string, for example PNG gives "png:w250,nosource,aprop,#FFFFFF", and
    // SVG with embedded resources gives the same base plus ",headless"; any other enum value
    // throws.
    switch (daOptions.popupImageFormat) {
      case PNG:
        baseFormat = "png";
        break;
      case SVG:
        baseFormat = "svg";
        if (embedResources()) {
          option = ",headless";
        }
        break;
      default:
        throw new RuntimeException("Unexpected image format: " + daOptions.popupImageFormat);
    }

    return baseFormat + ":w"+getImageSize() + ",nosource,aprop,#FFFFFF" + option;
  }

  /**
   * The same size is passed to the popup script, which makes the popup 260 px wide and estimates
   * its height at 300 px for edge placement.
   */
  protected int getImageSize() {
    return 250;
  }

  @Override
  protected String[] getContainerTags() {
    // Under pdf2htmlEx, annotations may sit in span and p containers as well as div.
    if (d2sOptions.pdf2htmlEx) {
      return pdf2htmlExContainerTags;
    } else {
      return defaultContainerTags;
    }
  }
  private static final String[] defaultContainerTags =  new String[] {"div"};
  private static final String[] pdf2htmlExContainerTags =  new String[] {"div", "span", "p"};

  @Override
  public String getAnnotationAttributes(Molecule hit, String sourceText) {
    // Result looks like class='d2sCS' smiles='...' uid='...' followed by the optional mouse
    // handlers; each appended part after the class carries its own leading space.
    StringBuilder res = new StringBuilder();
    res.append("class='d2sCS'");
    res.append(getStructureAttribute(hit, daOptions.nameStructureFormat));
    addUID(hit, res);
    if (addPopups) {
      addPopup(hit, res);
    }
    return res.toString();
  }

  /**
   * The uid is the "character" property, suffixed with "_X×Y" when both X and Y are present; for
   * example character 120, X 10 and Y 20 give "120_10×20". The value is also stored on the hit
   * under MOL_UID_PROPERTY.
   */
  private void addUID(Molecule hit, StringBuilder tag) {
    Object position = hit.properties().getObject("character");
    Integer x = getInt(hit, "X");
    Integer y = getInt(hit, "Y");
    if (x != null && y != null) {
      position = position + "_" + x + "×" + y;
    }
    tag.append(" uid='").append(position).append('\'');
    hit.properties().setObject(DocumentAnnotator.MOL_UID_PROPERTY, position.toString());
  }

  @Override
  protected String getTag(Molecule hit, String sourceText) {
    // For OSR hits, sourceText is the image tag, which processOSRHit places inside the overlay
    // wrapper.
    String type = (String)hit.properties().getObject("type");
    if ("OSR".equals(type)) {
      return processOSRHit(hit, sourceText);
    }
    return super.getTag(hit, sourceText);
  }

  private String processOSRHit(Molecule hit, String imgTag) {
    // Without the image size, no percentages can be computed, so the image tag is returned
    // unannotated; past this point, X, Y, WIDTH, HEIGHT and IMAGE.HEIGHT must all be present,
    // because unboxing a missing value throws.
    if (hit.properties().getObject("IMAGE.WIDTH") == null) {
      return imgTag;
    }
    int x = getInt(hit, "X");
    int y = getInt(hit, "Y");
    int width = getInt(hit, "WIDTH");
    int height = getInt(hit, "HEIGHT");

    int imageWidth = getInt(hit, "IMAGE.WIDTH");
    int imageHeight = getInt(hit, "IMAGE.HEIGHT");

    // Positions are relative to the image, for example X 50 on an image 200 wide gives "25.00", so
    // overlays scale with the displayed image.
    String xs = percent(x, imageWidth);
    String ys = percent(y, imageHeight);
    String widthS = percent(width, imageWidth);
    String heightS = percent(height, imageHeight);
    StringBuilder res = new StringBuilder();
    String imgClass = (String) hit.properties().getObject("IMG_CLASS");
    // Several hits can cover one image. The first opens the wrapper span, and only the last
    // appends the image tag and closes the wrapper, so the image is written once.
    boolean first = hit.properties().getObject("IMG_FIRST") != null;
    boolean last = hit.properties().getObject("IMG_LAST") != null;
    if (first) {
      if (imgClass != null && d2sOptions.pdf2htmlEx) {
        // A single quote in the class is written as &#39; so it cannot end the attribute early.
        res.append("<span class='").append(imgClass.replace("'", "&#39;")).append("'>");
      } else if (d2sOptions.pdf2htmlEx) {
        res.append("<span style='display:inline-block;position:relative;width:100%;height:100%'>");
      } else {
        res.append("<span style='display:inline-block;position:relative'>");
      }
    }
    // OSR overlays use structureFormat rather than nameStructureFormat; an empty result, from a
    // failed export or the "no structure" setting, adds the d2sUnknownStructure class.
    String structureAttribute = getStructureAttribute(hit, daOptions.structureFormat);
    res.append(String.format("<span class='d2sCS d2sOSR%s'",
                             structureAttribute.isEmpty()?" d2sUnknownStructure":""));
    addUID(hit, res);
    res.append(structureAttribute);
    res.append(
        String.format(Locale.ROOT,
            " style='left:%s%%; top:%s%%; width:%s%%; height:%s%%; position:absolute'",
            xs, ys, widthS, heightS));

    res.append("></span>");
    if (last) {
      // With a pdf2htmlEx class wrapper, the span closes before the image, leaving the image as a
      // sibling; otherwise the image sits inside the relatively positioned wrapper that anchors
      // the overlays.
      if (imgClass != null && d2sOptions.pdf2htmlEx) {
        res.append("</span>");
      }
      res.append(imgTag);
      if (imgClass == null || !d2sOptions.pdf2htmlEx) {
        res.append("</span>");
      }
    }
    return res.toString();
  }

  static String getStructureAttribute(Molecule hit, String format) {
    // The "no structure" setting produces no attribute at all, not an empty one.
    if (Objects.equals(format, DocumentAnnotatorOptions.NoStructureFormat)) {
      return "";
    }
    try {
      String structure = MolExporter.exportToFormat(hit, format);
      // The attribute name is the format name before any colon, with cxsmiles mapped to smiles;
      // for example "cxsmiles:u" gives smiles='...'.
      String attr = getFormatFamily(format);
      return " " + attr + "='" + quote(structure, true, true) + "'";
    } catch (IOException e) {
      // A failed export is only logged, and the hit stays annotated without a structure.
      logger.log(Level.WARNING, "Could not convert hit to format "+format, e);
      return "";
    }
  }

  private static String getFormatFamily(String formatAndOptions) {
    String format = getFormat(formatAndOptions);
    if (format.equals("cxsmiles")) {
      return "smiles";
    }
    return format;
  }

  private static String getFormat(String formatAndOptions) {
    // For example "mrv:P" gives "mrv", and "sdf" is returned unchanged.
    int colon = formatAndOptions.indexOf(':');
    if (colon == -1) {
      return formatAndOptions;
    }
    return formatAndOptions.substring(0, colon);
  }

  private String percent(int value, int max) {
    // Float division keeps fractions; a max of zero gives a non-finite value rather than an
    // exception.
    float percent = value * 100f / max;
    return String.format(Locale.ROOT, "%.2f", percent);
  }

  private Integer getInt(Molecule hit, String property) {
    Object value = hit.properties().getObject(property);
    if (value == null) {
      return null;
    }
    // Numeric properties are truncated by intValue, for example 12.7 gives 12; any other value
    // must be a String holding an integer, or the cast or parse throws.
    if (value instanceof Number) {
      return ((Number)value).intValue();
    }
    return Integer.parseInt((String)value);
  }

  private boolean embedResources() {
    return resourceDirectory == null;
  }

  private void addPopup(Molecule hit, StringBuilder res) {
    // The onmouseover attribute is double-quoted so that the JavaScript string arguments can use
    // single quotes; its arguments are the quoted name, the image (base64 data or a file name) and
    // the image size.
    res.append(" onmouseout='d2sHideStructure()' onmouseover=\"d2sShowStructure(event, '"+name2HTML(quote(hit.getName(), false, true))+"', '");
    String imageFormat = getImageFormat(hit);
    try {
      if (embedResources()) {
        String encodedImage = getInlineImageString(hit, imageFormat);
        res.append(encodedImage);
      } else {
        byte[] imageData = getBinaryImage(hit, imageFormat);
        String extension = getFileExtension(imageFormat);
        String filename = writeResource(extension, imageData);
        res.append(filename);
      }
    } catch (IOException e) {
      // On failure, the structure is exported as MRV only for the log message, and the image
      // argument is left empty. The handler is still closed below, so the markup stays well
      // formed.
      String mrv; //only for logging
      try {
        mrv = MolExporter.exportToFormat(hit, "mrv");
      } catch (IOException e1) {
        mrv = "<failure to convert to mrv too>";
      }
      String message = String.format("Failure to convert the following structure to image " +
                                         "(format %s):\n%s",
                                     imageFormat, mrv);
      logger.log(Level.WARNING, message, e);
    }
    res.append("',"+getImageSize()+")\"");
  }


  private byte[] getBinaryImage(Molecule hit, String imageFormat) throws IOException {
    // SVG is text, so it is encoded as UTF-8 bytes before being written to a file; other formats
    // are exported directly as bytes.
    if (daOptions.popupImageFormat == DocumentAnnotatorOptions.ImageFormat.SVG) {
      String image = MolExporter.exportToFormat(hit, imageFormat);
      return image.getBytes(StandardCharsets.UTF_8);
    } else {
      return MolExporter.exportToBinFormat(hit, imageFormat);
    }
  }

  private String getInlineImageString(Molecule hit, String imageFormat) throws IOException {
    // Both branches give base64 text that matches the data: URI prefix chosen in addScript for the
    // same format.
    switch (daOptions.popupImageFormat) {
      case PNG: {
        byte[] imageData = MolExporter.exportToBinFormat(hit, imageFormat);
        return Base64.encodeToString(imageData);
      }
      case SVG: {
        String image = MolExporter.exportToFormat(hit, imageFormat);
        byte[] imageData = image.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(imageData);
      }
      default:
        throw new RuntimeException("Unexpected image format: " + daOptions.popupImageFormat);
    }
  }

  /**
   * If imageFormat is "gzip:png", it returns ".pngz".
   * If imageFormat is "png:w200", it returns ".png".
   */
  static String getFileExtension(String imageFormat) {
    if (imageFormat.startsWith("gzip:")) {
      // Recursion strips wrappers and options, for example "gzip:svg:w250" goes to "svg:w250",
      // then ".svg", then ".svgz".
      return getFileExtension(imageFormat.substring(5))+'z';
    } else {
      int colon = imageFormat.indexOf(':');
      if (colon != -1) {
        return getFileExtension(imageFormat.substring(0, colon));
      } else {
        return '.' + imageFormat;
      }
    }
  }

  private String writeResource(String fileExtension, byte[] data) throws IOException {
    // Files are named by content, so an identical image reuses the existing file and is not
    // written again.
    String hash = computeHash(data);
    String filename = hash + fileExtension;
    File file = new File(resourceDirectory, filename);
    if (!file.exists()) {
      IOUtils.writeBytes(data, file);
    }
    return filename;
  }

  private String computeHash(byte[] data) {
    CRC32 crc32 = new CRC32();
    crc32.update(data);
    long hash = crc32.getValue();
    // The CRC32 value is an unsigned 32-bit number held in a long, so the base-36 name is never
    // negative and has at most seven digits.
    return Long.toString(hash, 36);
  }

  private String name2HTML(String name) {
    // Each hyphen becomes a Unicode hyphen followed by a zero-width space, which gives long names
    // a line-break point in the popup.
    name = name.replace("-", "&#x2010;&#x200b;");
    return name;
  }

  private String buildHeadFooter(String originalFormat) {
    StringBuilder res = new StringBuilder();
    if (originalFormat != null) {
      // Records the document's original format as a meta tag.
      res.append(String.format("<meta name='original-format' content='%s' />\n", originalFormat));
    }
    res.append("<style type='text/css'>");
    // These classes match those emitted for hits (d2sCS, d2sOSR) and the popup div that the script
    // creates (d2sSP).
    res.append("span.d2s{position:relative;}");
    res.append("span.d2sCS{border-bottom: 1px dashed; z-index: 1; " +
                   "/*fallback*/ background-color: #c8c8c8; " +
                   "/*real*/ background-color: rgba(200, 200, 200, 0.5);}");
    res.append("div#page-container span.d2sCS{height:100%}");
    res.append("span.d2sCS.d2sOSR{border-bottom: 0px;}");
    res.append("div.d2sSP{display:none;z-index:10000000;position:absolute;top:30px;left:30px;padding: 6px;background:#eae9d4;-webkit-box-shadow: 0 0 20px rgba(0,0,0, .75));\n-moz-box-shadow: 0 0 20px rgba(0,0,0, .75);\nbox-shadow: 0 0 20px rgba(0,0,0, .75);\n-webkit-border-radius: 8px;\n-moz-border-radius: 8px;\nborder-radius:8px;\nfont-size:.9em;\ntext-align: center;\ncolor: #495a62;}");
    res.append("div.d2sSP img {background-color:#eae9d4;-webkit-box-shadow: 0 0 6px rgba(132, 132, 132, .75);\n-moz-box-shadow: 0 0 6px rgba(132, 132, 132, .75);\nbox-shadow: 0 0 6px rgba(132, 132, 132, .75);\n-webkit-border-radius: 4px;\n-moz-border-radius: 4px;\nborder-radius: 4px; padding: 2px; background: #ccc;}");
    res.append("</style>");
    if (addPopups) {
      addScript(res);
    }
    return res.toString();
  }

  private void addScript(StringBuilder res) {
    // A single popup div is created on first use and reused, cleared of its children on each
    // hover. If the popup would cross the right or bottom window edge, it moves left by its width
    // or up by its estimated height; otherwise it appears 15 px below the pointer.
    String script = "<script>//<![CDATA[\n" +
        "function d2sShowStructure(event, name, image, imageSize) {" +
        "var x,y,xInPage,yInPage;"+
        "var popupElement = window.d2sPopupElement;"+
        "if (popupElement) {while (popupElement.lastChild){" +
        "popupElement.removeChild(popupElement.lastChild);" +
        "}} else { " +
        "window.d2sPopupElement = document.createElement('div'); " +
        "popupElement = window.d2sPopupElement; " +
        "popupElement.className = 'd2sSP'; " +
        "popupElement.id = 'd2sSPID'; " +
        "document.body.appendChild(popupElement);" +
        "}" +
        "if (window.event) {\n" +
        "x = window.event.clientX;" +
        "var doc=document.documentElement;" +
        "var body=document.body;" +
        "xInPage= x + (doc && doc.scrollLeft || " +
        "body && body.scrollLeft || 0);\n" +
        "y = window.event.clientY;" +
        "yInPage= y + (doc && doc.scrollTop  || " +
        "body && body.scrollTop  || 0);\n" +
        "}\n" +
        "else {\n" +
        "x = event.clientX;" +
        "xInPage = x + window.scrollX;\n" +
        "y = event.clientY;" +
        "yInPage = y + window.scrollY;\n" +
        "}\n"+
        "var popupWidth = imageSize+10;" +
        "var estimatedPopupHeight = imageSize+50;" +
        "var windowWidth = window.innerWidth||document.documentElement.clientWidth||" +
        "d.getElementsByTagName('body')[0].clientWidth;" +
        "var windowHeight = window.innerHeight||document.documentElement.clientHeight||" +
        "d.getElementsByTagName('body')[0].clientHeight;" +
        "if (x + popupWidth + 15 > windowWidth) { xInPage-=popupWidth }" +
        "if (y + estimatedPopupHeight" +
        " + 15 > windowHeight) { yInPage -= estimatedPopupHeight }" +
        "else{ yInPage+=15 }" +
        "popupElement.style.left = xInPage + 'px';\n" +
        "popupElement.style.top = yInPage + 'px';" +
        "popupElement.style.width = popupWidth+'px';\n" +
        "var imgElt = document.createElement('img');";
    // Embedded images are passed as base64 and need a data: URI with the matching MIME type;
    // otherwise the argument is a file name relative to the document.
    if (embedResources()) {
      switch (daOptions.popupImageFormat) {
        case PNG: {
          script += "imgElt.src = 'data:image/png;base64,' + image;";
          break;
        }
        case SVG: {
          script += "imgElt.src = 'data:image/svg+xml;base64,' + image;";
          break;
        } default:
          throw new RuntimeException("Unexpected image format: " + daOptions.popupImageFormat);
      }
    } else {
      script += "imgElt.src = image;";
    }
    // The name is added as a text node, so it is shown as text and not parsed as markup.
    script +=
        "popupElement.appendChild(imgElt);"+
        "var nameDiv = document.createElement('div');" +
        "nameDiv.className = 'n2s';" +
        "nameDiv.appendChild(document.createTextNode(name));" +
        "popupElement.appendChild(nameDiv);\n" +
        "popupElement.style.display = 'block';" +
        "}\n" +
        "function d2sHideStructure() {" +
        "var popupElement = window.d2sPopupElement;" +
        "popupElement.style.display = 'none';" +
        "}" +
        "//]]>\n" +
        "</script>";
    res.append(script);
  }

  private static final Logger logger = LoggingUtil.getLogger(HTMLAnnotate.class);
}
