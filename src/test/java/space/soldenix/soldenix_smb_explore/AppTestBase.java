/*
 * Helpers shared by the tests. share starts a private Samba once per JVM through a script and
 * empties its share folder. Other helpers write and read files, store SMB credentials in the app's
 * preferences, and start MainActivity. They also find list rows by title and simulate taps, long
 * presses, menu picks and pastes. Most of them rest on waitFor, which runs the main looper in 20
 * ms steps while background threads work, and fails after 30 seconds.
 */
package space.soldenix.soldenix_smb_explore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import space.soldenix.soldenix_smb_explore.adapter_models.LVFileContainerModel;

/**
 * What the tests share: the private Samba of src/test/samba.sh, the credentials as the
 * credentials popup saves them, and a user's touches on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Stored by saveCredentials and placed in the bridge URLs of Smb2HttpServiceTest.
     */
    public static final String USER = "smbexplore";
    public static final String PASSWORD = "smbexplore-pass";

    /** FileProvider keeps its roots in a static cache, while each test has its own storage. */
    @Before
    public void forgetFileProviderRoots() {
        // The private field is reached by name through reflection. A fresh map makes the provider
        // read its roots again from this test's storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    static File external() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Starts the private Samba once for this JVM and stops it at exit; returns its share, emptied.
     */
    public static File share() throws Exception {
        // A system property marks the start for the whole JVM, so every test class that calls
        // share starts Samba at most once.
        if (System.getProperty("samba.started") == null) {
            samba("start");
            // Stops Samba when the JVM exits, not after each test.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> samba("stop")));
            System.setProperty("samba.started", "yes");
        }
        File share = new File("target/samba/share");
        // The share folder must already exist after samba.sh start. Only its contents are deleted,
        // so each test begins with an empty share.
        for (File f : share.listFiles()) {
            delete(f);
        }
        return share;
    }

    private static void samba(String command) {
        try {
            // inheritIO shows the script's output. A non-zero exit status becomes an
            // IllegalStateException that fails the calling test.
            if (new ProcessBuilder("bash", "src/test/samba.sh", command).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("samba.sh " + command + " failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion. Children go first
        // because File.delete removes only empty folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The first line of a content Uri that the app handed out, read as the receiving app reads it. */
    static String read(Activity activity, Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Reads only up to the first line break. An empty stream throws
            // NoSuchElementException.
            return new Scanner(in).nextLine();
        }
    }

    /** Whether a process here, this JVM or smbd, still holds the file open (root reads every /proc/N/fd). */
    static boolean heldOpen(File file) throws IOException {
        // toRealPath resolves symlinks, so the path compares equal to the real paths that the
        // /proc fd links point to. It throws if the file does not exist.
        Path path = file.toPath().toRealPath();
        for (File process : new File("/proc").listFiles()) {
            // Null for /proc entries that are not processes or whose fd folder cannot be read; the
            // loop condition skips those.
            File[] fds = new File(process, "fd").listFiles();
            for (int i = 0; fds != null && i < fds.length; i++) {
                try {
                    if (Files.readSymbolicLink(fds[i].toPath()).equals(path)) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    static void saveCredentials(String password) {
        // commit writes synchronously, so an activity started right after sees the values. The
        // password is a parameter, so a test can store a wrong one.
        RuntimeEnvironment.getApplication().getSharedPreferences("soldenix_smb_explore", Context.MODE_PRIVATE).edit()
                .putString("smbUser", USER).putString("smbPassword", password)
                .putString("smbUrl", "127.0.0.1/share").commit();
    }

    /** MainActivity as launched, after its delayed start (title, version label, first folder). */
    static MainActivity startMain(Intent intent) {
        // setup drives the activity through create, start and resume before it is returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30-second deadline. fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs the UI work that background tasks posted, and the real sleep gives those
            // threads time to progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static String path(Activity activity) {
        return ((EditText) activity.findViewById(R.id.et_path)).getText().toString();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.lv_fileContainer);
    }

    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((LVFileContainerModel) list.getItemAtPosition(i)).getTitle());
        }
        // Sorted, so assertions compare names regardless of the list's order.
        titles.sort(null);
        return titles;
    }

    /** Waits until the folder shows, then the title's row, laid out. */
    static View row(Activity activity, String title) throws InterruptedException {
        waitFor(() -> titles(activity).contains(title));
        ListView list = list(activity);
        // Lets the ListView lay out its child views once the adapter holds the row.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // No bound is needed because the wait above guarantees the title is among the items.
        for (int i = 0; ; i++) {
            if (((LVFileContainerModel) list.getItemAtPosition(i)).getTitle().equals(title)) {
                // Child views are indexed from the first visible position, so a row scrolled out
                // of view gives null.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
    }

    static void tap(Activity activity, String title) throws InterruptedException {
        View row = row(activity, title);
        ListView list = list(activity);
        int position = list.getPositionForView(row);
        // Passes the position as the id too.
        list.performItemClick(row, position, position);
    }

    static void openFolder(Activity activity, String title) throws InterruptedException {
        // The expected path is the current one plus the title and a slash, e.g. "/" and "docs"
        // give "/docs/".
        String folder = path(activity) + title + "/";
        tap(activity, title);
        waitFor(() -> path(activity).equals(folder));
    }

    /** A finger held on the title's row until the list takes it as a long press. */
    static void longPress(Activity activity, String title) throws InterruptedException {
        View row = row(activity, title);
        long time = SystemClock.uptimeMillis();
        // Touches down 10 px from the left and 5 px below the row's top, inside the row.
        list(activity).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        // Two seconds of looper time exceed the long-press timeout, so the list's pending
        // long-press check fires before the finger lifts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        list(activity).dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * performIdentifierAction runs the item's action as if the user had chosen it.
     */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static boolean menuShows(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    static void drawer(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    static PopupWindow popup() {
        // The popup most recently shown anywhere in the app.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void setText(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Pastes into the folder shown and waits for the copy dialog's end; returns that dialog. */
    static Dialog paste(Activity activity, int menuId) throws InterruptedException {
        menu(activity, menuId);
        // The copy dialog is taken right after the menu action opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The OK button turns visible only when the copy has ended.
        waitFor(() -> dialog.findViewById(R.id.ll_copy_ok).getVisibility() == View.VISIBLE);
        return dialog;
    }
}
