/*
 * Holds the settings for a d2s run as public fields, most of which D2SImporter and
 * TextToStructure.extract read directly. The constructor adjusts the nested name-to-structure
 * options for text mining. clone makes a shallow copy, so the nested N2SOptions object, lists and
 * arrays stay shared between copies.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.MockOSR;
import beldetia.naming.n2s.N2SOptions;
import beldetia.naming.n2s.dictionaries.Blacklist;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.List;

/**
 * A mutable struct, which encapsulates parameters of the {@link D2SImporter} and
 * the {@link TextToStructure#extract} method
 */
public class D2SOptions implements Cloneable {
    public boolean enableSmiles = true;
    public boolean enableInChI = true;
    public OnOffDefault enableOSRA = OnOffDefault.Default;
    public OnOffDefault enableImago = OnOffDefault.Default;
    public OnOffDefault enableClide = OnOffDefault.Default;
    public OnOffDefault enableMolvec = OnOffDefault.Default;
    /**
     * Null leaves mock OSR off.
     */
    public MockOSR.DesiredResult enableMockOSR = null;
    public boolean enableOCR = true;
    public boolean ocrOnly = false;
    public boolean runOsrOnRenderedPDF = false;
    public boolean enableText = true;
    public boolean enableOle = true;
    public boolean enableAcronyms = false;
    public boolean enableSubstrates = false;
    public boolean strictStructureFormats = false;
    public boolean enableVernacular = false;
    public double confidence = 0.3;
    public boolean filterOSR = true;
    public int osrResolution = -1;
    /**
     * The page bounds default to the full int range, so every page falls within them.
     */
    public int startPage = Integer.MIN_VALUE;
    public int endPage = Integer.MAX_VALUE;
    public String contentType = null;
    public boolean metadata = false;
    public boolean metadataMol = false;
    /**
     * In seconds; 0 means D2SImporter sets no deadline.
     */
    public int timeout = 0;
    public int osraTimeout = 20;
    public int imagoTimeout = 20;
    public int clideTimeout = 20;
    public boolean pdfboxCharPos = false;
    /**
     * D2SRecordReader sets this so that each hit carries its byte offset in a "byte" property.
     */
    public boolean saveBytePosition = false;
    public N2SOptions n2sOptions = new N2SOptions();
    /**
     * Private, unlike the other fields; it is set through insideTag and read through getInsideTag.
     */
    private String insideTag = null;
    public boolean keepImages = false;
    public int contextRadius = 40;
    public boolean contextIndex = false;
    public boolean discover = false;
    public Blacklist.CustomBlacklist ignoreList = null;
    public boolean ignoreAdjacent = false;
    public boolean mergeAdjacent = false;
    public boolean pdf2htmlEx = false;
    public boolean documentAnnotator = false;
    public String[] clideCommandLineArguments = null;
    public boolean noParaBreak = true;
    public File directory = null;
    public List<Molecule> preprocessedOSRResults;

    public enum OnOffDefault { On, Off, Default }

    /**
     * Overrides the name-to-structure defaults: OCR correction and data mining are on, while CAS
     * names, CAS numbers, EC numbers and ion conversion are off.
     */
    public D2SOptions() {
        n2sOptions.ocrCorrection = true;
        n2sOptions.dataMining = true;
        n2sOptions.convertIons = false;
        n2sOptions.useRGroupAttachments = true;
        n2sOptions.convertElements = N2SOptions.OnOffDefault.Default;
        n2sOptions.casNames = false;
        n2sOptions.casNumbers = false;
        n2sOptions.ECNumbers = false;
        n2sOptions.convertExplicitIons = false;
    }

    public void enableCAS(boolean enable) {
        // Switches only CAS number recognition; casNames keeps its value.
        n2sOptions.casNumbers = enable;
    }

    public void insideTag(String tag) {
        insideTag = tag;
    }

    public String getInsideTag() {
        return insideTag;
    }

    public void setStartPage(int page) {
        this.startPage = page;
    }

    public void setEndPage(int page) {
        this.endPage = page;
    }

    @Override public D2SOptions clone() {
        try {
            // Object.clone copies fields shallowly, so changing n2sOptions on a copy also changes
            // the original.
            return (D2SOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
