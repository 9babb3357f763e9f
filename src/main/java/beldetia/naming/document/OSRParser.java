/*
 * Tika parser that runs optical structure recognition on PNG, JPEG, TIFF and BMP images, then
 * hands the found molecules to the TikaParser stored in the parse context. Nothing is done when
 * the D2SOptions from the context disable OSR, or when the metadata has no resource name.
 * Recognition needs a file, so the resource path is used directly when it names an existing file.
 * Otherwise the stream is copied into a temporary file, which is deleted after recognition whether
 * it succeeds or throws.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

/**
 * Parser running optical structure recognition on image files.
 */
public class OSRParser extends AbstractParser {

    private static final Set<MediaType> SUPPORTED_TYPES = new HashSet<MediaType>(Arrays.asList(
            MediaType.image("png"), MediaType.image("jpeg"), MediaType.image("tiff"), MediaType.image("bmp")));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream in, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException {
        D2SOptions options = context.get(D2SOptions.class);
        TikaParser tikaParser = context.get(TikaParser.class);

        if (!OSR.isOSREnabled(options)) {
            return;
        }

        String path = metadata.get(Metadata.RESOURCE_NAME_KEY);
        if (path == null) {
            return;
        }
        /*in case of an archive the resource name is decorated with the entry's name,
        like archive.zip{images/mol_1.png}: the image is the stream, as when the name is no file*/
        File imageFile = path.endsWith("}") ? null : new File(path);
        boolean temporary = imageFile == null || !imageFile.isFile();
        if (temporary) {
            imageFile = File.createTempFile("BeldeTia-image", null);
            Files.copy(in, imageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        List<Molecule> mols;
        try {
            mols = OSR.process(imageFile, options, options.osrResolution);
        } catch (InterruptedException e) {
            // An interrupt during recognition is rethrown as D2SImporter.StopD2SException, so it
            // propagates instead of yielding an empty result.
            throw new D2SImporter.StopD2SException(e);
        } finally {
            if (temporary) {
                imageFile.delete();
            }
        }

        // Reached only after recognition succeeds; any temporary file is already deleted by now,
        // so only the molecule list is passed on.
        tikaParser.processMolsFromOSR(mols);
    }
}
