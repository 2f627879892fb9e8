/*
 * Checks that TempFileCleaner deletes a folder and everything below it, passing each removed file
 * and folder to its listener's onDeleted, and that cleaning a path that does not exist returns
 * without throwing.
 */
package valnonix.apps.libcommon.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class TempFileCleanerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletesFolderTreeReportingEachDeletedFile() throws IOException {
		File folder = tmp.newFolder("album");
		File sub = new File(folder, "sub");
		sub.mkdirs();
		File a = new File(folder, "a.jpg");
		File b = new File(sub, "b.jpg");
		a.createNewFile();
		b.createNewFile();
		final List<File> deleted = new ArrayList<>();

		new TempFileCleaner(folder, new NoOpProgressListener() {
			@Override
			public void onDeleted(File target) {
				deleted.add(target);
			}
		}).clean();

		assertFalse(folder.exists());
		// Comparing as sets ignores order and duplicates, so this only proves that each of the
		// four entries was reported.
		assertEquals(new HashSet<>(Arrays.asList(folder, sub, a, b)), new HashSet<>(deleted));
		// Children are reported before the folder that held them.
		assertEquals(folder, deleted.get(deleted.size() - 1));
	}

	@Test
	public void cleaningAMissingPathDoesNothing() {
		// Has no assertion: the test fails only if clean throws.
		new TempFileCleaner(new File(tmp.getRoot(), "gone").getPath()).clean();
	}
}
