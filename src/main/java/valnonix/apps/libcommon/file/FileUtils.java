package valnonix.apps.libcommon.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for paths, names and extensions, and a few plain file system queries.
 */
public class FileUtils {
	public static final String SEPARATOR = "/";

	/**
	 * The "no path matched" value; shorter than any real path.
	 */
	public static final String DEFAULT_PATH = "";

	/**
	 * The character class removed by toFileName: backslash, slash, colon, * ? " < > | and control
	 * characters 0x00 to 0x1f.
	 */
	private static final String INVALID_NAME_CHARS = "[\\\\/:*?\"<>|\\x00-\\x1f]";

	private FileUtils() {
	}

	/**
	 * Canonical form without a trailing separator; the root stays "/".
	 */
	public static String normalizePath(String path) {
		String normalized;
		try {
			// The canonical path resolves "." and "..". If that fails, the absolute path is used
			// without resolving them.
			normalized = new File(path).getCanonicalPath();
		} catch (IOException e) {
			normalized = new File(path).getAbsolutePath();
		}
		while (normalized.length() > 1 && normalized.endsWith(SEPARATOR)) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * True when file lies inside dir or is dir itself, compared by canonical path.
	 */
	public static boolean isSubPath(File file, File dir) {
		String filePath = normalizePath(file.getPath());
		String dirPath = normalizePath(dir.getPath());
		if (filePath.equals(dirPath)) {
			return true;
		}
		// The separator is appended so that "/a/bc" does not count as lying inside "/a".
		return filePath.startsWith(dirPath.endsWith(SEPARATOR) ? dirPath : dirPath + SEPARATOR);
	}

	public static String getParent(String path) {
		return new File(path).getParent();
	}

	public static File getParentDirectory(File file) {
		return file.getAbsoluteFile().getParentFile();
	}

	/**
	 * True at the file system root, where there is no parent to go up to.
	 */
	public static boolean isRoot(String path) {
		// A null or empty path also counts as root.
		return path == null || path.isEmpty() || new File(path).getParent() == null;
	}

	/**
	 * Last segment of a path or URL path.
	 */
	public static String getName(String path) {
		int index = path.lastIndexOf(SEPARATOR);
		// For example, "/a/b.txt" gives "b.txt", and a path that ends in "/" gives "".
		return index == -1 ? path : path.substring(index + 1);
	}

	/**
	 * The extension without the dot, "" when there is none. A URL's query and fragment are
	 * ignored, e.g. "http://h/a/seg1.ts?t=1#x" gives "ts".
	 */
	public static String getExtension(String path) {
		String name = getName(stripQuery(path));
		int index = name.lastIndexOf('.');
		// The index must be above 0, so a leading dot as in ".hidden" is part of the name, not an
		// extension.
		return index > 0 ? name.substring(index + 1) : "";
	}

	public static boolean hasExtension(String path) {
		return !getExtension(path).isEmpty();
	}

	/**
	 * The name without its extension, e.g. "/a/clip.part.ts" gives "clip.part".
	 */
	public static String getBaseName(String path) {
		String name = getName(path);
		String extension = getExtension(name);
		return extension.isEmpty() ? name : name.substring(0, name.length() - extension.length() - 1);
	}

	public static String withExtension(String name, String extension) {
		return name + "." + extension;
	}

	public static boolean isHiddenName(String name) {
		return name.startsWith(".");
	}

	/**
	 * The last segment with the characters that file names cannot hold removed.
	 */
	public static String toFileName(String path) {
		if (path == null) {
			return null;
		}
		// Only the last segment is kept before the regex runs, e.g. "x/b:c.txt" gives "bc.txt".
		return getName(path).replaceAll(INVALID_NAME_CHARS, "");
	}

	/**
	 * Readable form of a storage path: without a trailing separator.
	 */
	public static String toDisplayName(String path) {
		String name = path;
		while (name.length() > 1 && name.endsWith(SEPARATOR)) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	public static File getFile(String dir, String name) {
		return new File(dir, name);
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * Length in bytes, 0 when the file is absent.
	 */
	public static long getSize(String path) {
		return new File(path).length();
	}

	/**
	 * The children of a folder; an empty list when it cannot be read.
	 */
	public static List<File> listFiles(String dir) {
		File[] files = new File(dir).listFiles();
		// The array is copied into a new ArrayList, so callers may add to or remove from the
		// result.
		return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
	}

	/**
	 * An existing, readable folder.
	 */
	public static boolean isUsable(String dir) {
		File file = new File(dir);
		return file.isDirectory() && file.canRead();
	}

	public static boolean isReadOnly(String dir) {
		// This is also true for a path that does not exist, because canWrite returns false there.
		return !new File(dir).canWrite();
	}

	/**
	 * A file in the folder that does not exist yet: the name itself when free, else
	 * "name (n).ext" with the lowest free n.
	 */
	public static File generateUniqueFile(String folder, String name) throws IOException {
		File dir = new File(folder);
		if (!dir.isDirectory()) {
			throw new IOException("Not a folder: " + folder);
		}
		File file = new File(dir, name);
		String extension = getExtension(name);
		String baseName = getBaseName(name);
		// Counts up from 1: with "a.txt" and "a (1).txt" taken, this gives "a (2).txt". The file
		// is not created, so the name is only known to be free at the time of the check.
		for (int n = 1; file.exists(); n++) {
			String uniqueName = baseName + " (" + n + ")";
			file = new File(dir, extension.isEmpty() ? uniqueName : withExtension(uniqueName, extension));
		}
		return file;
	}

	public static void rename(File from, File to) throws IOException {
		// renameTo reports failure only by returning false, so this turns that result into an
		// exception.
		if (!from.renameTo(to)) {
			throw new IOException("Cannot rename " + from + " to " + to);
		}
	}

	private static String stripQuery(String path) {
		int end = path.length();
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query != -1) {
			end = query;
		}
		// The path is cut at whichever of ? and # comes first, e.g. "a.ts#x?y" gives "a.ts".
		if (fragment != -1 && fragment < end) {
			end = fragment;
		}
		return path.substring(0, end);
	}
}
