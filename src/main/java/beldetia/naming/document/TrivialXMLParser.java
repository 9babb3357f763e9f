/*
 * Scans XML-like text character by character and turns it into SAX events without validation or
 * namespace handling, so malformed markup still produces events. Character data is buffered in a
 * fixed array and flushed in chunks. Each '<' that passes the optional tag-name filter is read up
 * to its '>' and reported as a start and/or end element, while processing instructions,
 * declarations and comments are dropped. When a filter is given, all other markup is passed on as
 * plain text. The Processor also serves as the SAX locator and exposes character offsets of the
 * current tag, not line and column.
 */
package beldetia.naming.document;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.input.XmlStreamReader;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A very tolerant XML parser.
 *
 * Comments are not parsed. The whole comment section, including potential closing tags,
 * is ignored.
 *
 */
public class TrivialXMLParser extends AbstractParser {

    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.unmodifiableSet(
                    new HashSet<MediaType>(
                            Arrays.asList(MediaType.application("xml")
                            )));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(
            InputStream stream, ContentHandler handler, Metadata metadata,
            ParseContext context) throws IOException, SAXException {
        D2SOptions options = context.get(D2SOptions.class);
        // Without D2SOptions in the context there is no tag filter, and every tag becomes element
        // events.
        new TrivialXMLParser.Processor(options == null ? null : options.getInsideTag())
                .process(stream, handler, metadata.get(Metadata.CONTENT_ENCODING));
    }

    static class Processor implements ExtendedLocator.ExtendedLocator2 {
        private final String interestingTag;

        Processor() {
            this(null);
        }

        Processor(String interestingTag) {
            this.interestingTag = interestingTag;
        }

        /**
         * Not reentrant: position, lastStart and the text buffer are instance fields that each
         * call resets or reuses, and the locator reads them while events are delivered.
         */
        private void process(InputStream stream, ContentHandler handler, String charset) throws IOException, SAXException {
            handler.setDocumentLocator(this);
            handler.startDocument();

            // charset is given to XmlStreamReader as the default encoding, with lenient detection
            // switched on.
            Reader reader = new BufferedReader(new XmlStreamReader(stream, true, charset));
            position = 0;
            lastStart = 0;
            int length = 0;
            int c;
            StringBuilder tagContent = new StringBuilder();
            nextChar:
            while ((c = reader.read()) != -1) {
                ++position;
                // A '<' that fails the filter falls through to the text buffer, so non-matching
                // tags reach the handler as character data.
                if (c == '<' && lookahead(interestingTag, reader)) {
                    // lastStart is set before pending text is flushed, so during that characters
                    // call the offset already points at the new tag's '<'.
                    lastStart = position - 1;
                    if (length > 0) {
                        handler.characters(text, 0, length);
                        length = 0;
                    }
                    boolean opening = true; // at the beginning of the tag
                    boolean closing = false; // at the end of the tag
                    tagContent.setLength(0);
                    // parse tag
                    String tagName = null;
                    c = reader.read();
                    ++position;
                    // A closing tag reports only endElement; its slash is never added to
                    // tagContent.
                    if (c == '/') { // closing tag
                        opening = false;
                        closing = true;
                    } else {
                        tagContent.append((char)c);
                    }
                    while (true) {
                        c = reader.read();
                        if (c == -1) {
                            throw new SAXException("Unterminated tag");
                        }
                        ++position;
                        if (c == '>') {
                            boolean isComment = tagContent.length() > 2 &&
                                    tagContent.charAt(0) == '!' &&
                                    tagContent.charAt(1) == '-' &&
                                    tagContent.charAt(2) == '-';
                            // For "<!-- a > b -->" the first '>' arrives with tagContent "!-- a ",
                            // which does not end in "--", so scanning resumes and that '>' is not
                            // appended. At the final '>' tagContent is "!-- a  b --", which passes
                            // this check and is dropped below.
                            if (isComment) {
                                if (tagContent.length() < 5 ||     // the comment is not terminated yet
                                        tagContent.charAt(tagContent.length() - 1) != '-' ||
                                        tagContent.charAt(tagContent.length() - 2) != '-') {
                                    continue;
                                }
                            }
                            // else end of tag >
                            if (tagContent.length() > 0) { // skip processing instructions, declarations and comments
                                char first = tagContent.charAt(0);
                                if (first == '?' || first == '!') {
                                    continue nextChar;
                                }
                            }
                            // For "<br a=1/>" the trailing slash is removed, leaving "br a=1", and
                            // both start and end events are sent.
                            if (tagContent.length() > 0 && tagContent.charAt(tagContent.length() - 1) == '/') {
                                // self-closing tag, e.g. <table a=1 />
                                closing = true;
                                tagContent.setLength(tagContent.length() - 1);
                            }
                            // Set here when no whitespace occurred in the tag, e.g. "<b>" gives
                            // tagName "b".
                            if (tagName == null) {
                                tagName = tagContent.toString();
                            }
                            String uri = "";
                            String localName = tagName;
                            if (opening) {
                                // Names go out unqualified with an empty namespace URI;
                                // LazyAttributes receives the whole tag text, name included.
                                handler.startElement(uri, localName, localName, new LazyAttributes(tagContent.toString()));
                            }
                            if (closing) {
                                handler.endElement(uri, localName, localName);
                            }
                            continue nextChar;
                        } else if (c == '[' && "!DOCTYPE".equals(tagName)) {
                            // skip the internal DTD subset up to ]
                            while ((c = reader.read()) != ']' && c != -1) {
                                ++position;
                            }
                            // The internal DTD subset is skipped up to the first ']' so a '>'
                            // inside it cannot end the DOCTYPE early. The loop counts only the
                            // characters before ']', so the bracket itself is counted here.
                            if (c != -1) {
                                ++position;
                            }
                            continue;
                        }
                        // the tag name ends at the first whitespace
                        if (tagName == null && (c == ' ' || c == '\t' || c == '\n' || c == '\r')) {
                            tagName = tagContent.toString();
                        }
                        tagContent.append((char) c);
                    }
                }
                // A full buffer is flushed before the next character is stored, so no characters
                // call carries more than MAX characters.
                if (length == MAX) {
                    handler.characters(text, 0, length);
                    length = 0;
                }
                text[length++] = (char) c;
            }
            if (length > 0) {
                handler.characters(text, 0, length);
            }
            handler.endDocument();
        }

        /**
         * Matches by prefix after skipping leading '/' characters: with "tr", both "<tr>" and
         * "</tr>" match, and so does "<track>". The reader is always reset, so the tag parser
         * reads the name again.
         */
        private boolean lookahead(String interestingTag, Reader reader) throws IOException {
            if (interestingTag == null) {
                return true;
            }
            reader.mark(interestingTag.length() + 1);
            try {
                for (int i = 0; i < interestingTag.length(); ++i) {
                    int next = reader.read();
                    if (i == 0 && next == '/') {
                        --i;
                        continue;
                    }
                    if (next != interestingTag.charAt(i)) {
                        return false;
                    }
                }
                return true;
            } finally {
                reader.reset();
            }
        }

        private static final int MAX = 1024;
        private final char[] text = new char[MAX];
        /**
         * position counts the characters consumed so far; lastStart is the offset of the '<' of
         * the most recent tag.
         */
        private int position = 0;
        private int lastStart = 0;

        @Override
        public String getPublicId() {
            return null;
        }

        @Override
        public String getSystemId() {
            return null;
        }

        @Override
        public int getLineNumber() {
            // Lines and columns are not tracked; positions are available only through the
            // character offset methods.
            return -1;
        }

        @Override
        public int getColumnNumber() {
            return -1;
        }

        @Override
        public int getCharacterOffsetStart() {
            return lastStart;
        }

        @Override
        public int getCharacterOffsetEnd() {
            // The count of characters read, i.e. just past the last one consumed, such as right
            // after the '>' during element events.
            return position;
        }
    }

    public static void process(
            InputStream input, ContentHandler handler)
            throws IOException, SAXException {
        process(input, handler, null);
    }

    /**
     * Processes the input as if only one particular tags existed
     * in the input XML.
     *
     * @param input
     * @param handler
     * @param tag the "tag" for interesting tags
     * @throws IOException
     * @throws SAXException
     */
    public static void process(
            InputStream input, ContentHandler handler, String tag)
            throws IOException, SAXException {
        process(input, handler, tag, null);
    }

    public static void process(
            InputStream input, ContentHandler handler, String tag, String charset)
            throws IOException, SAXException {
        // Each call builds a new Processor, so separate calls share no state.
        new Processor(tag).process(input, handler, charset);
    }
}
