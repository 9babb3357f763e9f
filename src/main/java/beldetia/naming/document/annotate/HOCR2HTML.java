/*
 * Turns an hOCR document string into HTML and streams it straight to the writer as SAX events
 * arrive. A page div with class ocr_page supplies the page bounding box. That box is kept in
 * handler state and used to turn each later ocrx_word span's box into absolute CSS percentages.
 * Paragraphs are copied as bare p tags, and text is written as it is. Word spans therefore depend
 * on a page div having been seen first in the stream.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.TrivialXMLParser;
import beldetia.naming.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts HOCR output into simple HTML with absolutely positioned words
 */
class HOCR2HTML {

    private final String hocr;
    private final Writer out;
    /**
     * When non-null, the page wrapper div gets this CSS class instead of the inline
     * relative-position style.
     */
    private final String pdf2HtmlImgClass;

    HOCR2HTML(String hocr, Writer out, String pdf2HtmlImgClass) {
        this.hocr = hocr;
        this.out = out;
        this.pdf2HtmlImgClass = pdf2HtmlImgClass;
    }

    void convert(boolean showText) throws IOException {
        // Empty input writes nothing at all, not even the closing div from endDocument.
        if (hocr.isEmpty()) return;
        try {
            InputStream hocrStream = new ByteArrayInputStream(hocr.getBytes(StandardCharsets.UTF_8));
            TrivialXMLParser.process(hocrStream, new Handler(showText));
        } catch (SAXException e) {
            // Covers both parse errors and writer failures, which the handler wraps in
            // SAXException.
            throw new IOException(e);
        }
    }

    private class Handler extends DefaultHandler {

        private final boolean showText;

        Handler(boolean showText) {
            this.showText = showText;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            try {
                // Text of every element is copied as it arrives, so word text lands inside
                // whichever span or p is currently open.
                out.write(ch, start, length);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            try {
                if ("p".equals(localName)) {
                    out.append("<p>");
                } else if ("div".equals(localName) && hasClass("ocr_page", atts)) {
                    // If the page title has no bbox, no wrapper div is opened and boundingBox
                    // keeps whatever value it had before.
                    String bb = getBoundingBoxString(atts.getValue("title"));
                    if (bb == null) return;
                    int[] intBoundingBox = getCoordinates(bb);
                    boundingBox = new double[intBoundingBox.length];
                    for (int i = 0; i < 4; i++)
                        boundingBox[i] = intBoundingBox[i];
                    if (pdf2HtmlImgClass != null) {
                        out.append("<div class='" + pdf2HtmlImgClass + "'>");
                    } else {
                        out.append("<div style='position:relative;width:100%;height:100%;")
                        .append("'>");
                    }
                }
                // Also reached after the p and div branches, which return here because they are
                // not word spans.
                if (!"span".equals(localName) || !hasClass("ocrx_word", atts))
                    return;
                String bbstr = getBoundingBoxString(atts.getValue("title"));
                if (bbstr == null) return;
                double[] c = convertCoordinates(bbstr);
                // Locale.ROOT keeps the decimal point a dot, as CSS needs. With hidden text, the
                // words stay in the markup but are drawn fully transparent.
                out.append("<span style='position:absolute;")
                    .append(String.format(Locale.ROOT, "left:%.2f%%;", c[0]))
                    .append(String.format(Locale.ROOT, "top:%.2f%%;", c[1]))
                    .append(String.format(Locale.ROOT, "width:%.2f%%;", c[2] - c[0]))
                    .append(String.format(Locale.ROOT, "height:%.2f%%;", c[3] - c[1]))
                    .append("white-space: nowrap;overflow:hidden;")
                    .append(showText ? "" : "color:rgba(255,255,255,0)")
                    .append("'>");
                // Counts only the spans this handler opened, so endElement closes exactly those
                // and skips spans that were not word spans.
                spanLevel++;
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        private String getBoundingBoxString(String title) {
            if (title == null) return null;
            int bboxBegin = title.indexOf("bbox ");
            if (bboxBegin == -1)
                return null;
            final String bbox;
            // For the title "image x; bbox 10 20 30 40; ppageno 0", the start moves past "bbox "
            // and the result is "10 20 30 40". Without a following ';' the box runs to the end of
            // the title.
            final int bboxEnd = title.indexOf(';', bboxBegin += "bbox ".length());
            if (bboxEnd == -1)
                bbox = title.substring(bboxBegin);
            else
                bbox = title.substring(bboxBegin, bboxEnd);
            return bbox;
        }

        private boolean hasClass(String expectedClass, Attributes atts) {
            return expectedClass.equals(atts.getValue("class"));
        }

        private double[] boundingBox = null;
        private int spanLevel = 0;

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                if ("p".equals(localName)) {
                    out.append("</p>");
                } else if ("span".equals(localName) && spanLevel > 0) {
                    out.write("</span>");
                    spanLevel--;
                }
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            try {
                // Closes one wrapper div at the end of every parsed document.
                out.append("</div>");
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        private int[] getCoordinates(String boundingBox) {
            final String[] coords = TextUtils.split(boundingBox, ' ');
            final int[] res = new int[4];
            // Needs at least four space-separated integers, and any after the fourth are ignored.
            for (int i = 0; i < 4; ++i)
                res[i] = Integer.parseInt(coords[i]);
            return res;
        }

        private double[] convertCoordinates(String coordinateString) {
            // even indices are x, odd indices are y, as percentages of the page size
            final int[] coords = getCoordinates(coordinateString);
            double[] res = new double[4];
            for (int i = 0; i < 2; ++i) {
                // Scales against the page box's right and bottom edges. For page "0 0 1000 2000"
                // and word "100 200 300 600", this gives left 10, top 10, right 30 and bottom 30,
                // so width and height are both 20 percent.
                res[i * 2] = coords[i * 2] * 100.0 / boundingBox[2];
                res[i * 2 + 1] = coords[i * 2 + 1] * 100.0 / boundingBox[3];
            }
            return res;
        }
    }
}
