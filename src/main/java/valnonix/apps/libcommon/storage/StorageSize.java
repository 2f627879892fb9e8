/*
 * Reports the block size, free bytes and total bytes of the filesystem that holds a path, using
 * StatFs. Counts are multiplied as BigInteger so large volumes cannot overflow. On API 18 and
 * later the long getters are used, and older versions fall back to the int getters. Any failure,
 * such as a missing path, is logged and returns null.
 */
package valnonix.apps.libcommon.storage;

import android.os.Build;
import android.os.StatFs;

import java.math.BigInteger;

import valnonix.apps.libcommon.logging.Logger;

public class StorageSize {
	private static final String TAG = "StorageSize";

	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private StorageSize() {
	}

	public static Long getBlockSize(String path) {
		try {
			StatFs fs = new StatFs(path);
			return blockSize(fs).longValue();
		}
		catch (Exception e) {
			Logger.error(TAG, "Unable to stat external memory: " + path);
		}
		return null;
	}

	public static BigInteger getAvailableBytes(String path) {
		try {
			StatFs fs = new StatFs(path);
			// Example: 1,000,000 available blocks of 4096 bytes give 4,096,000,000 bytes, more
			// than an int can hold.
			return getAvailableBlocks(fs).multiply(blockSize(fs));
		}
		catch (Exception e) {
			Logger.error(TAG, "Unable to stat external memory: " + path);
		}
		return null;
	}

	public static BigInteger getTotalBytes(String path) {
		try {
			StatFs fs = new StatFs(path);
			return getBlockCount(fs).multiply(blockSize(fs));
		}
		catch (Exception e) {
			Logger.error(TAG, "Unable to stat external memory: " + path);
		}
		return null;
	}

	private static BigInteger getAvailableBlocks(StatFs fs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return BigInteger.valueOf(fs.getAvailableBlocksLong());
		}
		return BigInteger.valueOf(fs.getAvailableBlocks());
	}

	private static BigInteger getBlockCount(StatFs fs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return BigInteger.valueOf(fs.getBlockCountLong());
		}
		return BigInteger.valueOf(fs.getBlockCount());
	}

	private static BigInteger blockSize(StatFs fs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return BigInteger.valueOf(fs.getBlockSizeLong());
		}
		return BigInteger.valueOf(fs.getBlockSize());
	}
}
