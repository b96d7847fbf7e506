/*
 * Runs the app against Robolectric's emulated phone storage only, with no SMB share. It covers the
 * splash hand-off, the permission request, the notification prompt, and browsing and opening
 * files. It also covers the selection menus, folder creation, deletion, copy and paste, sharing,
 * clearing the cache folder, and the notification channels and delete broadcast.
 */
package space.soldenix.soldenix_smb_explore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import space.soldenix.soldenix_smb_explore.tool.ExploreNotification;
import space.soldenix.soldenix_smb_explore.tool.ExploreTool;

/** What needs no share: the launch, the main screen on the phone's own storage, the notification. */
public class LocalExploreTest extends AppTestBase {

    @Test
    public void launcherSplashHandsOffToMainAndSwallowsBack() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only created, so the hand-off waits for the looper idle further down.
        StartActivity splash = Robolectric.buildActivity(StartActivity.class, launch).create().get();
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        // The window background set for the splash is a layered drawable.
        assertTrue(splash.getWindow().getDecorView().getBackground() instanceof LayerDrawable);
        // Back is consumed: dispatchKeyEvent returns true and the splash keeps running.
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
        // Ten milliseconds of looper time let the splash start MainActivity and finish itself.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenAsksPermissionAndShowsVersionAndMode() {
        MainActivity main = startMain(new Intent());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code and the single storage permission MainActivity asks for on start.
        assertEquals(4324, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // With notifications in their default enabled state, no prompt dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        // The label prefixes the version name with "V: ".
        assertEquals("V: 1.0", ((TextView) main.findViewById(R.id.tv_version_name)).getText().toString());
        assertEquals(main.getString(R.string.local), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void notificationsOffOffersTheSettingsPageOrCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Notifications are switched off before the screen starts, so it shows its prompt dialog.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity main = startMain(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirm closes the dialog and opens this package's app details settings page.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", main.getPackageName(), null), settings.getData());

        // A second start prompts again. Its off button only closes the dialog and starts nothing.
        MainActivity other = startMain(new Intent());
        Dialog closed = ShadowDialog.getLatestDialog();
        closed.findViewById(R.id.btn_off).performClick();
        assertFalse(closed.isShowing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void browsesFoldersHidingDollarNamesAndGoesUp() throws Exception {
        write(new File(external(), "docs/sub/deep.txt"), "x");
        write(new File(external(), "docs/a.txt"), "a");
        // A name starting with a dollar sign, which the listing must leave out.
        write(new File(external(), "docs/$hidden"), "h");
        MainActivity main = startMain(new Intent());
        openFolder(main, "docs");
        assertEquals("/docs/", path(main));
        // Only a.txt and sub show, sorted by titles.
        assertEquals(Arrays.asList("a.txt", "sub"), titles(main));
        openFolder(main, "sub");
        assertEquals("/docs/sub/", path(main));
        // The floating button goes up one level.
        main.findViewById(R.id.fab).performClick();
        assertEquals("/docs/", path(main));
        main.onBackPressed();
        assertEquals("/", path(main));
        // Back at the root stays at the root.
        main.onBackPressed();
        assertEquals("/", path(main));
        assertEquals(Arrays.asList("docs"), titles(main));
    }

    @Test
    public void opensALocalFileInAViewerWithItsType() throws Exception {
        write(new File(external(), "a.txt"), "hello");
        MainActivity main = startMain(new Intent());
        // Tapping a file opens it with the type that FileTool derives from ".txt". The content Uri
        // must be readable to give "hello".
        tap(main, "a.txt");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("hello", read(main, view.getData()));
    }

    @Test
    public void multiSelectCountsAndSetsTheMenuGroupsUntilCancelled() throws Exception {
        write(new File(external(), "docs/a.txt"), "a");
        new File(external(), "docs/sub").mkdirs();
        MainActivity main = startMain(new Intent());
        openFolder(main, "docs");
        // A long press starts selection with that row chosen.
        longPress(main, "a.txt");
        TextView count = main.findViewById(R.id.selected_num);
        assertEquals("1", count.getText().toString());
        // With one file chosen, copy and share show, while download and create folder are hidden.
        assertTrue(menuShows(main, R.id.action_settings_copy) && menuShows(main, R.id.action_settings_share));
        assertFalse(menuShows(main, R.id.action_settings_download) || menuShows(main, R.id.action_settings_create_folder));
        // While selecting, the floating button does not leave the folder.
        main.findViewById(R.id.fab).performClick();
        assertEquals("/docs/", path(main));
        main.findViewById(R.id.select_all).performClick();
        assertEquals("2", count.getText().toString());
        // Selecting both rows, one of them a folder, hides share.
        assertFalse(menuShows(main, R.id.action_settings_share));
        main.findViewById(R.id.unSelect_all).performClick();
        assertEquals("0", count.getText().toString());
        // With nothing chosen, create folder shows again and copy hides.
        assertTrue(menuShows(main, R.id.action_settings_create_folder));
        assertFalse(menuShows(main, R.id.action_settings_copy));
        // Selection mode persists, so tapping a folder selects it instead of opening it.
        tap(main, "sub");
        assertEquals("1", count.getText().toString());
        menu(main, R.id.action_settings_cancel);
        // Cancel clears all checks. After that the floating button goes up again, to "/".
        assertEquals(0, list(main).getCheckedItemCount());
        main.findViewById(R.id.fab).performClick();
        assertEquals("/", path(main));
    }

    @Test
    public void createsAFolderAndIgnoresAnEmptyName() throws Exception {
        MainActivity main = startMain(new Intent());
        menu(main, R.id.action_settings_create_folder);
        PopupWindow popup = popup();
        // OK with an empty name keeps the popup open and creates nothing.
        popup.getContentView().findViewById(R.id.ll_ok).performClick();
        assertTrue(popup.isShowing());
        assertEquals(0, external().list().length);
        setText(popup.getContentView(), R.id.et_folder_name, "made");
        popup.getContentView().findViewById(R.id.ll_ok).performClick();
        assertFalse(popup.isShowing());
        assertTrue(new File(external(), "made").isDirectory());
        assertEquals(Arrays.asList("made"), titles(main));
    }

    @Test
    public void deletesTheSelectionShowingThePath() throws Exception {
        write(new File(external(), "docs/sub/deep.txt"), "x");
        write(new File(external(), "keep.txt"), "k");
        MainActivity main = startMain(new Intent());
        longPress(main, "docs");
        menu(main, R.id.action_settings_del);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete dialog closes itself when it has finished.
        waitFor(() -> !dialog.isShowing());
        // After closing, the dialog's path label holds the path of docs/sub.
        assertEquals(new File(external(), "docs/sub").getPath(), text(dialog.findViewById(R.id.tv_del_path)));
        assertFalse(new File(external(), "docs").exists());
        assertEquals(Arrays.asList("keep.txt"), titles(main));
    }

    @Test
    public void copiesAndPastesEachDialogShowingItsOwnProgress() throws Exception {
        write(new File(external(), "src/a.txt"), "hello");
        write(new File(external(), "src/pics/x.jpg"), "jpeg");
        new File(external(), "one").mkdirs();
        new File(external(), "two").mkdirs();
        MainActivity main = startMain(new Intent());
        openFolder(main, "src");
        longPress(main, "a.txt");
        longPress(main, "pics");
        menu(main, R.id.action_settings_copy);
        ExploreTool tool = ReflectionHelpers.getField(main, "exploreTool");
        // Files are recorded by path, folders with a trailing slash. A set is used so the order of
        // selection does not matter.
        assertEquals(new HashSet<>(Arrays.asList("/src/a.txt", "/src/pics/")), new HashSet<>(tool.selectedFilePaths));
        assertTrue(menuShows(main, R.id.action_settings_paste));
        // The same copied selection is pasted into two folders, each paste with its own dialog.
        for (String folder : new String[]{"one", "two"}) {
            // Back goes from the previous folder to "/" before the next target is opened.
            main.onBackPressed();
            openFolder(main, folder);
            Dialog dialog = paste(main, R.id.action_settings_paste);
            assertEquals("100.0%", text(dialog.findViewById(R.id.tv_copy_progress)));
            // Nine bytes: five of "hello" plus four of "jpeg".
            assertEquals("9B", text(dialog.findViewById(R.id.tv_copy_sum_size)));
            // The path label shows a path inside the target folder.
            assertTrue(text(dialog.findViewById(R.id.tv_copy_path)).startsWith(new File(external(), folder).getPath()));
            dialog.findViewById(R.id.ll_copy_ok).performClick();
            assertFalse(dialog.isShowing());
            assertEquals("hello", read(new File(external(), folder + "/a.txt")));
            assertEquals("jpeg", read(new File(external(), folder + "/pics/x.jpg")));
            assertEquals(Arrays.asList("a.txt", "pics"), titles(main));
        }
    }

    @Test
    public void sharesTheSelectedFiles() throws Exception {
        write(new File(external(), "a.txt"), "a");
        write(new File(external(), "b.txt"), "b");
        MainActivity main = startMain(new Intent());
        longPress(main, "a.txt");
        longPress(main, "b.txt");
        menu(main, R.id.action_settings_share);
        // The started activity is the chooser, and the send intent itself is carried in
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A set is used because the order of the Uris is not fixed.
        Set<String> texts = new HashSet<>();
        for (Uri stream : streams) {
            texts.add(read(main, stream));
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), texts);
    }

    @Test
    public void destroyEmptiesTheCacheFolder() throws Exception {
        // A file in the smbCache folder under external storage must be gone once MainActivity is
        // destroyed.
        File cached = write(new File(external(), "smbCache/r.docx"), "doc");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.destroy();
        assertFalse(cached.exists());
    }

    @Test
    public void browserCreatesChannelsAndNotify1ReachesTheReceiverWhenDeleted() throws Exception {
        MainActivity main = startMain(new Intent());
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // The "subscribe" channel exists right after the screen starts.
        assertNotNull(manager.getNotificationChannel("subscribe"));
        ExploreTool tool = ReflectionHelpers.getField(main, "exploreTool");
        ExploreNotification notification = ReflectionHelpers.getField(tool, "exploreNotification");
        notification.notify1();
        // notify1 posts under id 1 on the "chat" channel, which it creates.
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("chat", posted.getChannelId());
        assertNotNull(manager.getNotificationChannel("chat"));
        // Sending the delete intent broadcasts notification_cancelled. The looper idle then
        // delivers it to NotificationBroadcastReceiver.
        posted.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // The receiver's log line shows the extras notify1 put in the delete intent: type 3 and
        // the message "message".
        assertEquals("type:3, message:message", ShadowLog.getLogsForTag("####NotificationBroadcastReceiver").get(0).msg);
    }
}
