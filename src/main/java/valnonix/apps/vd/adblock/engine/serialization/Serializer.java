/*
 * Encodes rule parts for the compiled filter cache with DataOutputStream and decodes them with
 * DataInputStream. Each write method has a read counterpart that must take the same fields in the
 * same order, because the stream holds no field names and a mismatch shifts every later read. A
 * token list is a count followed by one modified-UTF string per token.
 */
package valnonix.apps.vd.adblock.engine.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import valnonix.apps.vd.filter.AnchorType;
import valnonix.apps.vd.filter.FingerPrint;
import valnonix.apps.vd.filter.PatternToken;

/**
 * Writes and reads the parts of rules. The nullable forms write a presence flag first.
 */
public class Serializer {

    public static void writeTokens(DataOutputStream out, List<PatternToken> tokens) throws IOException {
        // writeUTF throws when a token's encoded form is longer than 65535 bytes, which fails the
        // whole write.
        out.writeInt(tokens.size());
        for (PatternToken token : tokens) {
            out.writeUTF(token.getText());
        }
    }

    public static List<PatternToken> readTokens(DataInputStream in) throws IOException {
        int size = in.readInt();
        // Turns a corrupt count into an IOException instead of a silently empty list.
        if (size < 0) {
            throw new IOException("Bad token count: " + size);
        }
        List<PatternToken> tokens = new ArrayList<PatternToken>();
        for (int i = 0; i < size; i++) {
            tokens.add(new PatternToken(in.readUTF()));
        }
        return tokens;
    }

    public static void writeNullableTokens(DataOutputStream out, List<PatternToken> tokens) throws IOException {
        // The flag is one byte: true is followed by the list, and false alone stands for null,
        // which is distinct from an empty list.
        out.writeBoolean(tokens != null);
        if (tokens != null) {
            writeTokens(out, tokens);
        }
    }

    public static List<PatternToken> readNullableTokens(DataInputStream in) throws IOException {
        return in.readBoolean() ? readTokens(in) : null;
    }

    public static void writePattern(DataOutputStream out, Pattern pattern) throws IOException {
        out.writeBoolean(pattern != null);
        if (pattern != null) {
            out.writeUTF(pattern.pattern());
            // The flags are stored with the source, so the recompiled pattern matches the same
            // way, for example case-insensitively.
            out.writeInt(pattern.flags());
        }
    }

    public static Pattern readPattern(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        String regex = in.readUTF();
        try {
            return Pattern.compile(regex, in.readInt());
        } catch (RuntimeException e) {
            throw new IOException("Bad pattern: " + regex, e);
        }
    }

    public static void writeFingerPrint(DataOutputStream out, FingerPrint fingerPrint) throws IOException {
        out.writeBoolean(fingerPrint != null);
        if (fingerPrint != null) {
            fingerPrint.write(out);
        }
    }

    public static FingerPrint readFingerPrint(DataInputStream in) throws IOException {
        return in.readBoolean() ? FingerPrint.read(in) : null;
    }

    public static void writeAnchor(DataOutputStream out, AnchorType anchor) throws IOException {
        out.writeBoolean(anchor != null);
        if (anchor != null) {
            anchor.write(out);
        }
    }

    public static AnchorType readAnchor(DataInputStream in) throws IOException {
        return in.readBoolean() ? AnchorType.read(in) : null;
    }
}
