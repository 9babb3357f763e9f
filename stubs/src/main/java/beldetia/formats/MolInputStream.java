/* Stand-in for the toolkit's MolInputStream: an input stream that knows its file path and encoding. */
package beldetia.formats;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class MolInputStream extends FilterInputStream {
    private final String path;
    private final Charset encoding;

    public MolInputStream(InputStream in, String path, Charset encoding) {
        super(in);
        this.path = path;
        this.encoding = encoding;
    }

    public String getPath() {
        return path;
    }

    public Charset getEncoding() {
        return encoding;
    }
}
