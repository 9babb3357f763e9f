package beldetia.naming.document.annotate;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptionsParser;
import beldetia.naming.document.D2SPDF2XHTML;
import beldetia.naming.document.html.HtmlParser;
import beldetia.naming.document.osr.OSR;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * Annotates and/or extracts structures from HTML/XML/TXT/Office/PDF documents.
 */
@PublicAPI
public class DocumentAnnotator implements MoleculeImporterIface, AutoCloseable {

    // ---------------- public interface: constructors

    /** Constructs an instance to annotate/convert the given document. */
    public DocumentAnnotator(File sourceDocument) throws FileNotFoundException {
        // The file must exist up front, but its type is taken from the file name alone, not its
        // content.
        if (!sourceDocument.exists()) {
            throw new FileNotFoundException(sourceDocument.getPath());
        }
        sourceFile = sourceDocument;
        documentType = getDocumentType(sourceDocument);
        // Base directory for resolving relative references in HTML and XML sources; stream sources
        // leave it null.
        documentDirectory = sourceDocument.getParentFile();
    }

    /** Constructs an instance to annotate/convert the given document. The document type is determined by its content. */
    public DocumentAnnotator(InputStream sourceDocument) throws IOException {
        this(IOUtils.ensureMarkable(sourceDocument), true); // the same markable stream is used for type detection and reading
    }

    /** Delegation with dummy parameter to enable use of temp variable. */
    private DocumentAnnotator(InputStream markableSourceDocument, boolean dummy) throws IOException {
        // The boolean only separates this signature from the public one-argument constructor, so
        // the markable wrapper is built once and used both for detection and for reading.
        this(markableSourceDocument, getDocumentType(markableSourceDocument));
        assert markableSourceDocument.markSupported();
    }

    /** Constructs an instance to annotate/convert the given document. */
    public DocumentAnnotator(InputStream sourceDocument, DocumentType documentType) {
        // sourceFile stays null for stream sources, so PDF input is later copied to a temp file.
        this.sourceStream = IOUtils.ensureMarkable(sourceDocument);
        this.documentType = documentType;
    }

    /** Constructs an instance to convert the given document with the given type. */
    private DocumentAnnotator(Reader sourceDocument, DocumentType documentType) {
        // Reader sources skip type detection; fromPlainText passes TXT.
        sourceReader = sourceDocument;
        this.documentType = documentType;
    }

    /** Constructs an instance to convert the given plain text document. The document type is {@link DocumentType#TXT}. */
    public static DocumentAnnotator fromPlainText(Reader source) {
        return new DocumentAnnotator(source, DocumentType.TXT);
    }

    // ---------------- public interface: options and configuration settings --------------

    /** Sets annotation/conversion options to be used. */
    public void setOptions(DocumentAnnotatorOptions options) {
        this.options = options;
    }

    /**
     * setOptions replaces this object as a whole; its listener is read again on every progress
     * report.
     */
    private DocumentAnnotatorOptions options = DocumentAnnotatorOptions.defaultOptions;

    private File documentDirectory;

    /** @return False if no annotation is supported for the input document type. */
    public boolean isAnnotationSupported() {
        return documentType != DocumentType.Unsupported;
    }

    /**
     * Sets the output for the created annotated document.  If not called then everything will be extracted into a MolSink
     * instead of being produced as an annotated document.
     * @return True iff annotation is supported for the input document type.
     * @throws IOException for I/O errors, e.g if the output file cannot be created.
     */
    public boolean setAnnotatedOutput(File destination) throws IOException {
        // Returns false without opening anything when the type is Unsupported, so read() then only
        // extracts.
        if (!isAnnotationSupported())
            return false;
        if (destination.equals(sourceFile)) {
            throw new IOException("Output file cannot be the same as input file: " + this.sourceFile);
        }
        File dir = destination.getParentFile();
        // Missing parent directories are created; failing that is an unchecked error, unlike
        // failing to open the file.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("Could not create parent directory " + dir);
        }

        // The file is created or truncated here, not when processing starts.
        this.destination = new BufferedOutputStream(new FileOutputStream(destination));
        return true;
    }

    /**
     * Sets the output for the created annotated document.
     * If not called then everything will be extracted
     * into a MolSink instead of being produced as an annotated document.
     * @return True iff annotation is supported for the input document type.
     */
    public boolean setAnnotatedOutput(OutputStream destination) {
        if (!isAnnotationSupported())
            return false;

        // This stream is closed by close() together with the sources.
        this.destination = destination;
        return true;
    }

    /**
     * Sets the output for the created annotated document.  The actual file created will not be a specific file but will
     * appear in the given directory.  Its existing name is preserved as much as possible but will get the file extension
     * replaced to HTML.
     * @return Concrete name of the file created.
     * @throws IOException for I/O errors, e.g if a temporary file doesn't have permission to be created.
     */
    public File setAnnotatedOutputDirectory(File annotateDirectory) throws IOException {
        return setAnnotatedOutputDirectory(annotateDirectory, false);
    }

    /**
     * @see #setAnnotatedOutputDirectory(File).
     * @param keepOriginalExtension
     *          if true, the original extension of the document file name is kept and an '.html' extension is
     *          appended after it.
     *          If false, the document file name is deprived of its extension (if any) and an '.html' extension is
     *          appended.
     */
    public File setAnnotatedOutputDirectory(File annotateDirectory, boolean keepOriginalExtension)
            throws IOException {
        // Returns null rather than a file for unsupported types, and then creates no directory.
        if (!isAnnotationSupported()) {
            return null;
        }
        // The annotated HTML and its resource files share this directory.
        setResourceDirectory(annotateDirectory);
        File destination;
        if (sourceFile != null) {
            destination =
                replaceExtension(new File(annotateDirectory, sourceFile.getName()), "html", keepOriginalExtension);
        } else {
            // Stream and reader sources have no name, so a unique temp name in the target
            // directory is used.
            destination = File.createTempFile("annotated-document-", ".html", annotateDirectory);
        }
        setAnnotatedOutput(destination);
        return destination;
    }

    /** Sets the directory that should contain the resource files necessary for the annotated HTML file to open properly. */
    public void setResourceDirectory(File resourceDirectory) throws IOException {
        // mkdirs also returns false when the directory already exists, hence the exists check
        // second.
        if (!resourceDirectory.mkdirs() && !resourceDirectory.exists()) {
            throw new IOException("Cannot create directory: " + resourceDirectory);
        }
        this.resourceDirectory = resourceDirectory;
    }

    private File resourceDirectory = null;

    /** @param options
     *         will be parsed into a D2SOptions used for structure extraction.
     */
    public void setD2SOptions(String options) {
        // An unknown option becomes an unchecked exception, so this setter declares none.
        try {
            this.d2sOptions = D2SOptionsParser.parseOptions(options);
        } catch (D2SOptionsParser.UnknownOptionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes already parsed options; the reference is stored as given.
     */
    void setD2SOptions(D2SOptions d2sOptions) {
        this.d2sOptions = d2sOptions;
    }

    /**
     * Sets whether to set popup documents on annotated structure hits containing images of
     * the identified chemical entity/structure, and the information used to identify the hit.
     * True by default.
     */
    public void usePopups(boolean addPopups) {
        this.addPopups = addPopups;
    }

    private boolean addPopups = true;


    /** Optional Molconvert executable to be used. */
    public void setMolconvert(File molconvert) {
        this.molconvert = molconvert;
    }

    /** If specified then this converter is invoked converting from XML to HTML. */
    public void setCustomHtmlToXmlConverter(XmlToHtmlConverter customConverter) {
        this.customXmlConverter = customConverter;
    }

    private XmlToHtmlConverter customXmlConverter;

    // ---------------- public interface: extraction --------------

    /**
     * How many structures have been read so far; reported in progress messages.
     */
    private int structuresFound = 0;

    /**
     * Extracts the next structure from the document.
     * When used on an annotated document it returns the next annotated MoleculeHit.
     * This method is used internally if {@link #setAnnotatedOutput(File)} has not been called.
     * Or you can use a loop in outside code to enumerate annotations of the document.
     * Calling {@link #process()} will perform all extractions automatically.
     * <p/>
     * Once this method returns <tt>null</tt> then you cannot call it anymore.
     *
     * @see #process()
     */
    public Molecule read() throws IOException {
        // The importer is created on the first call, which also runs the license check and all
        // preprocessing.
        Molecule res = getImporter().read();
        if (res==null) {
            // End of input closes importer, output and sources.
            close();
        } else {
            structuresFound++;
        }
        // Only TextAnnotate importers report progress, and a negative value is not reported.
        if (importer instanceof TextAnnotate) {
            TextAnnotate imp = (TextAnnotate)importer;
            double progress = imp.getProgress();
            if (progress >= 0) {
                progress(Phase.D2S, progress, structuresFound + " structure" + TextUtils.plural(structuresFound) + " found");
            }
        }
        return res;
    }

    /**
     * It will close any opened streams if the instance was created by a stream or reader to a source document.
     * Is a no-op if {@link #read()} was called enough times until it returned <tt>null</tt>.<br/>
     * The API user should always call this method when he does not intent to read all the molecule hits.
     */
    public void close() throws IOException {
        // For file sources the stream closed here is the one opened lazily by getSourceStream.
        IOUtils.closeAll(
            IOUtils.asCloseable(importer),
            destination,
            sourceReader,
            sourceStream
        );
    }

    /**
     * Performs the whole extraction/annotation process.  Short for
     * <code>while (read() != null) { }</code>
     */
    public void process() throws IOException {
        while (read() != null) {
            // no-op
        }
    }

    // ---------------- implementation details --------------

    private MoleculeImporterIface getImporter() throws IOException {
        if (importer == null) {
            importer = createImporter();
        }
        return importer;
    }

    private MoleculeImporterIface importer = null;

    private MoleculeImporterIface createImporter() throws IOException {
        // The license is checked before any conversion work or output.
        LicenseHandler.getInstance().checkLicense("Document Annotator");

        // Annotation needs a supported type and an output set beforehand; otherwise only
        // structures are extracted via D2SImporter.
        if (documentType != DocumentType.Unsupported && destination != null) {
            switch (this.documentType) {
                case HTML:
                    return processHTML(getSourceStream(), documentDirectory);
                case XML:
                    return processXML(getSourceStream());
                case PDF:
                    return processPDF();
                case TXT:
                    return processTXT();
                case Office:
                    return processOffice();
                default:
                    throw new RuntimeException("Unknown document type: " + this.documentType);
            }
        }
        else { // no annotation, just extraction requested
            return createMoleculeImporter();
        }
    }

    /**
     * Called if no annotated document is requested as only structures are to be extracted.
     */
    private D2SImporter createMoleculeImporter() throws IOException {
        // File sources get a fresh stream here, so getSourceStream is not used on this path; the
        // file name goes along.
        if (sourceFile != null) {
            InputStream in = new FileInputStream(sourceFile);
            return new D2SImporter(in, d2sOptions, sourceFile.getName());
        } else if (sourceReader != null) { // plain text, see fromPlainText
            // The clone keeps the text/plain default out of the shared options.
            D2SOptions options = d2sOptions.clone();
            if (options.contentType == null) {
                options.contentType = "text/plain";
            }
            // The whole text is read into memory and re-encoded as UTF-8, matching the charset
            // passed to the importer.
            byte[] text = IOUtils.readString(sourceReader).getBytes(StandardCharsets.UTF_8);
            return new D2SImporter(new ByteArrayInputStream(text), options, StandardCharsets.UTF_8);
        } else {
            return new D2SImporter(getSourceStream(), d2sOptions);
        }
    }

    private InputStream sourceStream;
    private Reader sourceReader;
    private File sourceFile;
    private final DocumentType documentType;
    private D2SOptions d2sOptions = new D2SOptions();

    /** Optional Molconvert executable to be used. */
    private File molconvert;

    private OutputStream destination;

    /**
     * Copied into HTMLAnnotate when it is created, so it must be set before the first read().
     */
    boolean doNotReturnFailedAnnotation = false;

    /**
     * File sources are opened lazily and buffered, which gives the mark support that charset
     * detection relies on.
     */
    private InputStream getSourceStream() throws IOException {
        if (sourceStream == null && sourceFile != null) {
            sourceStream = new BufferedInputStream(IOUtils.fileInputStream(sourceFile));
        }
        assert sourceStream.markSupported();
        return sourceStream;
    }

    // ---------------- document type detection --------------

    @PublicAPI
    public enum DocumentType {
        /**
         * Unsupported also covers PDF and Office when their converters are unavailable.
         */
        HTML,
        Office,
        PDF,
        TXT,
        XML,
        Unsupported
    }

    private static DocumentType getDocumentType(File document) {
        String lowercaseFilename = document.getName().toLowerCase();
        // A trailing ".xz" is ignored for detection: "paper.html.xz" counts as HTML.
        if (lowercaseFilename.endsWith(".xz"))
            lowercaseFilename = lowercaseFilename.substring(0, lowercaseFilename.length() - 3);

        if (lowercaseFilename.endsWith(".html") || lowercaseFilename.endsWith(".htm"))
            return DocumentType.HTML;
        else if (lowercaseFilename.endsWith(".xml"))
            return DocumentType.XML;
        else if (lowercaseFilename.endsWith(".pdf"))
            return pdfIfSupported();
        else if (lowercaseFilename.endsWith(".txt"))
            return DocumentType.TXT;
        else if (lowercaseFilename.endsWith(".doc") || lowercaseFilename.endsWith(".docx"))
            return officeIfSupported();
        else
            return DocumentType.Unsupported;
    }

    /**
     * Only the PDF magic bytes or an "<?xml" or "<html" tag within the first 1024 bytes count;
     * plain text and Office content read from a stream come out Unsupported.
     */
    static DocumentType getDocumentType(InputStream stream) throws IOException {
        int len = 1024;
        // Needs mark support; the reset in finally puts the stream back at its start for the real
        // reader.
        stream.mark(len);
        try {
            byte[] header = new byte[len];
            int read = stream.read(header);
            // More than four bytes must be read, so a stream holding only "%PDF" falls through to
            // the tag search.
            if (read > PDF_HEADER.length && startsWith(header, PDF_HEADER)) {
                return pdfIfSupported();
            } else {  // search for '<?xml' and '<html'
                // ISO-8859-1 maps every byte to one char, so any binary header decodes without
                // error; bytes past the read count stay zero.
                String headerString = new String(header, StandardCharsets.ISO_8859_1);
                boolean isXML = false;
                Matcher matcher = sgmlHeaderPattern.matcher(headerString);
                // An "<html" tag wins over "<?xml" wherever it occurs, so XHTML with an XML
                // declaration is HTML.
                while(matcher.find()) {
                    String match = matcher.group(1).toLowerCase();
                    if (match.equals("<?xml"))
                        isXML = true;
                    if (match.equals("<html"))
                        return DocumentType.HTML;
                }
                if (isXML)
                    return DocumentType.XML;
                else
                    return DocumentType.Unsupported;
            }
        } finally {
            stream.reset(); // to not affect further reads
        }
    }

    private static DocumentType pdfIfSupported() {
        if (Pdf2Html.isSupported)
            return DocumentType.PDF;
        else
            return DocumentType.Unsupported;
    }

    private static DocumentType officeIfSupported() {
        if (Office2Html.isSupported)
            return DocumentType.Office;
        else
            return DocumentType.Unsupported;
    }

    /**
     * Byte-wise prefix check; a shorter array never matches.
     */
    private static boolean startsWith(byte[] array, byte[] prefix) {
        if (array.length < prefix.length) {
            return false;
        } else {
            for (int i=0; i<prefix.length; i++) {
                if (array[i] != prefix[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final byte[] PDF_HEADER = new byte[] {'%', 'P', 'D', 'F'};

    private static final Pattern sgmlHeaderPattern = Pattern.compile("(<\\?xml|<html)", Pattern.CASE_INSENSITIVE);

    public static final String MOL_UID_PROPERTY = "UID";

    /** Preprocesses an HTML document and returns the reader that will iterate through the hits. */
    private TextAnnotate processHTML(InputStream source, File htmlBaseDirectory) throws IOException {
        // The same stream serves charset detection and the reader below, hence the mark support
        // requirement.
        assert source.markSupported();

        start(Phase.D2S);
        Charset charset = getHtmlEncoding(source);
        logger.finest("Detected charset of HTML document: " + charset.name());

        Reader r = new InputStreamReader(source,charset);
        return getHTMLAnnotate(r, charset, htmlBaseDirectory, destination);
    }

    static Charset getHtmlEncoding(InputStream html) throws IOException {
        // Charset.forName throws IllegalArgumentException both for null and for an unknown name,
        // so both fallbacks live in the catch.
        String charsetName = HtmlParser.getEncoding(html);
        try {
            return Charset.forName(charsetName);
        } catch (IllegalArgumentException e) {
            // No declaration falls back to UTF-8, an unknown one to ISO-8859-1, which decodes any
            // byte.
            if (charsetName==null) {
                logger.warning("No character encoding detected in HTML document, assuming UTF-8");
                return StandardCharsets.UTF_8;
            } else {
                logger.warning(String.format("Unsupported character encoding '%s' detected in HTML document, assuming ISO-8859-1",charsetName));
                return StandardCharsets.ISO_8859_1;
            }
        }
    }

    private HTMLAnnotate getHTMLAnnotate(Reader in, File htmlBaseDirectory, OutputStream out) throws IOException {
        // For sources already held as Strings; the annotated output is then written as UTF-8.
        return getHTMLAnnotate(in, StandardCharsets.UTF_8, htmlBaseDirectory, out);
    }

    private HTMLAnnotate getHTMLAnnotate(Reader in, Charset encoding, File htmlBaseDirectory, OutputStream out) throws IOException {
        start(Phase.D2S);
        // Work on a clone so the base directory and the PDF overrides stay out of this instance's
        // options.
        D2SOptions options = this.d2sOptions.clone();
        options.directory = htmlBaseDirectory;

        // For PDFs, OSR already ran on the whole file in processPDF, and these recognizers are
        // turned off for the HTML stage.
        if (this.documentType.equals(DocumentType.PDF)) {
            options.pdf2htmlEx = true;
            options.enableImago = D2SOptions.OnOffDefault.Off;
            options.enableOSRA = D2SOptions.OnOffDefault.Off;
            options.enableClide = D2SOptions.OnOffDefault.Off;
        }
        String originalFormat = this.documentType.name();
        // Output uses the same charset the input was decoded with.
        HTMLAnnotate res = new HTMLAnnotate(in, new OutputStreamWriter(out, encoding), this.options, options,
                                            encoding, this.addPopups, getResourceDirectory(), molconvert, originalFormat);
        res.doNotReturnFailedAnnotation = this.doNotReturnFailedAnnotation;
        return res;
    }

    private File getResourceDirectory() {
        return resourceDirectory;
    }

    private TextAnnotate processXML(InputStream source) throws IOException {
        start(Phase.Preprocessing);
        CharArrayWriter out = new CharArrayWriter();
        // The XML is converted entirely in memory; hits found during conversion are handed to the
        // annotator as preexisting hits.
        List<Molecule> hits = new Xml2Html().convert(source, out, customXmlConverter, documentDirectory, options);
        HTMLAnnotate annotator = getHTMLAnnotate(new StringReader(out.toString()), documentDirectory, destination);
        annotator.preexistingHits = hits.iterator();
        // Adds the uspto.css stylesheet from the resource directory to the output.
        annotator.includeResource("style", "stylesheet", "text/css", "uspto.css", getResourceDirectory());
        return annotator;
    }

    private TextAnnotate processTXT() throws IOException {
        start(Phase.Preprocessing);
        String contents;
        if (sourceReader != null) {
            contents = IOUtils.readString(sourceReader);
        } else {
            // Streams are decoded with the platform default charset; Reader sources are already
            // text.
            contents = new String(
                IOUtils.readAllBytes(getSourceStream()),
                Charset.defaultCharset()); // plain text files are read in the platform's default charset
        }
        // The meta tag declares UTF-8 because the two-argument getHTMLAnnotate always writes
        // UTF-8. "&" is escaped before "<" so the "&" of "&lt;" is not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c".
        contents = "<html>" +
                   "<head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/></head>" + // declares the encoding the document is written in
                   "<body><pre>\n" +
                   contents.replace("&", "&amp;").replace("<", "&lt;") +
                   "\n</pre></body></html>";
        // No base directory, since plain text carries no relative references.
        return getHTMLAnnotate(new StringReader(contents), null, destination);
    }

    // #########################    PDF processing     #########################

    private boolean useOCR = true; // set to <code>false</code> if OCR is not to be run

    private TextAnnotate processPDF() throws IOException {
        if (sourceFile == null) { // given as a stream: pdf2htmlEX, OSR and PDFBox read the PDF from a file
            // The copy is sourceFile only during the recursive call; the finally block restores
            // null and deletes it once the importer exists.
            File pdf = File.createTempFile("BeldeTia", ".pdf");
            try {
                Files.copy(getSourceStream(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
                sourceFile = pdf;
                return processPDF();
            } finally {
                sourceFile = null;
                pdf.delete();
            }
        }
        D2SPDF2XHTML.SkipOCR skipOCR;
        // An explicit OCR option overrides detection of OCR text already present in the PDF.
        if (options.useOpticalCharacterRecognition != null) {
            skipOCR = options.useOpticalCharacterRecognition ?
                      D2SPDF2XHTML.SkipOCR.No :
                      D2SPDF2XHTML.SkipOCR.Yes;
        } else {
            skipOCR = shouldSkipOCR(sourceFile);
        }
        // Set before the first progress report, because the PDF phase lengths depend on it;
        // disabled text extraction also disables OCR.
        useOCR = skipOCR != D2SPDF2XHTML.SkipOCR.Yes && d2sOptions.enableText;

        File tempHTML;
        start(Phase.Preprocessing);

        Pdf2Html pdf2html = new Pdf2Html() {
            @Override
            void progress(int currentPage, int totalPages) {
                if (currentPage <= 0) {
                    return; // avoid messages like "page 0/2"
                }
                // Page 3 of 12 gives 0.25 within Preprocessing.
                double progress = currentPage;
                progress /= totalPages;
                DocumentAnnotator.this.progress(Phase.Preprocessing, progress, "page " + currentPage + "/" + totalPages);
            }
        };
        // Text visibility is corrected unless skipOCR is No.
        boolean correctTextVisibility = skipOCR != D2SPDF2XHTML.SkipOCR.No;
        tempHTML = pdf2html.convert(sourceFile, getResourceDirectory(), options, correctTextVisibility);

        start(Phase.OSR);

        D2SOptions d2sOptions = this.d2sOptions.clone(); // the timeouts below are scaled on a copy only
        d2sOptions.documentAnnotator = true;
        try {  // scale timeouts by the number of pages
            // Timeouts grow linearly with page count: a timeout of 30 becomes 300 for a 10-page
            // PDF.
            int numPages = getPDFNumberOfPages(sourceFile);
            d2sOptions.osraTimeout *= numPages;
            d2sOptions.clideTimeout *= numPages;
            d2sOptions.imagoTimeout *= numPages;
            // Results go into the instance options, not the copy, so every later clone in
            // getHTMLAnnotate carries them.
            this.d2sOptions.preprocessedOSRResults = OSR.process(sourceFile, d2sOptions);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // restore interrupt status that got swallowed by checked exception
            throw new IOException(e);
        }

        try {
            if (useOCR) {
                // UntilPage20 passes 20 as the number of images to skip; otherwise none is
                // skipped.
                return runHTMLOcr(tempHTML, skipOCR == D2SPDF2XHTML.SkipOCR.UntilPage20 ? 20 : 0);
            } else {
                return processHTML(new BufferedInputStream(new FileInputStream(tempHTML)), tempHTML.getParentFile());
            }
        } finally {
            // The temp HTML is deleted once the importer is built.
            tempHTML.delete();
        }
    }

    /**
     * Loads the whole PDF only to count pages; load failures propagate as IOException.
     */
    private static int getPDFNumberOfPages(File pdfFile) throws IOException {
        try (PDDocument doc = PDDocument.load(pdfFile)) {
            return doc.getNumberOfPages();
        }
    }

    /**
     * Passes creator and producer from the PDF info, together with the document, to
     * D2SPDF2XHTML.skipOCR.
     */
    static D2SPDF2XHTML.SkipOCR shouldSkipOCR(File pdf) {
        try {
            try (PDDocument doc = PDDocument.load(pdf)) {
                PDDocumentInformation info = doc.getDocumentInformation();
                Metadata metadata = new Metadata();
                metadata.set(TikaCoreProperties.CREATOR, info.getCreator());
                metadata.set("producer", info.getProducer());

                D2SPDF2XHTML.SkipOCR res = D2SPDF2XHTML.skipOCR(metadata, doc);
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Pre-existing OCR detected: " + res);
                return res;
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "IO Exception while inspecting PDF file " + pdf, e);
            return D2SPDF2XHTML.SkipOCR.No; // fall back to default behaviour: do text OCR unless forbidden by d2s options
        }
    }

    // #########################       DOC(X) processing     #########################

    private TextAnnotate processOffice() throws IOException {
        start(Phase.Preprocessing);
        File html = Office2Html.convert(sourceFile);
        // The converted HTML is OCRed with no images skipped.
        return runHTMLOcr(html);
    }

    // #########################    HTML OCR preprocessing     #########################

    private TextAnnotate runHTMLOcr(File html) throws IOException {
        return runHTMLOcr(html, 0);
    }

    /**
     * The PDF flag tells HtmlOCR whether the HTML came from a PDF; imagesToSkip is passed through.
     */
    private TextAnnotate runHTMLOcr(File html, int imagesToSkip) throws IOException {
        start(Phase.OCR);
        // The OCRed HTML is held in memory and parsed with the original file's directory as base,
        // so relative image paths still resolve.
        ByteArrayOutputStream ocredHTML = new ByteArrayOutputStream();
        try (InputStream in = new BufferedInputStream(new FileInputStream(html))) {
            HtmlOCR ocr = new HtmlOCR(in, ocredHTML, html.getParentFile(), documentType.equals(DocumentType.PDF), imagesToSkip) {
                int numImages = 0; // number of images so far

                @Override
                protected void progress(double progress) {
                    // Each progress callback counts as one more image.
                    numImages++;
                    DocumentAnnotator.this.progress(Phase.OCR, progress, numImages + " image" + TextUtils.plural(numImages));
                }
            };
            ocr.convert();
        }
        return processHTML(new ByteArrayInputStream(ocredHTML.toByteArray()), html.getParentFile());
    }

    /**
     * Given some filename like "/dir/file.pdf", this method will return a new file like "/dir/file.html".
     * That is, the current extension will be erased and a new extension appended.<br/>
     */
    static File replaceExtension(File file, String extension) {
        return replaceExtension(file, extension, false);
    }

    /**
     * Given some filename like "/dir/file.pdf", this method will return a new file like "/dir/file.html".
     * That is, the current extension will be erased and a new extension appended.<br/>
     * @param keepOriginalExtension
     *          if true, the original extension is kept and the new extension is appended after it
     *          (e.g. "/dir/file.pdf.html").
     *          If false, the file name is deprived of its extension (if any) and the new extension is
     *          appended.
     */
    static File replaceExtension(File file, String extension, boolean keepOriginalExtension) {
        String path = file.getPath();
        // With keepOriginalExtension the dot search is skipped, so "/dir/file.pdf" becomes
        // "/dir/file.pdf.html".
        int lastDot = keepOriginalExtension ? -1 : path.lastIndexOf('.'); // keepOriginalExtension means to never search for a dot
        if (lastDot == -1) { // return "/dir/file.html" or "/dir/file.pdf.html"
            return new File(path + "." + extension);
        } else { // return "/dir/file.html"
            // The dot is kept and only what follows is replaced: "/dir/file.pdf" with "html" gives
            // "/dir/file.html".
            return new File(path.substring(0, lastDot+1) + extension);
        }
    }

    // #########################    progress handling    #########################

    @PublicAPI
    public interface Listener {
        /**
         * Called to report the progress of the annotation/extraction process.
         */
        void progress(ProgressInfo info);
    }

    /**
     * Values stay within 0 to 1 because each type's phase lengths sum to 1.
     */
    @PublicAPI
    public static final class ProgressInfo {
        public final double progress; // fraction between 0 and 1
        public final String message;

        private ProgressInfo(double progress, String message) {
            this.progress = progress;
            this.message = message;
        }
    }

    /**
     * Order matters: progress adds up the lengths of all phases with a smaller ordinal, so
     * reordering shifts the reported totals.
     */
    private enum Phase {
        Preprocessing("Preprocessing"),
        OSR("Optical Structure Recognition"),
        OCR("Optical Character Recognition"),
        D2S("Structure extraction");

        private final String description;
        Phase(String description) {
            this.description = description;
        }
    }

    private void start(Phase newPhase) {
        progress(newPhase, 0, "");
    }

    /**
     * @param currentPhase     which phase we are in now
     * @param progressInPhase  how far in the particular phase we are (range 0-1)
     * @param extraMessage     additional message (optional)
     */
    private void progress(Phase currentPhase, double progressInPhase, String extraMessage) {
        // Without a listener nothing is computed.
        if (options.listener == null) {
            return;
        }
        // Global progress is the sum of the earlier phases plus the fraction of the current one:
        // PDF with OCR, halfway through OCR, gives 0.2 + 0.1 + 0.5 × 0.4 = 0.5.
        double globalProgress = 0;
        for (Phase p : Phase.values()) {
            if (p.ordinal() < currentPhase.ordinal()) {
                globalProgress += phaseLength(p);
            }
        }
        double currentPhaseLength = phaseLength(currentPhase);
        globalProgress += progressInPhase * currentPhaseLength;
        assert currentPhaseLength != 0 || progressInPhase == 0; // progress: 0 when phase length should be zero

        String fullMessage = currentPhase.description;
        if (extraMessage != null && !extraMessage.isEmpty()) {
            fullMessage += " (" + extraMessage + ")";
        }
        options.listener.progress(new ProgressInfo(globalProgress, fullMessage));
    }

    /**
     * For each document type the four lengths sum to 1; a phase a type never enters gets 0.
     */
    private double phaseLength(Phase phase) {
        switch (this.documentType) {
            case HTML:
                switch (phase) {
                    case Preprocessing: return 0;
                    case OSR:           return 0;
                    case OCR:           return 0.2;
                    case D2S:           return 0.8;
                }
                break;
            case XML:
                switch (phase) {
                    case Preprocessing: return 0.1;
                    case OSR:           return 0;
                    case OCR:           return 0;
                    case D2S:           return 0.9;
                }
                break;
            case PDF:
                if (useOCR) {
                    switch (phase) {
                        case Preprocessing: return 0.2;
                        case OSR:           return 0.1;
                        case OCR:           return 0.4;
                        case D2S:           return 0.3;
                    }
                } else {
                    switch (phase) {
                        case Preprocessing: return 0.3;
                        case OSR:           return 0.1;
                        case OCR:           return 0.0;
                        case D2S:           return 0.6;
                    }
                }
                break;
            case TXT:
                switch (phase) {
                    case Preprocessing: return 0.1;
                    case OSR:           return 0;
                    case OCR:           return 0;
                    case D2S:           return 0.9;
                }
                break;
            case Office:
                switch (phase) {
                    case Preprocessing: return 0.3;
                    case OSR:           return 0;
                    case OCR:           return 0.3;
                    case D2S:           return 0.4;
                }
                break;
            case Unsupported:
                switch (phase) {
                    case Preprocessing: return 0;
                    case OSR:           return 0;
                    case OCR:           return 0;
                    case D2S:           return 1;
                }
                break;
        }
        // Reached only when a document type or phase has no length listed above.
        assert false : "Unhandled document type: " + this.documentType + "/" + phase;
        return 0;
    }

    private static final Logger logger = LoggingUtil.getLogger(DocumentAnnotator.class);
}
