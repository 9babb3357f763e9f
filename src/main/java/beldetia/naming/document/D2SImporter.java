/*
 * Runs a TikaParser over a document on a shared pool of daemon threads and passes each structure
 * it reports to the caller through a bounded queue. The parser thread calls foundHit for each hit
 * and endOfDocument at the end, or abort on failure. On the caller's thread, read takes hits off
 * the queue in order. Both sides wait only until a deadline derived from the options timeout.
 * Reaching the end, a failure, or a call to close cancels the parser task and closes the input
 * stream.
 */
package beldetia.naming.document;

import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class D2SImporter implements TikaParser.EventHandler, TikaParser.AsyncEventHandler,
        MoleculeImporterIface, AutoCloseable {
    private static final Logger logger = LoggingUtil.getLogger(D2SImporter.class);
    private static final AtomicInteger tikaThreadID = new AtomicInteger(0);
    /**
     * Sentinel queued after the last hit; it is compared by identity and never returned from read.
     */
    private static final Molecule endOfDocument = new Molecule();
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread res = new Thread(r, "Tika thread " + tikaThreadID.incrementAndGet());
        res.setDaemon(true);
        return res;
    });

    private final long startTime;
    private final long deadlineTime;
    private final InputStream document;
    private final Metadata metadata;
    private final Future<?> tikaFuture;
    /**
     * Holds at most 100 hits, so a parser that runs ahead of the reader blocks in foundHit until a
     * hit is taken or the deadline passes.
     */
    private final BlockingQueue<Molecule> hits = new ArrayBlockingQueue<>(100);
    private String parserName;
    private Molecule next;
    /**
     * Written by the parser thread and read by the caller's thread, hence volatile.
     */
    private volatile Throwable abortionCause;

    public D2SImporter(InputStream document) {
        this(document, new D2SOptions());
    }

    public D2SImporter(InputStream document, D2SOptions options) {
        this(document, new Metadata(), options);
    }

    public D2SImporter(InputStream document, D2SOptions options, Charset encoding) {
        this(document, setEncoding(new Metadata(), encoding), options);
    }

    public D2SImporter(InputStream document, D2SOptions options, String documentName) {
        this(document, setDocumentName(new Metadata(), documentName), options);
    }

    public D2SImporter(InputStream document, String options)
            throws D2SOptionsParser.UnknownOptionException {
        this(document, options, null);
    }

    public D2SImporter(InputStream document, String options, String documentName)
            throws D2SOptionsParser.UnknownOptionException {
        this(document, D2SOptionsParser.parseOptions(options), documentName);
    }

    /**
     * Parses the given text as UTF-8 plain text, unless the options set a content type.
     */
    @Deprecated
    public D2SImporter(String text) {
        this(text, new D2SOptions());
    }

    /**
     * Parses the given text as UTF-8 plain text, unless the options set a content type.
     */
    D2SImporter(String text, D2SOptions options) {
        // Encodes the text as UTF-8 and declares that encoding, so the parser decodes it the same
        // way.
        this(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                setEncoding(new Metadata(), StandardCharsets.UTF_8), textPlain(options));
    }

    private D2SImporter(InputStream document, Metadata metadata, D2SOptions options) {
        this.document = document;
        this.metadata = metadata;
        // A null content type from the options leaves format detection to Tika.
        metadata.set(Metadata.CONTENT_TYPE, options.contentType);
        LicenseHandler.getInstance().checkLicense("Document to Structure");
        parserName = "Tika parser";
        if (document instanceof MolInputStream) {
            MolInputStream mis = (MolInputStream) document;
            String path = mis.getPath();
            if (path != null) {
                metadata.add(Metadata.RESOURCE_NAME_KEY, path);
                parserName += " for " + path;
            }
            if (mis.getEncoding() != null) {
                metadata.add(Metadata.CONTENT_ENCODING, mis.getEncoding().name());
            }
        }
        startTime = System.currentTimeMillis();
        // timeout is in seconds: a value of 30 gives a deadline 30000 ms after construction, and 0
        // or less means no deadline.
        deadlineTime = options.timeout > 0
                ? startTime + options.timeout * 1000L : Long.MAX_VALUE;
        // Parsing starts at once on a pool thread, and results arrive through this object's
        // callbacks.
        tikaFuture = pool.submit(new TikaParser(document, metadata, this, this, options));
    }

    private static Metadata setDocumentName(Metadata metadata, String documentName) {
        if (documentName != null) {
            metadata.set(Metadata.RESOURCE_NAME_KEY, documentName);
        }
        return metadata;
    }

    static Metadata setEncoding(Metadata metadata, Charset encoding) {
        if (encoding != null) {
            metadata.set(Metadata.CONTENT_ENCODING, encoding.name());
        }
        return metadata;
    }

    static D2SOptions textPlain(D2SOptions options) {
        if (options.contentType == null) {
            options.contentType = "text/plain";
        }
        return options;
    }

    /** Number of parser threads currently running */
    static int getAliveThreadCount() {
        // Executors.newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds; the count
        // covers threads that are currently running a task.
        return ((ThreadPoolExecutor) pool).getActiveCount();
    }

    private String getDocumentName() {
        return metadata.get(Metadata.RESOURCE_NAME_KEY);
    }

    @Override public void foundHit(Molecule m) {
        try {
            long timeout = deadlineTime - System.currentTimeMillis();
            // Waits for space only until the deadline; if the queue is still full then, or the
            // deadline has already passed, parsing ends with a timeout.
            if (timeout <= 0 || !hits.offer(m, timeout, TimeUnit.MILLISECONDS)) {
                // An unchecked exception lets the callback stop the parser from inside its own
                // call chain.
                throw new StopD2SException(new TimeoutException(System.currentTimeMillis() - startTime));
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Interrupted " + Thread.currentThread().getName(), e);
            }
            // Restores the interrupt flag, which close sets through cancel(true), before
            // unwinding.
            Thread.currentThread().interrupt();
            throw new StopD2SException(e);
        }
    }

    @Override public void endOfDocument() {
        foundHit(endOfDocument);
    }

    @Override public void abort(Throwable t) {
        abortionCause = t;
        // The sentinel is added only to an empty queue, so that a reader blocked in poll wakes up;
        // if hits are already waiting, the reader sees the cause after its next take.
        if (hits.isEmpty()) {
            hits.add(endOfDocument);
        }
    }

    private boolean hasNext() throws IOException {
        // Once the end has been seen, later calls keep returning false without touching the queue.
        if (next == endOfDocument) {
            return false;
        }

        // A hit fetched earlier but not yet read is still pending.
        if (next != null) {
            return true;
        }
        try {
            long timeout = deadlineTime - System.currentTimeMillis();
            if (timeout > 0) {
                next = hits.poll(timeout, TimeUnit.MILLISECONDS);
            }
            // Getting no hit before the deadline, including when the deadline had already passed,
            // counts as a timeout.
            if (next == null) {
                throw new TimeoutException(System.currentTimeMillis() - startTime);
            }
        } catch (InterruptedException e) {
            throw new IOException("d2s was interrupted", e);
        }

        // Checked after every take, so a failure is reported even when hits were queued ahead of
        // it.
        final Throwable abortionCause = this.abortionCause;
        if (abortionCause != null) {
            close();
            // A failure that happens after the deadline is reported as a timeout rather than as
            // the parser's error.
            checkTimeout();
            throw makeException(abortionCause);
        }
        if (next == endOfDocument) {
            close();
            return false;
        }
        return true;
    }

    private void checkTimeout() throws TimeoutException {
        final long now = System.currentTimeMillis();
        if (now >= deadlineTime) {
            throw new TimeoutException(now - startTime);
        }
    }

    private IOException makeException(Throwable abortionCause) {
        // Tika's encrypted-document error becomes this package's EncryptedDocumentException
        // carrying the document name; any other cause is wrapped as a generic parsing failure.
        if (abortionCause instanceof org.apache.tika.exception.EncryptedDocumentException) {
            return new EncryptedDocumentException(getDocumentName(), abortionCause);
        } else {
            return new IOException("Document parsing failed", abortionCause);
        }
    }

    @Override public Molecule read() throws IOException {
        if (hasNext()) {
            Molecule res = next;
            next = null;
            return res;
        } else {
            return null;
        }
    }

    @Override public void close() {
        logger.fine("Interrupting " + parserName);
        // Interrupts the parser thread if it is still running, which makes a blocked foundHit
        // fail.
        tikaFuture.cancel(true);
        try {
            document.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    static class StopD2SException extends RuntimeException {
        StopD2SException(Exception cause) {
            super(cause);
        }
    }
}
