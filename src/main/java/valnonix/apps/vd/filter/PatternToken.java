package valnonix.apps.vd.filter;

import java.util.Locale;

/**
 * One "*"-free piece of a URL pattern; it may hold "^" separators. Matching is case-insensitive,
 * so the text is kept in lower case.
 */
public class PatternToken {

    private final String text;

    public PatternToken(String text) {
        // Locale.ROOT keeps lower-casing the same under every device locale, so "I" never becomes
        // a dotless "ı".
        this.text = text.toLowerCase(Locale.ROOT);
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return text.equals(((PatternToken) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
