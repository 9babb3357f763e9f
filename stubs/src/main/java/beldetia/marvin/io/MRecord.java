/* Stand-in for the toolkit's MRecord: one record of a structure file, with its position in the input. */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

public class MRecord {
    private final long fileStartPosition;
    private final long fileEndPosition;
    private final int lineCount;
    private final String molName;
    private final MPropertyContainer properties;
    private final String molString;

    public MRecord(long fileStartPosition, long fileEndPosition, int lineCount, String molName,
            MPropertyContainer properties, String molString) {
        this.fileStartPosition = fileStartPosition;
        this.fileEndPosition = fileEndPosition;
        this.lineCount = lineCount;
        this.molName = molName;
        this.properties = properties;
        this.molString = molString;
    }

    public long getFileStartPosition() {
        return fileStartPosition;
    }

    public long getFileEndPosition() {
        return fileEndPosition;
    }

    public String getMolName() {
        return molName;
    }

    public MPropertyContainer getPropertyContainer() {
        return properties;
    }

    public String getMolString() {
        return molString;
    }
}
