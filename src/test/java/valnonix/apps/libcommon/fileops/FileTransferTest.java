/*
 * Tests the file browser's clipboard, FileTransfer. A selection is queued as copies or moves, then
 * pasted by enqueue into a target folder, with a listener told of each result. Copies keep their
 * sources and rename clashes, moves remove them, a cut into its own folder leaves it unchanged.
 * Failures raise FileOperationException with text from app resources.
 */
package valnonix.apps.libcommon.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The file browser's clipboard: copy or cut a selection, then paste it into a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Typed as FileQueue, so only that interface's calls are exercised.
     */
    private FileQueue clipboard;
    private Recorder recorder = new Recorder();
    private File from;
    private File to;

    @Before
    public void setUp() throws IOException
    {
        // Error messages come from app resources through ResourceMessages, which is why the
        // failure tests compare text.
        clipboard = new FileTransfer(new ResourceMessages(RuntimeEnvironment.getApplication()));
        from = tmp.newFolder("from");
        to = tmp.newFolder("to");
    }

    @Test
    public void copyPastesTreeKeepsSourcesAndGivesClashesAUniqueName() throws IOException
    {
        File clip = write(new File(from, "clip.mp4"), "new");
        File album = new File(from, "album");
        write(new File(album, "sub/a.jpg"), "jpg");
        write(new File(to, "clip.mp4"), "old");

        clipboard.enqueueCopies(Arrays.asList(clip, album));
        // enqueue with a folder does the paste and reports to the recorder.
        clipboard.enqueue(to, recorder);

        assertEquals("old", read(new File(to, "clip.mp4")));
        // The existing target keeps its content, and the pasted clash gets the lowest free number,
        // (1).
        assertEquals("new", read(new File(to, "clip (1).mp4")));
        assertEquals("jpg", read(new File(to, "album/sub/a.jpg")));
        assertTrue(clip.exists() && new File(album, "sub/a.jpg").exists());
        // A copy reports each copied file, in selection order, including a.jpg inside album, but
        // not the folders themselves.
        assertEquals(Arrays.asList(new File(to, "clip (1).mp4"), new File(to, "album/sub/a.jpg")), recorder.copied);
        assertTrue(recorder.moved.isEmpty());
        // A completed paste empties the clipboard.
        assertTrue(clipboard.isEmpty());
    }

    @Test
    public void cutMovesTreeAndRemovesSources() throws IOException
    {
        File album = new File(from, "album");
        write(new File(album, "a.jpg"), "jpg");

        clipboard.enqueueMoves(Collections.singletonList(album));
        clipboard.enqueue(to, recorder);

        assertFalse(album.exists());
        assertEquals("jpg", read(new File(to, "album/a.jpg")));
        assertTrue(recorder.copied.isEmpty());
        // A move reports the moved folder once, as album, not each file inside it.
        assertEquals(Collections.singletonList(new File(to, "album")), recorder.moved);
    }

    @Test
    public void pasteIntoOwnFolderDuplicatesACopyAndLeavesACut() throws IOException
    {
        File clip = write(new File(from, "clip.mp4"), "v");

        clipboard.enqueueMoves(Collections.singletonList(clip));
        // Cutting into the folder the file is already in changes nothing: the folder still holds
        // only clip.mp4.
        clipboard.enqueue(from, recorder);
        assertArrayEquals(new String[]{"clip.mp4"}, from.list());

        clipboard.enqueueCopies(Collections.singletonList(clip));
        clipboard.enqueue(from, recorder);
        // Copying into the same folder keeps the original and adds clip (1).mp4 beside it.
        assertEquals("v", read(new File(from, "clip (1).mp4")));
        assertEquals("v", read(clip));
    }

    @Test
    public void failsWithResourceTextWhenSourceIsGoneOrTargetFolderCannotBeWritten() throws IOException
    {
        File gone = new File(from, "gone.mp4");
        // A missing source fails the paste for moves and copies alike, with the same message
        // ending.
        clipboard.enqueueMoves(Collections.singletonList(gone));
        assertFailure("/gone.mp4 does not exist");

        clipboard.enqueueCopies(Collections.singletonList(gone));
        assertFailure("/gone.mp4 does not exist");

        // A plain file where the folder should be: nothing can be written below it, root or not.
        File blocked = write(new File(to, "blocked"), "");
        File clip = write(new File(from, "clip.mp4"), "v");
        clipboard.enqueueCopies(Collections.singletonList(clip));
        try {
            // The target path lies under a plain file, so the folder can never be created.
            clipboard.enqueue(new File(blocked, "sub"), recorder);
            fail();
        } catch (FileOperationException e) {
            assertEquals("Cannot write to " + new File(blocked, "sub").getPath(), e.getMessage());
        }
        // The failed copy leaves its source in place.
        assertTrue(clip.exists());
    }

    /**
     * Compares only the end of the message, since what comes before the file name depends on the
     * temporary folder.
     */
    private void assertFailure(String messageEnd)
    {
        try {
            clipboard.enqueue(to, recorder);
            fail();
        } catch (FileOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(messageEnd));
        }
    }

    private static File write(File file, String text) throws IOException
    {
        // Creates missing parent folders, so nested paths such as album/sub/a.jpg can be written
        // in one call.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Records like the file browser's PasteRecorder.
     */
    private static class Recorder extends NoOpProgressListener
    {
        /**
         * The targets passed to onCopied and onMoved, in the order the callbacks arrive.
         */
        List<File> copied = new ArrayList<>();
        List<File> moved = new ArrayList<>();

        @Override
        public void onCopied(File source, File target)
        {
            copied.add(target);
        }

        @Override
        public void onMoved(File source, File target)
        {
            moved.add(target);
        }
    }
}
