/*
 * Summarizes a string or token list as a 64-bit set holding one bit for each letter, digit, '_' or
 * '-' it contains. This lets a rule be rejected quickly when a URL lacks a character the rule
 * needs. Other characters are ignored, and repeated characters set the same bit. The value
 * round-trips as a single long through write and read.
 */
package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import valnonix.apps.vd.adblock.engine.serialization.Persistable;

public class FingerPrint implements Persistable {

    private long bits = 0;

    private FingerPrint(long bits) {
        super();
        this.bits = bits;
    }

    public FingerPrint(String str) {
        addFromString(str);
    }

    public FingerPrint(List<PatternToken> data) {
        addAllFromList(data);
    }

    // True when every character bit of that fingerprint is also set in this one
    public boolean contains(FingerPrint that) {
        // For example, a rule built from "ad" has bits 0 and 3. A URL fingerprint with bits 0 to 5
        // contains it, but one without bit 3 does not. An empty rule fingerprint is contained in
        // every fingerprint.
        if ((this.bits & that.bits) == that.bits) {
            return true;
        }
        return false;
    }

    private void addAllFromList(List<PatternToken> data) {
        for (PatternToken token : data) {
            addFromString(token.getText());
        }
    }

    private void addFromString(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int idx = charToIndex(c);
            if (idx == -1) {
                continue;
            }
            bits |= (1L << idx);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        int zeros = Long.numberOfLeadingZeros(bits);
        for (int i = 0; i < zeros; i++) {
            sb.append('0');
        }
        return "fingerPrint: " + sb.append(Long.toBinaryString(bits));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FingerPrint that = (FingerPrint) o;
        if (bits != that.bits) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so only a-z and A-F affect the hash; equal fingerprints
        // still hash alike.
        return (int) bits;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeLong(bits);
    }

    public static FingerPrint read(DataInputStream in) throws IOException {
        return new FingerPrint(in.readLong());
    }

    /**
     * Indices run a-z 0 to 25, A-Z 26 to 51, 0-9 52 to 61, '_' 62 and '-' 63, so every result fits
     * in the long; for example, 'B' gives 27.
     */
    private int charToIndex(char c) {
        // alpha-numeric (a-z, A-Z, 0-9) and symbols '_' and '-'
        int idx = 0;
        if (c >= 'a' && c <= 'z') {
            return idx + (c - 'a');
        }
        idx += 26;
        if (c >= 'A' && c <= 'Z') {
            return idx + (c - 'A');
        }
        idx += 26;
        if (c >= '0' && c <= '9') {
            return idx + (c - '0');
        }
        idx += 10;
        if (c == '_' || c == '-') {
            if (c == '_') {
                return idx + 0;
            } else {
                return idx + 1;
            }
        }
        return -1;
    }

}
