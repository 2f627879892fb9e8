/*
 * Formats byte counts as numbers in the largest unit that holds at least one whole unit, and
 * formatSizeWithUnit appends that unit's suffix.
 */
package valnonix.apps.vd.helper;

import valnonix.apps.vd.size.ByteUnit;

public class FileSizeFormatter {

    public static String formatSize(long sizeInBytes) {
        ByteUnit sizeUnit = getSizeUnit(sizeInBytes);
        return formatSizeIn(sizeInBytes, sizeUnit);
    }

    public static String formatSizeIn(long sizeInBytes, ByteUnit byteUnit) {
        final String sizeFormat = "%.2f";
        return formatSizeWithPattern(sizeFormat, sizeInBytes, byteUnit);
    }

    public static String formatSizeWithPattern(String pattern, long sizeInBytes, ByteUnit byteUnit) {
        String formattedSize;
        // An exact multiple of the unit prints as an integer; any remainder switches to the
        // pattern, so 3 units give 3 but 3.5 units give 3.50 under the default two-decimal
        // pattern, with the decimal separator of the default locale.
        if (sizeInBytes % byteUnit.getByteCount() > 0) {
            formattedSize = String.format(pattern, ((double) sizeInBytes) / byteUnit.getByteCount());
        } else {
            formattedSize = String.format("%d", sizeInBytes / byteUnit.getByteCount());
        }

        return formattedSize;
    }

    public static ByteUnit getSizeUnit(long sizeInBytes) {
        ByteUnit byteUnit;
        // Checked from the largest unit down, so the first unit that divides into at least 1 wins;
        // sizes of zero or below fall through to bytes.
        if (sizeInBytes / ByteUnit.GIGA_BYTE.getByteCount() > 0) {
            byteUnit = ByteUnit.GIGA_BYTE;
        } else if (sizeInBytes / ByteUnit.MEGA_BYTE.getByteCount() > 0) {
            byteUnit = ByteUnit.MEGA_BYTE;
        } else if (sizeInBytes / ByteUnit.KILO_BYTE.getByteCount() > 0) {
            byteUnit = ByteUnit.KILO_BYTE;
        } else {
            byteUnit = ByteUnit.BYTE;
        }

        return byteUnit;
    }

    public static String getSizeUnitSuffix(long size) {
        return getSizeUnit(size).getSuffix();
    }

    public static String formatSizeWithUnit(long sizeInBytes) {
        String sizeText = formatSize(sizeInBytes);
        return String.format("%s%s", sizeText, getSizeUnitSuffix(sizeInBytes));
    }
}
