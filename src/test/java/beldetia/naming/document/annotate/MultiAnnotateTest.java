/*
 * Checks that MultiAnnotate.annotate wraps a piece of markup in the given tag and attributes.
 * Where the piece crosses the closing and opening tags of a listed container, it is wrapped once
 * per text run. With a null container list the whole piece is wrapped as it is.
 */
package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MultiAnnotateTest {

    @Test
    void wrapsEachTextRunBetweenContainerTags() {
        String[] containers = {"div", "span", "p"};
        // "sub" is not a container, so H<sub>2</sub>O is wrapped once as a whole.
        assertEquals("<span class='d2sCS' uid='5'>H<sub>2</sub>O</span>",
            MultiAnnotate.annotate("H<sub>2</sub>O", "span", "class='d2sCS' uid='5'", containers));
        // The piece crosses a closing and an opening span, so "eth" and "anol" get their own
        // wrappers and the newline between them stays outside both.
        assertEquals("<span a='1'>eth</span></span>\n<span class='x'><span a='1'>anol</span>",
            MultiAnnotate.annotate("eth</span>\n<span class='x'>anol", "span", "a='1'", containers));
        assertEquals("<span a='1'>eth</span>\n<span class='x'>anol</span>",
            MultiAnnotate.annotate("eth</span>\n<span class='x'>anol", "span", "a='1'", null));
    }
}
