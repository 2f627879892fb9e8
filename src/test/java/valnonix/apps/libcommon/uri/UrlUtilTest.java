/*
 * Checks how a file extension is taken from a URL, and how a scheme is added to an address that
 * has none.
 */
package valnonix.apps.libcommon.uri;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilTest
{
    @Test
    public void fileExtensionIsTheTokenAfterTheLastDot()
    {
        // Expected results: text after a semicolon and the query are ignored, the last dot of the
        // path decides, a leading dash before the extension is dropped, and a trailing dot, a path
        // with no dot or a string that is not a URL each give an empty string.
        assertEquals("mp4", UrlUtil.getFileExtension("http://h.com/a.mp4;x"));
        assertEquals("gz", UrlUtil.getFileExtension("http://h.com/v.tar.gz?x=1.avi"));
        assertEquals("m", UrlUtil.getFileExtension("http://h.com/a.m"));
        assertEquals("ts", UrlUtil.getFileExtension("http://h.com/a.-ts"));
        assertEquals("", UrlUtil.getFileExtension("http://h.com/a."));
        assertEquals("", UrlUtil.getFileExtension("http://h.com/video"));
        assertEquals("", UrlUtil.getFileExtension("not a url.mp4"));
    }

    @Test
    public void hostWithAPortGetsAScheme()
    {
        assertEquals("https://192.168.1.1:8080", UrlUtil.ensureScheme("192.168.1.1:8080"));
        assertEquals("https://example.com:8443/path", UrlUtil.ensureScheme("example.com:8443/path"));
        assertEquals("https://localhost:8080/", UrlUtil.ensureScheme("localhost:8080/"));
    }

    @Test
    public void aSchemeTheUrlParserDoesNotKnowIsKeptBeforeItsSlashes()
    {
        assertEquals("myapp://open/item", UrlUtil.ensureScheme("myapp://open/item"));
    }
}
