/*
 * Tests FileUtils' path helpers and FileJoiner. It covers sub-path checks, extensions of file
 * paths and URLs, naming free files with the lowest number, and joining parts into one file.
 */
package valnonix.apps.libcommon.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import valnonix.apps.libcommon.fileops.FileOperationException;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void isSubPathMeansFirstInsideOrEqualToSecond() {
		assertTrue(FileUtils.isSubPath(new File("/storage/sd/Download/a.mp4"), new File("/storage/sd")));
		// A trailing slash does not matter, and a path counts as inside itself.
		assertTrue(FileUtils.isSubPath(new File("/storage/sd/"), new File("/storage/sd")));
		assertTrue(FileUtils.isSubPath(new File("/storage/sd"), new File("/")));
		assertFalse(FileUtils.isSubPath(new File("/storage/sd"), new File("/storage/sd/Download")));
		// Matching is by whole path components, so /storage/sdcard1 is not under /storage/sd
		// despite the shared prefix.
		assertFalse(FileUtils.isSubPath(new File("/storage/sdcard1"), new File("/storage/sd")));
	}

	@Test
	public void extensionsOfNamesAndUrls() {
		assertEquals("mp4", FileUtils.getExtension("/a/clip.part.mp4"));
		// Only the last path segment is searched, so the dot in a.b is ignored. A leading dot, as
		// in .nomedia, is not an extension.
		assertEquals("", FileUtils.getExtension("/a.b/README"));
		assertEquals("", FileUtils.getExtension(".nomedia"));
		// A URL's query and fragment are dropped first, so the dots in a.b/c and 1.5 are ignored.
		assertEquals("ts", FileUtils.getExtension("http://h.com/v/seg-1.ts?token=a.b/c#t=1.5"));
		assertEquals("m3u8", FileUtils.getExtension("https://h.com/index.m3u8#x.y"));
		// A dot in the query does not count: the path /live has no extension.
		assertEquals("", FileUtils.getExtension("https://h.com/live?file=x.ts"));
		assertFalse(FileUtils.hasExtension("/a/clip"));
		// Only the last extension is removed, so clip.part keeps its inner dot.
		assertEquals("clip.part", FileUtils.getBaseName("/a/clip.part.mp4"));
		// Takes the last path part and drops the characters :, ? and *.
		assertEquals("a.txt", FileUtils.toFileName("/v/a:?*.txt"));
	}

	@Test
	public void uniqueNameTakesTheLowestFreeNumber() throws IOException {
		File folder = tmp.getRoot();
		// A name that is still free comes back unchanged.
		assertEquals(new File(folder, "a.txt"), FileUtils.generateUniqueFile(folder.getPath(), "a.txt"));
		new File(folder, "a.txt").createNewFile();
		new File(folder, "a (1).txt").createNewFile();
		new File(folder, "notes").createNewFile();
		// a.txt and a (1).txt exist, so the lowest free number is 2, placed before the extension.
		assertEquals(new File(folder, "a (2).txt"), FileUtils.generateUniqueFile(folder.getPath(), "a.txt"));
		// Without an extension, the number goes at the end of the name.
		assertEquals(new File(folder, "notes (1)"), FileUtils.generateUniqueFile(folder.getPath(), "notes"));
		// Generating a name does not create the file.
		assertFalse(new File(folder, "a (2).txt").exists());
	}

	@Test
	public void joinerAppendsPartsInOrderAndRefusesItsOwnOutput() throws IOException {
		File one = write("1.ts", "ab");
		File two = write("2.ts", "cd");
		File output = new File(tmp.getRoot(), "out/video.ts");

		// The output's folder "out" does not exist yet; the join has to create it for the read
		// below to succeed.
		new FileJoiner(Arrays.asList(one, two), output, true, true, true).join();

		assertEquals("abcd", new String(Files.readAllBytes(output.toPath()), "UTF-8"));
		// After a successful join, both part files are gone.
		assertFalse(one.exists() || two.exists());
		try {
			// A list whose only part is the output itself is refused with FileOperationException,
			// and the file keeps its content.
			new FileJoiner(Arrays.asList(output), output, true, true, true).join();
			fail();
		} catch (FileOperationException e) {
			assertEquals("abcd", new String(Files.readAllBytes(output.toPath()), "UTF-8"));
		}
	}

	private File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
