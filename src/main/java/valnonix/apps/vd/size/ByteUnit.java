package valnonix.apps.vd.size;

/**
 * Binary size units (1024 steps): the symbol stands after a number with a space ("1.5 MB/s"),
 * the suffix is appended right after it ("1.50 MB").
 */
public enum ByteUnit {
    BYTE(1L, "B"),
    KILO_BYTE(1024L, "KB"),
    MEGA_BYTE(1024L * 1024L, "MB"),
    GIGA_BYTE(1024L * 1024L * 1024L, "GB");

    private final long byteCount;
    private final String symbol;

    ByteUnit(long byteCount, String symbol) {
        this.byteCount = byteCount;
        this.symbol = symbol;
    }

    public long getByteCount() {
        return byteCount;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The symbol with a leading space, for example " KB", so it can be appended directly to a
     * number.
     */
    public String getSuffix() {
        return " " + symbol;
    }
}
