package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Where a rule's pattern must sit in the URL: "|" at the start or end, "||" at a domain start.
 */
public enum AnchorType {
    NoAnchoring,
    LeftAnchored,
    RightAnchored,
    LeftRightAnchored,
    DomainAnchored,
    DomainRightAnchored;

    public void write(DataOutputStream out) throws IOException {
        // The ordinal is the stored form. Reordering or inserting constants changes what stored
        // rules read back, so new ones go at the end.
        out.writeByte(ordinal());
    }

    public static AnchorType read(DataInputStream in) throws IOException {
        // readByte is signed; any value outside the constants is rejected.
        int ordinal = in.readByte();
        if (ordinal < 0 || ordinal >= values().length) {
            throw new IOException("Bad anchor type: " + ordinal);
        }
        return values()[ordinal];
    }
}
