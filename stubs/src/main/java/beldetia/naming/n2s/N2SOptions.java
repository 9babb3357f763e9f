/* Stand-in for the toolkit's name-to-structure options. */
package beldetia.naming.n2s;

public class N2SOptions {
    public enum OnOffDefault { On, Off, Default }

    public boolean ocrCorrection;
    public boolean dataMining;
    public boolean convertIons = true;
    public boolean useRGroupAttachments;
    public OnOffDefault convertElements = OnOffDefault.Default;
    public boolean casNames = true;
    public boolean casNumbers = true;
    public boolean ECNumbers = true;
    public boolean convertExplicitIons = true;
}
