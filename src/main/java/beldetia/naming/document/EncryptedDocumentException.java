package beldetia.naming.document;

import java.io.IOException;

/** Signals that a document is encrypted. It carries the name of the document in its message.
 * */
public class EncryptedDocumentException extends IOException {

    /** Constructor using the document's name and the cause.
     * @param documentName the name of the document to put in the message, may be null
     * @param cause a Throwable to carry on the stack
     */
    public EncryptedDocumentException(final String documentName, final Throwable cause) {
        // A null name gives "Document is encrypted", and "a.pdf" gives "Document a.pdf is
        // encrypted".
        super("Document" + (documentName == null ? "" : (" " + documentName)) + " is encrypted", cause);
    }
}
