package beldetia.naming.document.annotate;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Options for document annotation.
 */
@PublicAPI
public class DocumentAnnotatorOptions {
    /**
     * First page to process, {@code null} means the first page.
     */
    public final Integer firstPage;
    /**
     * Last page to process, {@code null} means the last page.
     */
    public final Integer lastPage;
    /**
     * Optional listener of the progress.
     */
    public final DocumentAnnotator.Listener listener;
    /**
     * Use optical character recognition to extract text.
     */
    public final Boolean useOpticalCharacterRecognition;
    /**
     * Structure format to use in the popups.
     */
    public final String structureFormat;
    /**
     * Name and structure format to use in the popups.
     */
    public final String nameStructureFormat;
    /**
     * Format of the name and structure image in the popups.
     */
    public final ImageFormat popupImageFormat;
    /**
     * No structure format.
     */
    public static final String NoStructureFormat = null;
    /**
     * Image formats available to depict resolved name and structure.
     */
    @PublicAPI
    public enum ImageFormat {

        PNG,
        SVG
    }

    /**
     * Class for creating {@code DocumentAnnotatorOptions} instances.
     */
    @PublicAPI
    public static class Builder {

        /**
         * Values used when the matching setter is never called; firstPage and lastPage left null
         * mean the whole document.
         */
        private Integer firstPage = null;
        private Integer lastPage = null;
        private DocumentAnnotator.Listener listener = null;
        private Boolean useOpticalCharacterRecognition = null;
        private String structureFormat = "cxsmiles:+c";
        private String nameStructureFormat = "name:source";
        private ImageFormat popupImageFormat = ImageFormat.PNG;

        public Builder firstPage(Integer firstPage) {
            this.firstPage = firstPage;
            return this;
        }

        public Builder lastPage(Integer lastPage) {
            this.lastPage = lastPage;
            return this;
        }

        public Builder setListener(DocumentAnnotator.Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder useOpticalCharacterRecognition(Boolean v) {
            useOpticalCharacterRecognition = v;
            return this;
        }

        /**
         * Passing NoStructureFormat stores null.
         */
        public Builder structureFormat(String v) {
            structureFormat = v;
            return this;
        }

        public Builder nameStructureFormat(String v) {
            nameStructureFormat = v;
            return this;
        }

        public Builder popupImageFormat(ImageFormat v) {
            popupImageFormat = v;
            return this;
        }

        /**
         * Copies the builder's current values, so later calls on the same builder do not change
         * instances already built. The listener is shared by reference.
         */
        public DocumentAnnotatorOptions build() { return new DocumentAnnotatorOptions(this); }
    }

    private DocumentAnnotatorOptions(Builder builder) {
        firstPage = builder.firstPage;
        lastPage = builder.lastPage;
        listener = builder.listener;
        useOpticalCharacterRecognition = builder.useOpticalCharacterRecognition;
        structureFormat = builder.structureFormat;
        nameStructureFormat = builder.nameStructureFormat;
        popupImageFormat = builder.popupImageFormat;
    }

    /**
     * Built from an untouched builder, so it carries exactly the defaults declared in Builder: no
     * page limits, no OCR setting, PNG popups.
     */
    static final DocumentAnnotatorOptions defaultOptions = new Builder().build();
}
