/*
 * Recognises example and preparation headings such as "Example 12A:" in document text.
 * getFromContext looks for such a heading at the end of the text that precedes a name, and returns
 * a normalised identifier. getName takes a line that starts with the heading and returns what
 * follows it as the name.
 */
package beldetia.naming.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentifierFinder {

    private static final String exampleRegex = "(Example (No\\. )?|Preparation |実施例|实施例)" +
            "([1-9１-９][0-9０-９]*( [0-9０-９])?[a-zA-Z]?)" +
            "( ?:| -|) *([.]? (Preparation|Production|Synthesis) of |【化[1-9１-９][0-9０-９]*】 )?";
    //Examples:
    // Example 1:
    // example 12A:
    // 実施例1:
    // 実施例1【化4】

    static final Pattern exampleMatcher = Pattern.compile(".*" + exampleRegex, Pattern.CASE_INSENSITIVE);
    // the rest of the line after the identifier is captured as the name
    static final Pattern nameMatcher = Pattern.compile(exampleRegex.replace("( [0-9０-９])?", "") + "(.*)", Pattern.CASE_INSENSITIVE);

    public static String getFromContext(String preContext) {
        Matcher matcher = exampleMatcher.matcher(preContext);
        // matches() with the leading ".*" requires the heading to end the context, so "see Example
        // 3: the" returns null.
        if (!matcher.matches()) {
            return null;
        }
        String type = matcher.group(1);
        if (type.equalsIgnoreCase("Preparation ")) {
            type = "Preparation ";
        } else {
            type = "Example ";
        }
        //Getting the ID, e.g. 12A
        String match = matcher.group(3);
        //removing spaces from the ID
        if (match.lastIndexOf(' ') > 0) {
            match = match.replace(" ", "");
        }
        match = fullWidthToASCII(match);
        return type + match;
    }

    // a leftover digit and colon at the start of a name is dropped
    static final Pattern falseNameStart = Pattern.compile("[0-9] ?: ?(.*)");

    public static String getName(String line) {
        Matcher matcher = nameMatcher.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        String name = matcher.group(7);
        name = name.trim();
        if (name.length() == 0) {
            return null;
        }
        // The name pattern lacks the spaced second digit. In "Example 1 2: Foo" the ID is
        // therefore "1" and the name starts "2: Foo", which this step cuts down to "Foo".
        matcher = falseNameStart.matcher(name);
        if (matcher.matches()) {
            name = matcher.group(1);
        }
        return name;
    }

    private static String fullWidthToASCII(String match) {
        int shift = '０' - '0';
        char[] res = match.toCharArray();
        for (int i = 0; i < res.length; i++) {
            char c = res[i];
            if (c >= '０' && c <= '９') {
                res[i] = (char) (c - shift);
            }
        }
        return new String(res);
    }

}
