/*
 * Checks that saving a data URL over an existing file replaces its content rather than writing
 * over the start of it.
 */
package valnonix.apps.libcommon.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataUrlTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savingOverALongerFileLeavesOnlyTheNewContent() throws IOException
    {
        File file = tmp.newFile("note.txt");
        // The old text is longer than the new payload, so any bytes left past the new content
        // would show in the read-back.
        Files.write(file.toPath(), "an older and longer text".getBytes(StandardCharsets.UTF_8));

        assertTrue(DataUrl.saveToFile("data:text/plain,new", file.getPath()));
        assertEquals("new", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
