/*
 * Formats byte counts for display. formatSize prints a per-second rate. formatSizeShort and
 * formatProgress hand number formatting and unit choice to FileSizeFormatter, and the percent and
 * file-count variants append a percentage from ProgressMath.
 */
package valnonix.apps.vd.helper;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.libcommon.progress.ProgressMath;
import valnonix.apps.vd.size.ByteUnit;

public class SizeFormatter {

    public static String formatSize(long sizeBytes) {
        String format;
        String formatValue;
        // Every formatSize result ends with a slash and this localized second unit, so it reads as
        // a rate.
        String perSecondUnit = MyApplication.getInstance().getString(R.string.secondSiUnit);
        // Integer division, so the mega branch is taken for any size of at least one MEGA_BYTE
        // count; smaller sizes, including 0, use KILO_BYTE units.
        long sizeInMegaBytes = sizeBytes / ByteUnit.MEGA_BYTE.getByteCount();
        if (sizeInMegaBytes > 0) {
            format = "%.1f %s/%s";
            formatValue = String.format(format,
                    sizeBytes / (double) ByteUnit.MEGA_BYTE.getByteCount(),
                    ByteUnit.MEGA_BYTE.getSymbol(),
                    perSecondUnit);
        } else {
            format = "%d %s/%s";
            // This branch truncates to whole KILO_BYTE units, so anything below one KILO_BYTE
            // count prints 0.
            formatValue = String.format(format,
                    sizeBytes / ByteUnit.KILO_BYTE.getByteCount(),
                    ByteUnit.KILO_BYTE.getSymbol(),
                    perSecondUnit);
        }
        return formatValue;
    }

    public static String formatSizeShort(long sizeBytes) {
        // Number and unit suffix are joined with no space between them.
        return String.format("%s%s",
                FileSizeFormatter.formatSize(sizeBytes),
                FileSizeFormatter.getSizeUnitSuffix(sizeBytes));
    }

    public static String formatProgress(long downloadedBytes, long totalBytes) {
        // The unit is picked from the total alone, so the downloaded part uses the same unit even
        // when it is much smaller.
        ByteUnit targetSizeUnit = FileSizeFormatter.getSizeUnit(totalBytes);
        return String.format("%s / %s%s",
                FileSizeFormatter.formatSizeIn(downloadedBytes, targetSizeUnit),
                FileSizeFormatter.formatSizeIn(totalBytes, targetSizeUnit),
                targetSizeUnit.getSymbol());
    }

    public static String formatPercentProgress(long downloadedBytes, long totalBytes) {
        // The doubled percent sign prints a literal percent after the number.
        return String.format("%s (%d%%)", formatProgress(downloadedBytes, totalBytes),
                ProgressMath.percent(downloadedBytes, totalBytes));
    }

    public static String formatFileCount(long downloadedCount, long totalCount) {
        return String.format("%d/%d %s (%d%%)", downloadedCount, totalCount,
                MyApplication.getInstance().getString(R.string.filesTxt),
                ProgressMath.percent(downloadedCount, totalCount));
    }

}
