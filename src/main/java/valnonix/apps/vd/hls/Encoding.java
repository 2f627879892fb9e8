/*
 * Maps each supported playlist text encoding to its Java Charset, looked up on every call.
 */
package valnonix.apps.vd.hls;

import java.nio.charset.Charset;

public enum Encoding {
    UTF_8("UTF-8");

    private final String charsetName;

    Encoding(String charsetName) {
        this.charsetName = charsetName;
    }

    public Charset getCharset() {
        return Charset.forName(charsetName);
    }
}
