package valnonix.apps.libcommon.strings;

/**
 * A token is a run of letters and digits, e.g. in "/a.mp4;x" the token after the dot is "mp4".
 */
public class StringUtil {
    private StringUtil() {}

    /**
     * Index of the first letter or digit at or after from; -1 when there is none.
     */
    public static int findTokenStart(String s, int from) {
        // A negative from is treated as 0; a from at or past the end gives -1.
        for (int i = Math.max(from, 0); i < s.length(); ++i) {
            if (Character.isLetterOrDigit(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index just past the token that runs through from, i.e. of the first other character at or
     * after from; the length of s when the token runs to the end.
     */
    public static int findTokenEnd(String s, int from) {
        // When the character at from is not a letter or digit, from itself is returned; a from
        // past the end gives s.length().
        for (int i = Math.max(from, 0); i < s.length(); ++i) {
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                return i;
            }
        }
        return s.length();
    }

    /**
     * Index of the first letter or digit, skipping leading separators and dots; 0 when s has none.
     */
    public static int findContentStart(String s) {
        int start = findTokenStart(s, 0);
        // A string with no letters or digits also gives 0, the same as content starting at index
        // 0.
        return start == -1 ? 0 : start;
    }
}
