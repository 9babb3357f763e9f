package beldetia.naming.document;

import org.xml.sax.Locator;

/**
 * Extended version of SAX Locator that also reports the end character offset of the current event.
 */
public interface ExtendedLocator extends Locator {
    /**
     * Offset character index, one character past the content described by the current event.
     * @return offset index past the content of the current event
     */
    int getCharacterOffsetEnd();

    /**
     * Second extended version of a Locator that also reports the start character offset.
     */
    public interface ExtendedLocator2 extends ExtendedLocator {
        /**
         * Start character offset index of the content of the current event.
         * @return start index of the content of the current event
         */
        int getCharacterOffsetStart();
    }
}
