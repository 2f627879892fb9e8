/*
 * Sorts file extensions into FileType categories through a fixed lowercase table, with a regex
 * fallback for numbered archive parts. getFileType and isArchive consult the table first and then
 * archivePatterns, while isImage, isAudio, isVideo and isMedia use only the table. isM3u8, isTs
 * and isM4s compare against one extension each. Every lookup lowercases its input first, so "JPG"
 * and "jpg" agree, and a null extension throws NullPointerException.
 */
package valnonix.apps.libcommon.file;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * MimeTypes maps common file extensions to file types.
 */
@SuppressLint("DefaultLocale")
public class MimeTypes {
	/**
	 * Built by an anonymous HashMap subclass whose instance initializer runs the puts, then
	 * wrapped as unmodifiable, so any later put throws UnsupportedOperationException. Keys must be
	 * lowercase because callers lowercase before get.
	 */
	private static Map<String, FileType> typeByExtension =
		Collections.unmodifiableMap(new HashMap<String, FileType>() {{
			put("bz2", 		FileType.ARCHIVE);
			put("bzip2", 	FileType.ARCHIVE);
			put("gz", 		FileType.ARCHIVE);
			put("gzip", 	FileType.ARCHIVE);
			put("tar", 		FileType.ARCHIVE);
			put("tgz", 		FileType.ARCHIVE);
			put("tbz2", 	FileType.ARCHIVE);
			put("7z", 		FileType.ARCHIVE);
			put("z", 		FileType.ARCHIVE);
			put("zip", 		FileType.ARCHIVE);
			put("sit", 		FileType.ARCHIVE);
			put("ace", 		FileType.ARCHIVE);
			put("iso", 		FileType.ARCHIVE);
			put("cab", 		FileType.ARCHIVE);
			// Images
			put("jpg", 		FileType.IMAGE);
			put("jpeg", 	FileType.IMAGE);
			put("gif", 		FileType.IMAGE);
			put("png", 		FileType.IMAGE);
			put("svg", 		FileType.IMAGE);
			put("psd", 		FileType.IMAGE);
			put("pdd", 		FileType.IMAGE);
			put("tif", 		FileType.IMAGE);
			put("tiff", 	FileType.IMAGE);
			put("bmp", 		FileType.IMAGE);
			put("ai", 		FileType.IMAGE);
			put("dib", 		FileType.IMAGE);
			put("dwg", 		FileType.IMAGE);
			put("ico", 		FileType.IMAGE);
			// Audio
			put("3ga", 		FileType.AUDIO);
			put("aa", 		FileType.AUDIO);
			put("aa3", 		FileType.AUDIO);
			put("aax", 		FileType.AUDIO);
			put("ra", 		FileType.AUDIO);
			put("ram", 		FileType.AUDIO);
			put("rax", 		FileType.AUDIO);
			put("aif", 		FileType.AUDIO);
			put("aiff", 	FileType.AUDIO);
			put("aifc", 	FileType.AUDIO);
			put("mp2", 		FileType.AUDIO);
			put("mp3", 		FileType.AUDIO);
			put("mpa", 		FileType.AUDIO);
			put("mpc", 		FileType.AUDIO);
			put("mp_", 		FileType.AUDIO);
			put("mpu", 		FileType.AUDIO);
			put("m1a", 		FileType.AUDIO);
			put("m2a", 		FileType.AUDIO);
			put("m4a", 		FileType.AUDIO);
			put("m4p", 		FileType.AUDIO);
			put("m4r", 		FileType.AUDIO);
			put("wav", 		FileType.AUDIO);
			put("aac", 		FileType.AUDIO);
			put("vob", 		FileType.AUDIO);
			put("ogg", 		FileType.AUDIO);
			put("dvf", 		FileType.AUDIO);
			put("wma", 		FileType.AUDIO);
			put("mid", 		FileType.AUDIO);
			put("midi", 	FileType.AUDIO);
			put("flac", 	FileType.AUDIO);
			put("snd", 		FileType.AUDIO);
			put("pcast", 	FileType.AUDIO);
			put("caff", 	FileType.AUDIO);
			// Video
			put("3gp", 		FileType.VIDEO);
			put("3gpp", 	FileType.VIDEO);
			put("wmv", 		FileType.VIDEO);
			put("avi", 		FileType.VIDEO);
			put("mpg", 		FileType.VIDEO);
			put("mpeg", 	FileType.VIDEO);
			put("mp4", 		FileType.VIDEO);
			put("m15", 		FileType.VIDEO);
			put("m1v", 		FileType.VIDEO);
			put("m21", 		FileType.VIDEO);
			put("m2v", 		FileType.VIDEO);
			put("m2t", 		FileType.VIDEO);
			put("m2ts", 	FileType.VIDEO);
			put("m2p", 		FileType.VIDEO);
			put("m4v", 		FileType.VIDEO);
			put("m4u", 		FileType.VIDEO);
			put("m4e",		FileType.VIDEO);
			put("m4s", 	FileType.VIDEO);
			put("mov", 		FileType.VIDEO);
			put("mkv", 		FileType.VIDEO);
			put("ts", 		FileType.VIDEO);
			put("tp", 		FileType.VIDEO);
			put("qt", 		FileType.VIDEO);
			put("rm", 		FileType.VIDEO);
			put("rmvb", 	FileType.VIDEO);
			put("flv", 		FileType.VIDEO);
			put("divx", 	FileType.VIDEO);
			put("xvid", 	FileType.VIDEO);
			put("webm", 	FileType.VIDEO);
			// Playlist extensions are typed as VIDEO, so isVideo and isMedia return true for m3u
			// and m3u8.
			put("m3u", 		FileType.VIDEO);
			put("m3u8",		FileType.VIDEO);
			// Documents
			put("dat", 		FileType.DOCUMENT);
			put("pdf", 		FileType.DOCUMENT);
			put("doc", 		FileType.DOCUMENT);
			put("dot", 		FileType.DOCUMENT);
			put("docx", 	FileType.DOCUMENT);
			put("docm", 	FileType.DOCUMENT);
			put("dotx", 	FileType.DOCUMENT);
			put("xl", 		FileType.DOCUMENT);
			put("xlc", 		FileType.DOCUMENT);
			put("xls", 		FileType.DOCUMENT);
			put("xlsx", 	FileType.DOCUMENT);
			put("xlsm", 	FileType.DOCUMENT);
			put("xlt", 		FileType.DOCUMENT);
			put("xltx", 	FileType.DOCUMENT);
			put("xltm", 	FileType.DOCUMENT);
			put("ppt", 		FileType.DOCUMENT);
			put("pptx", 	FileType.DOCUMENT);
			put("pps", 		FileType.DOCUMENT);
			put("ppsx", 	FileType.DOCUMENT);
			put("txt", 		FileType.DOCUMENT);
			put("rtf", 		FileType.DOCUMENT);
			put("chm", 		FileType.DOCUMENT);
			put("ps", 		FileType.DOCUMENT);
			put("eps", 		FileType.DOCUMENT);
			put("pub", 		FileType.DOCUMENT);
			put("md", 		FileType.DOCUMENT);
			put("wp", 		FileType.DOCUMENT);
			put("csv", 		FileType.DOCUMENT);
			put("pxl", 		FileType.DOCUMENT);
			put("psw", 		FileType.DOCUMENT);
			put("odt", 		FileType.DOCUMENT);
			put("odm", 		FileType.DOCUMENT);
			put("ott", 		FileType.DOCUMENT);
			put("odp", 		FileType.DOCUMENT);
			put("odf", 		FileType.DOCUMENT);
			put("log", 		FileType.DOCUMENT);
			put("conf", 	FileType.DOCUMENT);
			// Application
			put("app", 		FileType.APPLICATION);
			put("apk", 		FileType.APPLICATION);
			// "cab" was already put as ARCHIVE above; this later put replaces it, so
			// getFileType("cab") gives APPLICATION and isArchive("cab") is false.
			put("cab", 		FileType.APPLICATION);
			put("exe", 		FileType.APPLICATION);
			put("msi", 		FileType.APPLICATION);
			put("bat", 		FileType.APPLICATION);
			put("sh", 		FileType.APPLICATION);
			put("pkg", 		FileType.APPLICATION);
			put("jar", 		FileType.APPLICATION);
			put("swf", 		FileType.APPLICATION);
			// Torrent
			put("torrent", 	FileType.TORRENT);
		}});
	/**
	 * File type like .r00 ,.r01, .r02 for example.
	 */
	private static List<Pattern> archivePatterns = Arrays.asList(Pattern.compile("r\\d+"));
	
	/**
	 * OTHER is never stored in the table; it comes only from guessFileType when no pattern
	 * matches.
	 */
	public enum FileType { ARCHIVE, IMAGE, AUDIO, VIDEO, DOCUMENT, APPLICATION, TORRENT, OTHER }
	
	/**
	 * Example: "R01" lowercases to "r01", is missing from the table and matches r\d+, giving
	 * ARCHIVE; "xyz" gives OTHER; "Mp3" gives AUDIO from the table.
	 */
	public static FileType getFileType(String extension) {
		FileType type = typeByExtension.get(extension.toLowerCase());
		return type == null ? guessFileType(extension.toLowerCase()) : type;
	}
	
	// Unknown extensions are only checked against the archive patterns
	private static FileType guessFileType(String extension) {
		if (matchesArchivePattern(extension))
			return FileType.ARCHIVE;
		return FileType.OTHER;
	}
	
	/**
	 * Check if file extension represents an archive file or not.
	 * @param extension File extension.
	 * @return True if extension matches an archive type file, else false.
	 */
	public static boolean isArchive(String extension) {
		// A table hit of ARCHIVE returns true; any other result, even a known non-archive type,
		// falls through to the patterns. Example: "zip" and "r7" are true, "cab" is false.
		FileType type = typeByExtension.get(extension.toLowerCase());
		return type != null && type == FileType.ARCHIVE ?
			true :
			matchesArchivePattern(extension.toLowerCase());
	}
	
	/**
	 * matches() needs the whole extension to fit, so "r01" matches but "rar" and "r01x" do not.
	 */
	private static boolean matchesArchivePattern(String extension) {
		for (Pattern pattern : archivePatterns) {
			if (pattern.matcher(extension).matches())
				return true;
		}
		return false;
	}
	
	/**
	 * Table only: unknown extensions give false, and pattern-only archives are never images, audio
	 * or video.
	 */
	public static boolean isImage(String extension) {
		return hasType(extension, FileType.IMAGE);
	}
	
	public static boolean isAudio(String extension) {
		return hasType(extension, FileType.AUDIO);
	}
	
	public static boolean isVideo(String extension) {
		return hasType(extension, FileType.VIDEO);
	}
	
	/**
	 * True for anything in the table as VIDEO or AUDIO, including ts, m4s and the playlist
	 * extensions.
	 */
	public static boolean isMedia(String extension) {
		return isVideo(extension) || isAudio(extension);
	}

	/**
	 * These three compare the lowercased text directly and do not depend on the table.
	 */
	public static boolean isM3u8(String extension) {
		return extension.toLowerCase().equals("m3u8");
	}

	public static boolean isTs(String extension) {
		return extension.toLowerCase().equals("ts");
	}

	public static boolean isM4s(String extension) {
		return extension.toLowerCase().equals("m4s");
	}

	private static boolean hasType(String extension, FileType type) {
		FileType foundType = typeByExtension.get(extension.toLowerCase());
		return foundType != null && foundType == type;
	}
}
