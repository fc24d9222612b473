package text;

import java.io.IOException;

import functions.UnaryFunction;

final class AppendableKt {

    private AppendableKt() {
    }

    /**
     * Appends transformer(element) when a transformer is given; otherwise a CharSequence (or null)
     * as is, a Character as one char, anything else as its toString().
     */
    static void appendElement(Appendable appendableTo, Object element, UnaryFunction transformer) throws IOException {
        if (transformer != null) {
            appendableTo.append((CharSequence) transformer.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            appendableTo.append((CharSequence) element);
        } else if (element instanceof Character) {
            appendableTo.append((Character) element);
        } else {
            appendableTo.append(element.toString());
        }
    }
}
