package beldetia.naming.document;

import beldetia.formats.recognizer.SMILESRecognizer;

/**
 * A heuristic SMILES matcher, fast enough to examine long sequences of text.
 *
 * Be aware: we write how we think SMILES works. If you tune this, be sure to test your changes by matching different
 * plausible SMILES variations.
 */
class ProbableSmilesRecognizer {
    /**
     * The actual pattern matcher, with extra conditions to limit false positives.
     *
     * <p>
     * Ring-closure also indicates SMILES when the word contains lowercase (aromatic) letters.
     * <br>
     * Halogen atoms are accepted only as terminal atoms: at the start, at the end or before a closing
     * parenthesis, such as in <code>F[P-](F)(F)(F)(F)F</code>.
     *
     */
    static boolean recognizeSmiles(String word, D2SOptions options) {
        int len;

        if (!options.enableSmiles) {
            return false;
        }

        // Strict mode relies on SMILESRecognizer alone, so none of the length, alphabet or ratio
        // checks below apply to it.
        if (options.strictStructureFormats) {
            return SMILESRecognizer.canBeSMILES(word);
        }

        // short names cannot be SMILES
        if ((len = word.length()) < 5) {
            return false;
        }

        boolean aromatic = false;
        boolean ring = false;
        // set after a bracket or branch opening, cleared when an atom symbol follows
        boolean afterBeginAtom = false;
        boolean inBrackets = false;
        // characters typical for SMILES
        int atoms = 0;
        // letters
        int goodAtoms = 0;
        int goodCarbons = 0;

        for (int i = 0; i < len; ++i) {
            char ch = word.charAt(i);
            // only ascii chars are allowed
            if (ch >= 0x80) {
                return false;
            }
            // The table has 128 entries and the check above keeps ch below 0x80, so this index
            // stays in range.
            if (!inBrackets && !allowedOutBrackets[ch]) {
                return false;
            }
            char uch = Character.toUpperCase(ch);

            // C, N, O and H count in either case toward the half-the-length rule at the end.
            if (uch == 'C' || uch == 'N' || uch == 'O' || uch == 'H') {
                atoms++;
            }

            if (uch == 'C') {
                goodCarbons++;
            }

            // Free hydrogens are not allowed in SMILES. They can only come in brackets [H3].
            if (ch == 'H' && !inBrackets) {
                return false;
            }

            if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                goodAtoms++;
            }

            if (ch >= 'a' && ch <= 'z') {
                aromatic = true;
                afterBeginAtom = false;
            } else if (ch >= 'A' && ch <= 'Z') {
                // '[' sets afterBeginAtom, so the first capital in a bracket is the element. Any
                // later capital other than H, as in [NaCl], rejects the word.
                if (inBrackets && !afterBeginAtom && ch != 'H') {
                    // only one element symbol (plus hydrogens) is allowed in brackets
                    return false;
                }
                if ((ch == 'I' || ch == 'F') && !validHalogen(word, i, len, i == 0)) {
                    return false;
                }
                afterBeginAtom = false;
                if (i + 1 < len) {
                    char ch2 = word.charAt(i + 1);
                    if ('a' <= ch2 && ch2 <= 'z') {
                        // Inside brackets any capital followed by a lowercase letter is one
                        // element. The second letter skips every check, including the counters.
                        if (inBrackets) {
                            ++i; // two letter element name
                        } else if (ch == 'C' && ch2 == 'l' || ch == 'B' && ch2 == 'r') {
                            ++i;
                            if (!validHalogen(word, i, len, i == 1)) {
                                return false;
                            }
                        }
                    }
                }
            } else if (ch >= '0' && ch <= '9') {
                if (i == 0) {
                    // SMILES cannot start with a digit
                    return false;
                }
                // Inside brackets a digit must follow '[', H, a charge sign or another digit, as
                // in [13C], [NH3] or [O-2].
                if (inBrackets) {
                    char prev = word.charAt(i - 1);
                    // e.g. [2H] or [2-]
                    if (prev != '[' && prev != 'H' && prev != '+' && prev != '-' && (prev < '0' || prev > '9')) {
                        return false;
                    }
                } else {
                    // Outside brackets a digit is a ring-closure label, and only this lets
                    // aromatic words pass at the end.
                    ring = true;
                }
            } else {
                if (ch == '(' && i == 0 || ch == ')' && i + 1 == len) {
                    return false; // a branch can only come between atoms
                }
                // len is at least 5 here, so this only rejects 5-character words that contain a
                // branch.
                if (ch == '(' && len < 6) {
                    return false; // branches need extra atoms
                }
                switch (ch) {
                // These marks are accepted but add nothing to atoms.
                case '#':
                case '%':
                case '.':
                case '/':
                case '\\':
                    continue;
                // '(' and '[' leave the switch to count as atoms. They also require an atom before
                // the matching close.
                case '(':
                    break;
                case ']':
                    inBrackets = false;
                    // fall through
                case ')':
                    // A close right after its opener, as in () or [+], rejects the word.
                    if (afterBeginAtom) {
                        // empty brackets or branch
                        return false;
                    }
                    // fall through
                case '=':
                    atoms++;
                    continue;
                case '*':
                    // The wildcard satisfies an open bracket or branch without counting as an
                    // atom.
                    afterBeginAtom = false;
                    continue;
                case '-':
                    // must be a bond in brackets or in aromatic names
                    if (!inBrackets && !aromatic) {
                        return false;
                    }
                    continue;
                case '[':
                    inBrackets = true;
                    break;
                default:
                    if (!inBrackets) {
                        return false;
                    }
                    switch (ch) {
                    case '+':
                    case '-':
                    case '@':
                        // chirality or charge
                        atoms++;
                        continue;
                    default:
                        return false;
                    }
                }
                atoms++;
                afterBeginAtom = true;
            }
        }

        // must be at least half characters of SMILES alphabet
        if (atoms * 2 < len) {
            return false;
        }

        // words made of letters only need enough carbons
        if (goodAtoms >= len - 1) {
            if (goodCarbons < ((len + 1) / 3)) {
                return false;
            }
        }

        if (goodAtoms < 2) {
            return false;
        }

        // aromatic (lowercase) words need a ring closure
        return ring || !aromatic;
    }

    /**
     * Rejects a halogen only when it is both not at the start and followed by something other than
     * ')'. At the end of the word it always passes: FCC, CCF and C(F)C pass, but CFC fails.
     */
    private static boolean validHalogen(String word, int i, int len, boolean first) {
        int bad = 0;
        if (!first) bad++;
        if (i + 1 < len) {
            char c = word.charAt(i + 1);
            switch (c) {
                case ')': // we might be at the end of a branch
                    break;
                default:
                    bad++;
            }
        }
        if (bad > 1) {
            return false;
        }
        return true;
    }

    /**
     * Indexed by ASCII code. Characters valid only inside brackets, such as 'H' and '@', stay
     * false.
     */
    private static final boolean[] allowedOutBrackets = new boolean[128];

    static {
        allowedOutBrackets['B'] = true;
        allowedOutBrackets['C'] = true;
        allowedOutBrackets['N'] = true;
        allowedOutBrackets['O'] = true;
        allowedOutBrackets['P'] = true;
        allowedOutBrackets['S'] = true;
        allowedOutBrackets['F'] = true;
        allowedOutBrackets['l'] = true;
        allowedOutBrackets['r'] = true;
        allowedOutBrackets['I'] = true;
        allowedOutBrackets['c'] = true;
        allowedOutBrackets['n'] = true;
        allowedOutBrackets['o'] = true;
        allowedOutBrackets['p'] = true;
        allowedOutBrackets['s'] = true;
        allowedOutBrackets['-'] = true;
        allowedOutBrackets['='] = true;
        allowedOutBrackets['#'] = true;
        for (int i = 0; i < 10; ++i) {
            allowedOutBrackets['0' + i] = true;
        }
        allowedOutBrackets['%'] = true;
        allowedOutBrackets['('] = true;
        allowedOutBrackets[')'] = true;
        allowedOutBrackets['/'] = true;
        allowedOutBrackets['\\'] = true;
        allowedOutBrackets['*'] = true;
        allowedOutBrackets['.'] = true;
        allowedOutBrackets['['] = true;
        // + and the other characters allowed only in the brackets are not allowed
    }
}
