/*
 * Checks four things: lookup by extension regardless of case, the last dot winning over dots in
 * folder names, the wildcard fallback, and isOffice ignoring case. It runs under Robolectric
 * because MimeTypeMap is an Android class.
 */
package space.soldenix.smb2http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileToolTest {

    @Test
    public void typesComeFromTheExtensionOfPathsAndUrls() {
        assertEquals("video/mp4", FileTool.getMIMEType("/movies/Clip.MP4"));
        assertEquals("application/pdf", FileTool.getMIMEType("smb://127.0.0.1/share/a.b/paper.pdf"));
        assertEquals("*/*", FileTool.getMIMEType("/docs/README"));
        assertTrue(FileTool.isOffice("XLSX"));
        assertFalse(FileTool.isOffice("pdf"));
    }
}
