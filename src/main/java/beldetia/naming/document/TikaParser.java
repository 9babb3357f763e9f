/*
 * Finds chemical structures in a document by running Tika's AutoDetectParser, with its own parsers
 * for plain text, PDF, Office, XML, HTML and image types, and feeding the SAX events to the inner
 * Handler. Handler gathers character runs into a block that records each character's source
 * offset, and flushes the block at sentence-breaking tags. searchBlock then splits the block into
 * words and tries InChI, CAS, SMILES and names on them, and report and emit set the properties of
 * each hit and pass it to the EventHandler. Images reach OSR from img tags or as embedded
 * documents, and patent XML chemistry elements load CDX attachments. The page, section, image
 * range and block state are fields shared by these steps, so the order of SAX events decides which
 * page, section and offsets a hit gets.
 */
package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.document.html.HtmlParser;
import beldetia.naming.document.osr.OSR;
import beldetia.naming.n2s.N2SMoleculeProperties;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlMapper;
import org.ccil.cowan.tagsoup.HTMLSchema;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The extraction engine: parses a document with Tika and reports the structures found in its
 * text (names, SMILES, InChI), in its images (OSR) and in its patent attachments.
 */
public class TikaParser implements Runnable {

    /** Receives each structure found. */
    public interface EventHandler {
        /**
         * Called for each hit, and once for the metadata molecule when options.metadataMol is set.
         */
        void foundHit(Molecule m);
    }

    /** Told when the document has ended or its parsing failed. */
    public interface AsyncEventHandler {
        /**
         * Called by run once parse has returned normally.
         */
        void endOfDocument();

        /**
         * Called by run with the unwrapped cause when parse or endOfDocument throws anything.
         */
        void abort(Throwable t);
    }

    /** The current page of a paged document, from 1; 0 before the first page. */
    public int page = 0;

    private final InputStream input;
    private final Metadata metadata;
    private final EventHandler eventHandler;
    private final AsyncEventHandler asyncEventHandler;
    private final D2SOptions options;
    /**
     * Directory that img src paths are resolved against. It is null when no directory was given
     * and the resource name is not an existing file.
     */
    private final File imageDirectory;

    public TikaParser(InputStream input, Metadata metadata, EventHandler eventHandler,
            AsyncEventHandler asyncEventHandler, D2SOptions options) {
        this.input = input;
        this.metadata = metadata;
        this.eventHandler = eventHandler;
        this.asyncEventHandler = asyncEventHandler;
        this.options = options;
        File dir = options.directory;
        String name = getDocumentName();
        // Without an explicit directory, a document named by an existing file path has its images
        // looked up next to that file.
        if (dir == null && name != null && new File(name).isFile()) {
            dir = new File(name).getAbsoluteFile().getParentFile();
        }
        imageDirectory = dir;
    }

    /**
     * The resource name from the metadata. It may be null, and then no DOCUMENT property is set
     * and no image directory is derived.
     */
    public String getDocumentName() {
        return metadata.get(Metadata.RESOURCE_NAME_KEY);
    }

    /**
     * Catches Throwable, errors included, so a failure is reported through abort instead of
     * escaping the thread.
     */
    @Override public void run() {
        try {
            parse();
            asyncEventHandler.endOfDocument();
        } catch (Throwable t) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Parsing stopped: " + getDocumentName(), t);
            }
            asyncEventHandler.abort(unwrap(t));
        }
    }

    /** The cause that Tika wrapped, such as the encrypted document or the stop of d2s. */
    private static Throwable unwrap(Throwable t) {
        // Peels TikaException and SAXException wrappers until a cause that is neither, or one with
        // no cause, is reached. EncryptedDocumentException is kept as is. For example, a
        // SAXException wrapping a TikaException wrapping some other exception yields that other
        // exception.
        while (t.getCause() != null && !(t instanceof org.apache.tika.exception.EncryptedDocumentException)
                && (t instanceof TikaException || t instanceof SAXException)) {
            t = t.getCause();
        }
        return t;
    }

    public void parse() throws IOException, SAXException, TikaException {
        AutoDetectParser parser = new AutoDetectParser();
        // Edits to this map take effect only when they are installed by setParsers below.
        Map<MediaType, Parser> parsers = parser.getParsers();
        Parser xml = new TrivialXMLParser();
        parsers.put(MediaType.TEXT_PLAIN, new D2STextParser());
        parsers.put(MediaType.application("pdf"), new D2SPDFParser());
        parsers.put(MediaType.application("msword"), new SafeOfficeParser());
        parsers.put(MediaType.application("x-tika-msoffice"), new SafeOfficeParser());
        parsers.put(MediaType.application("xml"), xml);
        // With documentAnnotator, HTML and XHTML go to the same TrivialXMLParser instance as XML
        // instead of HtmlParser.
        Parser html = options.documentAnnotator ? xml : new HtmlParser();
        parsers.put(MediaType.TEXT_HTML, html);
        parsers.put(MediaType.application("xhtml+xml"), html);
        Parser osrParser = new OSRParser();
        // Routes every type that OSRParser reports as supported (asked with a null context) to
        // that one parser instance.
        for (MediaType type : osrParser.getSupportedTypes(null)) {
            parsers.put(type, osrParser);
        }
        parser.setParsers(parsers);
        // A fixed contentType replaces detection: the detector ignores the stream and metadata and
        // always returns this type.
        if (options.contentType != null) {
            MediaType type = MediaType.parse(options.contentType);
            parser.setDetector((in, md) -> type);
        }

        ParseContext context = new ParseContext();
        // The registered parsers can fetch the options and this TikaParser from the context.
        context.set(D2SOptions.class, options);
        context.set(TikaParser.class, this);
        context.set(HtmlMapper.class, new D2SHtmlMapper());
        // Only with enableOle can the embedded extractor use the auto-detect parser itself to
        // parse embedded documents recursively.
        if (options.enableOle) {
            context.set(Parser.class, parser);
        }
        // EmbeddedImages takes the detector as configured above, so a forced contentType also
        // applies to every embedded stream.
        context.set(EmbeddedDocumentExtractor.class, new EmbeddedImages(parser.getDetector(), context));
        Handler handler = new Handler();
        try {
            parser.parse(input, handler, metadata, context);
        } catch (ZeroByteFileException e) {
            // Tika rejects empty input with this exception. Calling endDocument still runs the
            // final flush and sends the metadata molecule when asked.
            handler.endDocument(); // an empty document has no structures
        }
    }

    // ---------------- hits

    private boolean metadataMolSent = false;

    /** Sends the metadata molecule first, when asked. */
    private void sendMetadataMol() {
        // The flag limits the metadata molecule to one send: before the first hit, from emit, or
        // at end of document when no hit came.
        if (options.metadataMol && !metadataMolSent) {
            metadataMolSent = true;
            Molecule meta = new Molecule();
            meta.setName(getDocumentName());
            meta.setProperty(N2SMoleculeProperties.D2S_METADATA, "true");
            addMetadata(meta);
            eventHandler.foundHit(meta);
        }
    }

    /**
     * Every hit passes through here, so the metadata molecule always precedes the first hit. Page
     * is set only when paged (above 0), and section only inside a patent abstract, description or
     * claims.
     */
    private void emit(Molecule m) {
        sendMetadataMol();
        if (getDocumentName() != null) {
            m.setProperty(DocumentToStructure.DOCUMENT, getDocumentName());
        }
        if (page > 0) {
            m.setPropertyObject(DocumentToStructure.PAGE, page);
        }
        if (section != null) {
            m.setProperty(DocumentToStructure.SECTION, section);
        }
        if (options.metadata) {
            addMetadata(m);
        }
        eventHandler.foundHit(m);
    }

    /**
     * Copies the author, last author, title, creation date and the patent keys from the Tika
     * metadata.
     */
    private void addMetadata(Molecule m) {
        setMetadata(m, DocumentToStructure.DOC_AUTHOR, metadata.get(TikaCoreProperties.CREATOR));
        setMetadata(m, DocumentToStructure.DOC_LAST_AUTHOR, metadata.get(TikaCoreProperties.MODIFIER));
        setMetadata(m, DocumentToStructure.DOC_TITLE, metadata.get(TikaCoreProperties.TITLE));
        setMetadata(m, DocumentToStructure.DOC_CREATION_DATE, metadata.get(TikaCoreProperties.CREATED));
        for (String key : patentKeys) {
            setMetadata(m, key, metadata.get(key));
        }
    }

    private static void setMetadata(Molecule m, String key, String value) {
        // Skips null values and never overwrites a property the molecule already has. Values are
        // trimmed.
        if (value != null && m.getProperty(key) == null) {
            m.setProperty(key, value.trim());
        }
    }

    /** Reports the structures recognized by OSR, leaving out those that look bad. */
    public void processMolsFromOSR(List<Molecule> mols) {
        // A null list, for example from an engine that recognized nothing, reports no hits.
        if (mols == null) {
            return;
        }
        List<Molecule> good = new ArrayList<>();
        for (Molecule m : mols) {
            m = m.cloneMolecule(); // an engine may give the same molecules again
            // Only molecules that OSR.looksBad rejects are dropped. Each kept one is typed as OSR.
            if (!OSR.looksBad(m, options)) {
                m.setProperty(DocumentToStructure.TYPE, DocumentToStructure.TYPE_OSR);
                good.add(m);
            }
        }
        for (int i = 0; i < good.size(); i++) {
            Molecule m = good.get(i);
            // imgStart is 0 or more only while Handler.image runs in source-offset mode. Embedded
            // images and plain-text mode give hits without a character range.
            if (imgStart >= 0) {
                // all hits of the image share its tag; the last one covers it
                boolean last = i == good.size() - 1;
                if (i == 0) {
                    m.setProperty("IMG_FIRST", "true");
                }
                if (last) {
                    m.setProperty("IMG_LAST", "true");
                }
                if (imgClass != null) {
                    m.setProperty("IMG_CLASS", imgClass);
                }
                // Positions are 1-based. With imgStart 100, imgEnd 130 and three hits, all three
                // get CHARACTER 101. The first two get END_CHARACTER 101, and the last one
                // (IMG_LAST) gets 131.
                m.setPropertyObject(DocumentToStructure.CHARACTER, imgStart + 1);
                m.setPropertyObject(DocumentToStructure.END_CHARACTER, (last ? imgEnd : imgStart) + 1);
            }
            emit(m);
        }
    }

    /**
     * Embedded images, such as the data URIs that Tika takes out of HTML, go to OSR; other
     * embedded documents are parsed when enableOle.
     */
    private class EmbeddedImages extends ParsingEmbeddedDocumentExtractor {
        private final Detector detector;

        EmbeddedImages(Detector detector, ParseContext context) {
            super(context);
            this.detector = detector;
        }

        /**
         * Called by Tika for each embedded document. Images are routed to OSR here instead of the
         * default extraction.
         */
        @Override public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata md, boolean outputHtml)
                throws SAXException, IOException {
            // Wrapping in TikaInputStream lets detection read the start of the stream and still
            // leave it whole for parsing or copying.
            TikaInputStream tis = TikaInputStream.get(stream);
            MediaType type = detector.detect(tis, md);
            // Non-image documents get the default embedded handling, which parses them only if a
            // Parser is in the context.
            if (!type.getType().equals("image")) {
                super.parseEmbedded(tis, handler, md, outputHtml);
            } else if (OSR.isOSREnabled(options)) {
                // The suffix comes from the detected subtype, so image/png gives a ".png" file.
                File image = File.createTempFile("BeldeTia-embedded", "." + type.getSubtype());
                try {
                    // REPLACE_EXISTING is needed because createTempFile has already created the
                    // empty file.
                    Files.copy(tis, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    processMolsFromOSR(OSR.process(image, options, options.osrResolution));
                } catch (InterruptedException e) {
                    // Interruption becomes StopD2SException, which run unwraps and passes to
                    // abort.
                    throw new D2SImporter.StopD2SException(e);
                } finally {
                    // The temporary copy is deleted whether recognition succeeded or threw.
                    image.delete();
                }
            }
        }
    }

    /** the source range and class of the image tag being recognized, in annotation */
    private int imgStart = -1;
    /**
     * Exclusive end offset of the img tag. It is read only while imgStart is 0 or more.
     */
    private int imgEnd;
    /**
     * Class attribute of the current img tag. It is reset to null after each image.
     */
    private String imgClass;

    // ---------------- patents

    private String section;
    /**
     * Created at the us-patent-* element that has a file attribute. Chemistry elements seen before
     * it load nothing.
     */
    private PatentCDXLoader cdxLoader;
    /**
     * Copied into every hit by addMetadata, and into the metadata molecule.
     */
    private static final List<String> patentKeys = Arrays.asList(DocumentToStructure.DOC_PATENT_ID,
            DocumentToStructure.DOC_PATENT_IPC, DocumentToStructure.DOC_PATENT_IPCR,
            DocumentToStructure.DOC_PATENT_ASSIGNEES, DocumentToStructure.DOC_PATENT_INVENTORS);

    /** patent elements whose text is document metadata, by the metadata key */
    private static String patentMetadataKey(String tag) {
        // The title maps to Tika's title key, so endElement replaces the title instead of
        // appending to it.
        switch (tag) {
            case "classification-ipc": return DocumentToStructure.DOC_PATENT_IPC;
            case "classifications-ipcr": return DocumentToStructure.DOC_PATENT_IPCR;
            case "assignees": return DocumentToStructure.DOC_PATENT_ASSIGNEES;
            case "inventors": return DocumentToStructure.DOC_PATENT_INVENTORS;
            case "invention-title": return TikaCoreProperties.TITLE.getName();
            default: return null;
        }
    }

    // ---------------- text

    private static final Pattern casNumber = Pattern.compile("[1-9][0-9]{1,6}-[0-9]{2}-[0-9]");
    /** a character reference, decimal (group 1) or hexadecimal (2), or an entity reference (3) */
    private static final Pattern characterReference =
            Pattern.compile("&(?:#([0-9]{1,6})|#[xX]([0-9a-fA-F]{1,5})|([A-Za-z][A-Za-z0-9]*));");
    /** the entities of the HTML parser of extraction */
    private static final HTMLSchema entities = new HTMLSchema();
    /**
     * Two to five characters: one capital, then capitals or digits, such as "DMSO".
     */
    private static final Pattern acronym = Pattern.compile("[A-Z][A-Z0-9]{1,4}");
    /**
     * Longest span first: searchBlock tries 4 words, then 3, 2 and 1.
     */
    private static final int maxWordsInName = 4;
    /** how far before a name its identifier ("Example 12: ") may start */
    private static final int maxIdentifierLength = 100;
    /** words that join names in a sentence, not in a name */
    private static final List<String> notInNames = Arrays.asList("and", "or", "with", "in", "the", "of", "to");

    /** A run of text between block breaking tags, with the offset of each character and the offset after it. */
    private final StringBuilder block = new StringBuilder();
    /**
     * Parallel to block: offsets[i] is the source offset of block character i and ends[i] the
     * offset just after it. Both arrays grow together in append.
     */
    private int[] offsets = new int[1024];
    private int[] ends = new int[1024];
    /** bytes of the parsed text before the character bytesIndex of the block */
    private long bytesBefore = 0;
    /**
     * Index in the block up to which bytes are already counted in bytesBefore. report moves it
     * forward and flushBlock resets it.
     */
    private int bytesIndex = 0;

    /**
     * Plain parsed text: each character takes exactly one position, starting at offset.
     */
    private void append(char[] ch, int start, int length, int offset) {
        for (int i = 0; i < length; i++) {
            append(ch[start + i], offset + i, offset + i + 1);
        }
    }

    private void append(char c, int offset, int end) {
        // Doubling both arrays when the block reaches their length keeps one offset and one end
        // for each block character.
        if (block.length() == offsets.length) {
            offsets = Arrays.copyOf(offsets, offsets.length * 2);
            ends = Arrays.copyOf(ends, ends.length * 2);
        }
        offsets[block.length()] = offset;
        ends[block.length()] = end;
        block.append(c);
    }

    /** Markup read from its source: a character or entity reference is read as the character it stands for. */
    private void appendSource(char[] ch, int start, int length, int offset) {
        // region(i, length) together with lookingAt makes a reference count only when it starts
        // exactly at this '&'.
        Matcher reference = characterReference.matcher(new String(ch, start, length));
        for (int i = 0; i < length; i++) {
            // c is 0 when there is no reference here, and 0 is also treated as an unknown entity.
            // In that case the '&' is copied as an ordinary character.
            int c = ch[start + i] != '&' || !reference.region(i, length).lookingAt() ? 0
                    : reference.group(1) != null ? Integer.parseInt(reference.group(1))
                    : reference.group(2) != null ? Integer.parseInt(reference.group(2), 16)
                    : entities.getEntity(reference.group(3));
            // For "&amp;" at i = 3 with offset 50, '&' is appended with offset 53 and end 58. i
            // then becomes 7, so the loop goes on after the ';'.
            if (c > 0) {
                // A supplementary code point becomes two chars, both spanning the whole reference.
                for (char d : Character.toChars(c)) {
                    append(d, offset + i, offset + reference.end());
                }
                i = reference.end() - 1;
            } else {
                append(ch[start + i], offset + i, offset + i + 1);
            }
        }
    }

    /**
     * An empty block is neither searched nor counted in bytes.
     */
    private void flushBlock() {
        if (block.length() == 0) {
            return;
        }
        String text = block.toString();
        // Unpaged text (page 0) is always searched. Paged text is searched only from startPage to
        // endPage inclusive.
        if (options.enableText && (page == 0 || page >= options.startPage && page <= options.endPage)) {
            searchBlock(text);
        }
        if (options.saveBytePosition) {
            // Adds the bytes of the block not yet counted by report, so bytesBefore stays the byte
            // length of all text flushed so far.
            bytesBefore += text.substring(bytesIndex).getBytes(charset()).length;
            bytesIndex = 0;
        }
        // Only the text is cleared. The offset arrays keep their size and are overwritten.
        block.setLength(0);
    }

    private Charset charset() {
        // Byte positions use the detected content encoding when Java supports it, otherwise UTF-8.
        String name = metadata.get(Metadata.CONTENT_ENCODING);
        return name != null && Charset.isSupported(name) ? Charset.forName(name) : Charset.forName("UTF-8");
    }

    /** A hit found in the block: its range and structure. */
    private static class Hit {
        /**
         * Block indexes, with end exclusive, not source offsets. report maps them through offsets
         * and ends.
         */
        final int start, end;
        final Molecule mol;
        final String type;

        Hit(int start, int end, Molecule mol, String type) {
            this.start = start;
            this.end = end;
            this.mol = mol;
            this.type = type;
        }
    }

    /**
     * Walks the words left to right and collects at most one hit per starting word. A hit makes
     * the walk skip all the words it covers, so hits never overlap and stay in text order.
     */
    private void searchBlock(String text) {
        List<int[]> words = words(text);
        List<Hit> hits = new ArrayList<>();
        for (int i = 0; i < words.size(); ) {
            // Checked once per word, so a long block can be stopped; run unwraps the exception and
            // passes it to abort.
            if (Thread.currentThread().isInterrupted()) {
                throw new D2SImporter.StopD2SException(new InterruptedException());
            }
            int[] w = words.get(i);
            String word = text.substring(w[0], w[1]);
            Hit hit = null;
            // Number of words the hit covers, and so how far the walk jumps after a hit.
            int used = 1;
            if (ignored(word)) {
                i++;
                continue;
            }
            // A single word is tried as InChI first, then CAS number, then SMILES. A CAS number
            // with casNumbers off gives no hit, and it then fails the name tries too because it
            // has no letters.
            if (options.enableInChI && word.startsWith("InChI=")) {
                hit = structure(w, word, "inchi", DocumentToStructure.TYPE_INCHI);
            } else if (casNumber.matcher(word).matches()) {
                if (options.n2sOptions.casNumbers) {
                    hit = name(w[0], w[1], word);
                }
            } else if (ProbableSmilesRecognizer.recognizeSmiles(word, options)) {
                hit = structure(w, word, "smiles", DocumentToStructure.TYPE_SMILES);
            }
            if (hit == null) {
                // Only when no single-word structure matched is the rest of the line after an
                // identifier tried as one name.
                hit = restOfLineName(text, w);
                if (hit != null) {
                    // Counts every word that starts inside the hit. A hit over words i to i+2
                    // gives used = 3.
                    while (i + used < words.size() && words.get(i + used)[0] < hit.end) {
                        used++;
                    }
                }
            }
            // Stops at the first span, longest first, that gives a hit.
            for (int n = Math.min(maxWordsInName, words.size() - i); hit == null && n > 0; n--) {
                int[] last = words.get(i + n - 1);
                // Runs of white space collapse to one space, so "ethyl\n  acetate" is looked up as
                // "ethyl acetate".
                String name = text.substring(w[0], last[1]).replaceAll("[\\s\\p{Zs}]+", " ");
                if (isNameCandidate(text, i, n, words) && !ignored(name)) {
                    hit = name(w[0], last[1], name);
                    used = n;
                    // If a multi-word span gives a molecule of several fragments and its first
                    // word alone is a name, the span is taken as a list. It is dropped and the
                    // loop tries the next shorter span.
                    if (hit != null && n > 1 && hit.mol.convertToFrags().length > 1
                            && name(w[0], w[1], word) != null) {
                        hit = null; // a list of names, not one
                    }
                }
            }
            if (hit != null) {
                hits.add(hit);
                i += used;
            } else {
                i++;
            }
        }
        // Hits are still in text order here, which report's byte counting needs.
        for (Hit hit : adjacent(text, hits)) {
            report(text, hit);
        }
    }

    /**
     * Exact, case-sensitive match against the ignore list. Without a list, nothing is ignored.
     */
    private boolean ignored(String name) {
        return options.ignoreList != null && options.ignoreList.contains(name);
    }

    /** Each word of the span must be a possible part of a name; acronyms only when asked. */
    private boolean isNameCandidate(String text, int first, int count, List<int[]> words) {
        // A single word needs 3 or more characters, each word of a longer span 2 or more, and
        // every word needs a letter.
        for (int k = first; k < first + count; k++) {
            int[] w = words.get(k);
            String word = text.substring(w[0], w[1]);
            if (word.length() < (count == 1 ? 3 : 2) || !word.chars().anyMatch(Character::isLetter)) {
                return false;
            }
            // && binds tighter than ||: acronyms are rejected only when acronyms are disabled, and
            // connecting words only in spans of two or more words.
            if (!options.enableAcronyms && acronym.matcher(word).matches()
                    || count > 1 && notInNames.contains(word.toLowerCase(Locale.ROOT))) {
                return false;
            }
            // The first word has no gap before it, so it gets a single space that always passes.
            String gap = k > first ? text.substring(words.get(k - 1)[1], w[0]) : " ";
            // The gap must be all spaces with at most one line break. "ethanol, water" fails
            // because words stripped the comma but it remains in the gap.
            if (!isBlank(gap) || gap.chars().filter(c -> c == '\n').count() > 1) {
                return false; // names do not span punctuation or paragraphs
            }
        }
        return true;
    }

    /** The rest of a line after an identifier ("Example 12: ...") tried as one name. */
    private Hit restOfLineName(String text, int[] w) {
        // When the word starts the text, lastIndexOf with -1 returns -1, so the line starts at 0.
        int lineStart = text.lastIndexOf('\n', w[0] - 1) + 1;
        // The text before the word must be at most 100 characters and hold an identifier that
        // IdentifierFinder recognizes.
        if (w[0] - lineStart > maxIdentifierLength
                || IdentifierFinder.getFromContext(text.substring(lineStart, w[0])) == null) {
            return null;
        }
        int lineEnd = text.indexOf('\n', w[0]);
        if (lineEnd == -1) {
            lineEnd = text.length();
        }
        String line = text.substring(lineStart, lineEnd);
        String name = IdentifierFinder.getName(line);
        if (name == null || name.indexOf(' ') == -1) {
            return null; // single words are tried on their own
        }
        // The last occurrence of the name in the line must start exactly at this word. Otherwise
        // another word is the right place to report it.
        int start = line.lastIndexOf(name);
        if (lineStart + start != w[0]) {
            return null;
        }
        // Trailing punctuation is trimmed, so "2-chloro phenol." becomes "2-chloro phenol" and the
        // hit ends after "phenol".
        while (name.length() > 0 && ".,;:".indexOf(name.charAt(name.length() - 1)) >= 0) {
            name = name.substring(0, name.length() - 1);
        }
        return ignored(name) ? null : name(w[0], w[0] + name.length(), name);
    }

    /**
     * A word that fails to import, by IOException or RuntimeException, is only logged at FINEST
     * and gives no hit.
     */
    private Hit structure(int[] w, String word, String format, String type) {
        try {
            Molecule m = MolImporter.importMol(word, format);
            return new Hit(w[0], w[1], m, type);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.FINEST, "Not a structure: " + word, e);
            return null;
        }
    }

    /**
     * The type set by the name importer is kept, for example for a name that is not systematic.
     * Otherwise the type is systematic.
     */
    private Hit name(int start, int end, String name) {
        Molecule m = NameImport.importName(name, options.n2sOptions);
        if (m == null) {
            return null;
        }
        String type = m.getProperty(DocumentToStructure.TYPE);
        return new Hit(start, end, m, type != null ? type : DocumentToStructure.TYPE_SYSTEMATIC);
    }

    /** Merges or drops the hits that follow each other with only white space between, as asked. */
    private List<Hit> adjacent(String text, List<Hit> hits) {
        // With neither option, the hits are returned as found.
        if (!options.mergeAdjacent && !options.ignoreAdjacent) {
            return hits;
        }
        List<Hit> res = new ArrayList<>();
        for (int i = 0; i < hits.size(); ) {
            int j = i + 1;
            // Groups a run of hits where each gap to the next one is only white space.
            while (j < hits.size() && isBlank(text.substring(hits.get(j - 1).end, hits.get(j).start))) {
                j++;
            }
            // A lone hit is always kept. A group is merged when mergeAdjacent is set, which wins
            // over ignoreAdjacent; with only ignoreAdjacent the whole group is dropped.
            if (j - i == 1) {
                res.add(hits.get(i));
            } else if (options.mergeAdjacent) {
                // Copies are fused, so the molecules of the hits are left unchanged. The merged
                // hit spans from the first start to the last end and takes the first type. Hits
                // "A" at 0–5 and "B" at 6–10, with a space between, become one hit at 0–10.
                Molecule merged = hits.get(i).mol.cloneMolecule();
                for (int k = i + 1; k < j; k++) {
                    merged.fuse(hits.get(k).mol.cloneMolecule());
                }
                res.add(new Hit(hits.get(i).start, hits.get(j - 1).end, merged, hits.get(i).type));
            }
            i = j;
        }
        return res;
    }

    /**
     * Sets the source text, type, 1-based source range, context, identifier and byte position,
     * then hands the molecule to emit.
     */
    private void report(String text, Hit hit) {
        String source = text.substring(hit.start, hit.end);
        Molecule m = hit.mol;
        m.setName(source);
        m.setProperty(DocumentToStructure.SOURCE_TEXT, source);
        m.setProperty(DocumentToStructure.TYPE, hit.type);
        // Source text at offsets 40 to 47 in block indexes 0 to 8 gives CHARACTER 41 (offsets[0] +
        // 1) and END_CHARACTER 49 (ends[7] + 1).
        m.setPropertyObject(DocumentToStructure.CHARACTER, offsets[hit.start] + 1);
        m.setPropertyObject(DocumentToStructure.END_CHARACTER, ends[hit.end - 1] + 1);
        // The context is cut from the block only, up to contextRadius characters on each side.
        // With radius 10 and a hit at 5–12, from is 0 and CONTEXT_INDEX is 12, the end of the hit
        // within the context.
        if (options.contextRadius > 0) {
            int from = Math.max(0, hit.start - options.contextRadius);
            m.setProperty(DocumentToStructure.CONTEXT,
                    text.substring(from, Math.min(text.length(), hit.end + options.contextRadius)));
            if (options.contextIndex) {
                m.setPropertyObject(DocumentToStructure.CONTEXT_INDEX, hit.end - from);
            }
        }
        // The identifier is searched from the line start, but no more than 100 characters before
        // the hit.
        int lineStart = Math.max(text.lastIndexOf('\n', hit.start - 1) + 1, hit.start - maxIdentifierLength);
        String identifier = IdentifierFinder.getFromContext(text.substring(lineStart, hit.start));
        if (identifier != null) {
            m.setProperty(DocumentToStructure.IDENTIFIER, identifier);
        }
        if (options.saveBytePosition) {
            // Adds the bytes from the last counted index up to the hit start. BYTE is then the
            // byte offset of the hit in the parsed text, which holds only because hits arrive in
            // ascending order.
            bytesBefore += text.substring(bytesIndex, hit.start).getBytes(charset()).length;
            bytesIndex = hit.start;
            m.setPropertyObject(DocumentToStructure.BYTE, bytesBefore);
        }
        emit(m);
    }

    /** The words of the text as [start, end) ranges, without the punctuation around them. */
    private static List<int[]> words(String text) {
        List<int[]> res = new ArrayList<>();
        int n = text.length();
        for (int i = 0; i < n; ) {
            while (i < n && isSpace(text.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && !isSpace(text.charAt(i))) {
                i++;
            }
            int end = i;
            // Trims repeatedly until nothing changes. "(ethanol)," loses the ',' first, then the
            // enclosing pair of parentheses, leaving "ethanol". A trailing ')' is dropped only
            // when it is unmatched, so "2-(chloro)ethyl" keeps its parentheses.
            boolean changed = true;
            while (changed && end > start) {
                changed = false;
                char first = text.charAt(start);
                char last = text.charAt(end - 1);
                if (".,;:!?\"'".indexOf(last) >= 0) {
                    end--;
                    changed = true;
                } else if ("\"'".indexOf(first) >= 0) {
                    start++;
                    changed = true;
                } else if ((last == ')' || last == ']') && balance(text, start, end) < 0) {
                    end--;
                    changed = true;
                } else if ((first == '(' || first == '[') && balance(text, start, end) > 0) {
                    start++;
                    changed = true;
                } else if (first == '(' && last == ')' && balance(text, start + 1, end - 1) == 0) {
                    start++; // "(word)"
                    end--;
                    changed = true;
                }
            }
            // A run made only of trimmed punctuation leaves no word.
            if (end > start) {
                res.add(new int[] {start, end});
            }
        }
        return res;
    }

    /** U+00A0 and the other no-break spaces count as spaces. */
    private static boolean isSpace(int c) {
        // Character.isWhitespace excludes the no-break spaces, and isSpaceChar adds them.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private static boolean isBlank(String text) {
        return text.chars().allMatch(TikaParser::isSpace);
    }

    /**
     * Opening minus closing brackets, counting ( and [ together and ) and ] together without
     * pairing them. "(a]" gives 0.
     */
    private static int balance(String text, int start, int end) {
        int res = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[') {
                res++;
            } else if (c == ')' || c == ']') {
                res--;
            }
        }
        return res;
    }

    // ---------------- SAX events

    private static final List<String> skipped = Arrays.asList("script", "style", "head");
    /** elements inside words: other elements separate words */
    private static final List<String> inline = Arrays.asList("sub", "sup", "span", "b", "i", "u", "em", "strong",
            "font", "small", "big", "s", "strike", "tt", "code");

    /**
     * Turns SAX events into blocks, pages, sections, images and patent attachments. It runs in
     * plain mode, using counted text offsets, or in source mode when the parser provides an
     * ExtendedLocator2.
     */
    private class Handler extends DefaultHandler {
        /** the source offsets of TrivialXMLParser, in annotation */
        private ExtendedLocator.ExtendedLocator2 locator;
        /** characters of the parsed text so far */
        private int textOffset = 0;
        /**
         * Nesting depth of script, style and head elements. Text is ignored while it is above 0.
         */
        private int skipping = 0;
        /**
         * Nesting depth of the element named by options.getInsideTag(). When that option is set,
         * only text inside it is searched.
         */
        private int insideTag = 0;
        /**
         * Whether the last event was text in source mode, which endDocument needs to fix its
         * offsets.
         */
        private boolean lastWasText = false;
        /** where the block holds the last text */
        private int lastTextStart;
        /**
         * Metadata key of the patent element whose text is being collected, or null.
         */
        private String metadataKey;
        private final StringBuilder metadataText = new StringBuilder();

        @Override public void setDocumentLocator(Locator locator) {
            // Only the extended locator switches to source mode. Any other locator is ignored and
            // plain offsets are used.
            if (locator instanceof ExtendedLocator.ExtendedLocator2) {
                this.locator = (ExtendedLocator.ExtendedLocator2) locator;
            }
        }

        private String name(String localName, String qName) {
            // The local name is preferred, and the name is lowercased so tag comparisons ignore
            // case.
            return (localName == null || localName.isEmpty() ? qName : localName).toLowerCase(Locale.ROOT);
        }

        @Override public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            // The boundary comes before the page is updated, so text of the previous page is
            // flushed with that page's number.
            lastWasText = false;
            String tag = name(localName, qName);
            if (isInsideTag(tag)) {
                insideTag++;
            }
            if (skipped.contains(tag)) {
                skipping++;
            }
            boundary(tag);
            if (tag.equals("div") && "page".equals(atts.getValue("class"))) {
                page++;
            } else if (atts.getValue("data-page-no") != null) {
                // The attribute is read as hexadecimal, so "1a" gives page 26.
                page = Integer.parseInt(atts.getValue("data-page-no"), 16);
            } else if (tag.equals("img")) {
                image(atts);
            } else if (locator != null) {
                // Patent elements are looked for only in source mode, and only on elements that
                // are not page markers or images.
                patentElement(tag, atts);
            }
            String key = patentMetadataKey(tag);
            if (key != null) {
                metadataKey = key;
                metadataText.setLength(0);
            }
        }

        @Override public void endElement(String uri, String localName, String qName) throws SAXException {
            lastWasText = false;
            String tag = name(localName, qName);
            boundary(tag);
            // The counters fall only when above 0, so an unmatched end tag cannot make them
            // negative.
            if (skipped.contains(tag) && skipping > 0) {
                skipping--;
            }
            if (isInsideTag(tag) && insideTag > 0) {
                insideTag--;
            }
            // The section is flushed while still set, so its last hits are tagged with it before
            // it is cleared.
            if (tag.equals(section)) {
                flushBlock();
                section = null;
            }
            if (metadataKey != null && metadataKey.equals(patentMetadataKey(tag))) {
                // Collected text is trimmed and its white space collapsed. The title replaces any
                // old value, while other keys are joined, so two inventors elements "A" and "B"
                // give "A; B".
                String value = metadataText.toString().trim().replaceAll("\\s+", " ");
                String old = metadata.get(metadataKey);
                metadata.set(metadataKey, old == null || metadataKey.equals(TikaCoreProperties.TITLE.getName())
                        ? value : old + "; " + value);
                metadataKey = null;
            }
        }

        private boolean isInsideTag(String tag) {
            // The configured tag is compared ignoring case. Without one, no element counts.
            return options.getInsideTag() != null && tag.equalsIgnoreCase(options.getInsideTag());
        }

        /**
         * An element boundary ends the block at a sentence breaking tag; in markup read from its
         * source, it ends the word before it, unless the element is inline, with a space that is
         * not in the source.
         */
        private void boundary(String tag) {
            if (breaks(tag)) {
                flushBlock();
            } else if (locator != null && !inline.contains(tag)
                    && block.length() > 0 && !isSpace(block.charAt(block.length() - 1))) {
                // Block-level tags inside running text would otherwise glue the words on each side
                // of them. The added space takes the element's start offset, with that offset plus
                // 1 as its end.
                append(new char[] {' '}, 0, 1, locator.getCharacterOffsetStart());
            }
        }

        private boolean breaks(String tag) {
            // Paragraph tags break sentences unless noParaBreak is set. d2s:ocr, br and body
            // always end the block.
            return HTMLUtil.breaksSentences(tag, !options.noParaBreak) || tag.equals("d2s:ocr")
                    || tag.equals("br") || tag.equals("body");
        }

        @Override public void characters(char[] ch, int start, int length) throws SAXException {
            if (metadataKey != null) {
                // A space after each chunk keeps separate text runs of one metadata element apart.
                metadataText.append(ch, start, length).append(' ');
            }
            int offset;
            if (locator != null) {
                // the text before the character (a '<') that made the parser report it
                offset = locator.getCharacterOffsetEnd() - 1 - length;
                lastWasText = true;
                // Remembers where this text starts in the block, in case endDocument must shift
                // it.
                lastTextStart = block.length();
            } else {
                // In plain mode, offsets count every character reported, including skipped and
                // excluded text, so the positions follow the parsed text.
                offset = textOffset;
                textOffset += length;
            }
            // Text is kept only outside script, style and head, and when an inside tag is
            // configured, only within it.
            if (skipping == 0 && (options.getInsideTag() == null || insideTag > 0)) {
                if (locator != null) {
                    appendSource(ch, start, length, offset);
                } else {
                    append(ch, start, length, offset);
                }
            }
        }

        @Override public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            // Treated as text so offsets stay aligned and words stay separated.
            characters(ch, start, length);
        }

        @Override public void endDocument() throws SAXException {
            // The offset rule in characters assumes a following '<'. At the end of input nothing
            // followed, so this last text sits one position too early and each of its offsets and
            // ends is moved by one.
            if (lastWasText) {
                // the text at the end of the input was not followed by any character
                for (int i = lastTextStart; i < block.length(); i++) {
                    offsets[i]++;
                    ends[i]++;
                }
            }
            flushBlock();
            // Sends the metadata molecule if no hit has done so yet.
            sendMetadataMol();
        }

        private void image(Attributes atts) throws SAXException {
            // Flushing first keeps the text hits before the image in order and stops the block
            // from spanning the image.
            flushBlock();
            if (locator != null) {
                imgStart = locator.getCharacterOffsetStart();
                imgEnd = locator.getCharacterOffsetEnd();
                imgClass = atts.getValue("class");
            }
            try {
                // In source mode for pdf2htmlEX output, OSR results prepared in advance are used
                // instead of running OSR. All results for the current page go to the first img on
                // that page, and they are removed from the shared list so they are never reported
                // twice.
                if (options.preprocessedOSRResults != null && locator != null && options.pdf2htmlEx) {
                    List<Molecule> onPage = new ArrayList<>();
                    for (Molecule m : options.preprocessedOSRResults) {
                        if (String.valueOf(page).equals(m.getProperty(OSR.PAGE_NUMBER))) {
                            onPage.add(m);
                        }
                    }
                    options.preprocessedOSRResults.removeAll(onPage);
                    processMolsFromOSR(onPage);
                } else if (OSR.isOSREnabled(options)) {
                    // The src is resolved against imageDirectory. A missing file is skipped
                    // silently.
                    File image = HTMLUtil.readImageFromImgSrc(atts.getValue("src"), imageDirectory);
                    if (image != null && image.isFile()) {
                        processMolsFromOSR(OSR.process(image, options, options.osrResolution));
                    }
                }
            } catch (IOException e) {
                // A failed image is logged and parsing goes on with the rest of the document.
                logger.log(Level.WARNING, "Failure to recognize an image in " + getDocumentName(), e);
            } catch (InterruptedException e) {
                throw new D2SImporter.StopD2SException(e);
            } finally {
                // Reset so OSR hits outside this tag, such as embedded images, get no tag range.
                // imgEnd is left but unused while imgStart is -1.
                imgStart = -1;
                imgClass = null;
            }
        }

        /** Patent XML: the patent ID, the sections and the chemistry attachments. */
        private void patentElement(String tag, Attributes atts) {
            // The file attribute of the root patent element becomes the patent ID and names the
            // attachments that cdxLoader loads.
            if (tag.startsWith("us-patent-") && atts.getValue("file") != null) {
                String id = atts.getValue("file");
                metadata.set(DocumentToStructure.DOC_PATENT_ID, id);
                cdxLoader = new PatentCDXLoader(id, getDocumentName());
            } else if (tag.equals("abstract") || tag.equals("description") || tag.equals("claims")) {
                // Flushing first keeps text before the section from being tagged with it.
                flushBlock();
                section = tag;
            } else if (tag.equals("chemistry") && cdxLoader != null && atts.getValue("num") != null) {
                flushBlock();
                try {
                    Molecule m = cdxLoader.loadCDX(atts.getValue("num"));
                    if (m != null) {
                        // Rebuilds the tag's source text from its attributes. This relies on the
                        // attributes being LazyAttributes, as the source-mode parser produces.
                        String source = "<" + ((LazyAttributes) atts).getSourceString();
                        int start = locator.getCharacterOffsetStart();
                        // If the tag's source range is more than one character longer than the
                        // rebuilt text, two characters remain, so the tag is self-closed with
                        // "/>". Otherwise it ends with ">".
                        source += locator.getCharacterOffsetEnd() - start > source.length() + 1 ? "/>" : ">";
                        m.setName(source);
                        m.setProperty(DocumentToStructure.SOURCE_TEXT, source);
                        m.setProperty(DocumentToStructure.TYPE, DocumentToStructure.TYPE_CDX);
                        // The reported range is the chemistry tag itself, 1-based, with the end
                        // one past its last character.
                        m.setPropertyObject(DocumentToStructure.CHARACTER, start + 1);
                        m.setPropertyObject(DocumentToStructure.END_CHARACTER, locator.getCharacterOffsetEnd() + 1);
                        emit(m);
                    }
                } catch (IOException e) {
                    // A failed attachment is logged and parsing continues.
                    logger.log(Level.WARNING, "Could not load the CDX of chemistry " + atts.getValue("num"), e);
                }
            }
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(TikaParser.class);
}
