/* Stand-in for the toolkit's record reader base: splits an input into records. */
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractMRecordReader {
    protected final InputStream istr;
    protected final String options;

    protected AbstractMRecordReader(InputStream istr, String opts) {
        this.istr = istr;
        this.options = opts;
    }

    public abstract MRecord nextRecord() throws IOException;

    public abstract MRecord skipRecord() throws IOException;

    public abstract boolean isSeekable();

    /** Moves to the k-th record, which starts at file position p and line lcount. */
    public abstract void seek(long p, int lcount, int k) throws IOException;

    public void close() {
        try {
            istr.close();
        } catch (IOException e) {
            // closing is best effort
        }
    }
}
