/* Stand-in for the toolkit's name blacklists: the user's list of words never to convert. */
package beldetia.naming.n2s.dictionaries;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Blacklist {
    public static class CustomBlacklist {
        private final Set<String> words = new HashSet<>();

        public void add(String word) {
            word = word.trim();
            if (!word.isEmpty()) {
                words.add(word.toLowerCase(Locale.ROOT));
            }
        }

        /** Whether the word is on the list, case ignored. */
        public boolean contains(String word) {
            return words.contains(word.trim().toLowerCase(Locale.ROOT));
        }
    }
}
