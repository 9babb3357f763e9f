/* Stand-in for the toolkit's IOUtils: reading, writing and closing helpers. */
package beldetia.naming.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class IOUtils {
    public static byte[] readAllBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readString(Reader reader) throws IOException {
        StringWriter res = new StringWriter();
        reader.transferTo(res);
        return res.toString();
    }

    public static void writeBytes(byte[] data, File file) throws IOException {
        Files.write(file.toPath(), data);
    }

    public static void writeString(String s, File file, Charset encoding) throws IOException {
        writeBytes(s.getBytes(encoding), file);
    }

    public static void forEachLine(File file, Charset charset, Consumer<String> action) throws IOException {
        Files.readAllLines(file.toPath(), charset).forEach(action);
    }

    /** The classpath resource as UTF-8 text. */
    public static BufferedReader loadResource(String name) throws IOException {
        InputStream in = IOUtils.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** The file's content; .xz files are decompressed. */
    public static InputStream fileInputStream(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        if (file.getName().toLowerCase().endsWith(".xz")) {
            in = new XZCompressorInputStream(new BufferedInputStream(in));
        }
        return in;
    }

    public static InputStream ensureMarkable(InputStream in) {
        return in.markSupported() ? in : new BufferedInputStream(in);
    }

    /** A Closeable closing the object if it is closeable (has a close method); null for null. */
    public static Closeable asCloseable(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Closeable) {
            return (Closeable) o;
        }
        return () -> {
            try {
                o.getClass().getMethod("close").invoke(o);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        };
    }

    /** Closes all non-null arguments; the first failure is thrown after all were tried. */
    public static void closeAll(Closeable... closeables) throws IOException {
        IOException failure = null;
        for (Closeable c : closeables) {
            if (c == null) {
                continue;
            }
            try {
                c.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
