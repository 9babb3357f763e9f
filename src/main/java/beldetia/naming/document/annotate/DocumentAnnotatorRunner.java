package beldetia.naming.document.annotate;

import beldetia.naming.document.D2SOptions;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Runner for annotating document
 */
public final class DocumentAnnotatorRunner {
    /**
     * Holds only static methods and is never instantiated.
     */
    private DocumentAnnotatorRunner() {}

    /**
     * Static method for running document annotation which can be implemented in a single command.
     * @param inputFile The input document.
     * @param outputDir Annotated output will be saved here.
     * @param options Options for document annotation
     * @param d2sOptions Options for Document2Structure, {@code null} means default options
     * @param usePopups Whether popups are enabled in the annotated output.
     * @return Path of annotated file
     * @throws IOException if reading the input or writing the output fails
     */
    public static File annotate(File inputFile, File outputDir, DocumentAnnotatorOptions options, D2SOptions d2sOptions, boolean usePopups) throws IOException {
        // Fails with NullPointerException before the input document is opened; a null d2sOptions
        // is allowed and replaced below.
        Objects.requireNonNull(options);
        if (d2sOptions == null)
            d2sOptions = new D2SOptions();
        final DocumentAnnotator annotator = new DocumentAnnotator(inputFile);
        // All settings are applied before process() runs.
        annotator.usePopups(usePopups);
        annotator.setOptions(options);
        annotator.setD2SOptions(d2sOptions);
        // The output file is determined before processing and is returned only after process()
        // finishes without throwing.
        File annotatedDocFile = annotator.setAnnotatedOutputDirectory(outputDir);
        annotator.process();
        return annotatedDocFile;
    }
}
