/* Stand-in for the toolkit's LongVector: a growable array of longs. */
package beldetia.common.util;

import java.util.Arrays;

public class LongVector {
    private long[] data = new long[16];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public long get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    public int size() {
        return size;
    }
}
