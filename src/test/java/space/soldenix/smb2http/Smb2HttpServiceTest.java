/*
 * Writes a ten-byte file into the Samba share and creates Smb2HttpService. It then fetches the
 * file over HTTP on port 7831 the way a player would: whole, and with several Range forms. It also
 * checks that the server answers again after onUnbind and stops answering after destroy.
 */
package space.soldenix.smb2http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import space.soldenix.soldenix_smb_explore.AppTestBase;

/** The HTTP bridge that Smb2HttpService keeps up, asked as a player asks it. */
public class Smb2HttpServiceTest extends AppTestBase {

    private static HttpURLConnection get(String range) throws IOException {
        // The URL carries the user, the password and the SMB host and share path between bars
        // after the port. The connection is only built here, so request headers can still be set.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7831/|" + USER + "|"
                + PASSWORD + "|127.0.0.1/share/m.txt").openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The server starts in the background. A refused connection throws IOException, which counts
     * as not ready until a 200 arrives or waitFor times out.
     */
    private static void waitForServer() throws InterruptedException {
        waitFor(() -> {
            try {
                return get(null).getResponseCode() == 200;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void servesTheWholeFileOrItsRangesAndRestartsADeadServerUntilDestroyed() throws Exception {
        write(new File(share(), "m.txt"), "0123456789");
        ServiceController<Smb2HttpService> service = Robolectric.buildService(Smb2HttpService.class).create();
        waitForServer();
        HttpURLConnection whole = get(null);
        assertEquals("0123456789", body(whole));
        assertEquals("text/plain", whole.getContentType());
        assertNotNull(whole.getHeaderField("Last-Modified"));

        // A closed range on the 10-byte file "0123456789": bytes 2 to 4 inclusive give a 206 with
        // "234".
        HttpURLConnection middle = get("bytes=2-4");
        assertEquals(206, middle.getResponseCode());
        assertEquals("bytes 2-4/10", middle.getHeaderField("Content-Range"));
        assertEquals("234", body(middle));
        HttpURLConnection rest = get("bytes=7-");
        assertEquals("bytes 7-9/10", rest.getHeaderField("Content-Range"));
        assertEquals("789", body(rest));
        // A suffix range asks for the last 3 bytes, which are positions 7 to 9.
        HttpURLConnection suffix = get("bytes=-3");
        assertEquals("bytes 7-9/10", suffix.getHeaderField("Content-Range"));
        assertEquals("789", body(suffix));
        // A suffix longer than the file is cut to the whole file, 0-9.
        HttpURLConnection longSuffix = get("bytes=-20");
        assertEquals("bytes 0-9/10", longSuffix.getHeaderField("Content-Range"));
        assertEquals("0123456789", body(longSuffix));
        // A start at 10 equals the length, so no byte can be served and the answer is 416.
        assertEquals(416, get("bytes=10-").getResponseCode());

        // Called directly on the service. The following waitForServer requires the server to
        // answer 200 again afterwards.
        service.get().onUnbind(new Intent());
        waitForServer();
        service.destroy();
        // Gives the server time to close after destroy. After that, a connection attempt must fail
        // with IOException.
        Thread.sleep(1500);
        assertThrows(IOException.class, () -> get(null).getResponseCode());
    }
}
