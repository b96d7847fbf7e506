/*
 * Robolectric tests that drive MainActivity and ShortcutActivity against a local Samba share. Each
 * test first seeds files through share() and external(), then starts an activity and works it
 * through drawer, menu, long-press and tap helpers. Background work is awaited with waitFor.
 * Results are checked both in the UI (list titles, path, toolbar) and directly on disk, so a
 * passing step proves the real file operation happened.
 */
package space.soldenix.soldenix_smb_explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import space.soldenix.smb2http.Smb2HttpService;
import space.soldenix.soldenix_smb_explore.tool.ExploreTool;

/** Browsing and file work on an SMB share, against the private Samba on 127.0.0.1. */
public class SmbExploreTest extends AppTestBase {

    /** MainActivity switched to the share by its drawer, with the right credentials saved. */
    private static MainActivity startOnShare() {
        // Saving the right password before start lets the first share listing authenticate without
        // the credentials popup.
        saveCredentials(PASSWORD);
        // Granted before the activity exists, so it is created with external-storage write access
        // already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain(new Intent());
        drawer(main, R.id.nav_local_net);
        return main;
    }

    @Test
    public void browsesTheShareAskingForCredentialsWhenTheyFail() throws Exception {
        File share = share();
        write(new File(share, "s.txt"), "s");
        // Opening a local folder before switching to the share sets up the final check that each
        // drawer entry keeps its own path.
        new File(external(), "docs").mkdirs();
        // A wrong saved password makes the first share listing fail, which is what brings up the
        // credentials popup.
        saveCredentials("wrong");
        MainActivity main = startMain(new Intent());
        openFolder(main, "docs");
        drawer(main, R.id.nav_local_net);
        assertEquals(main.getString(R.string.local_net), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        waitFor(() -> popup() != null && popup().isShowing());
        PopupWindow popup = popup();
        View form = popup.getContentView();
        assertEquals("127.0.0.1/share", text(form.findViewById(R.id.et_domain)));
        // A blank password of one space must be refused, so the popup stays open after OK.
        setText(form, R.id.et_password, " ");
        form.findViewById(R.id.ll_ok).performClick();
        assertTrue(popup.isShowing());
        setText(form, R.id.et_password, PASSWORD);
        form.findViewById(R.id.ll_ok).performClick();
        assertFalse(popup.isShowing());
        waitFor(() -> titles(main).equals(Arrays.asList("s.txt")));
        assertEquals("/", path(main));
        // The accepted password must also be persisted, in the "soldenix_smb_explore" preferences
        // under "smbPassword".
        assertEquals(PASSWORD, RuntimeEnvironment.getApplication()
                .getSharedPreferences("soldenix_smb_explore", Context.MODE_PRIVATE).getString("smbPassword", null));
        // Going back to local restores "/docs/", not the share's "/".
        drawer(main, R.id.nav_local);
        assertEquals("/docs/", path(main));
    }

    @Test
    public void opensMediaThroughTheBridgeAndOfficeFilesFromTheCache() throws Exception {
        File share = share();
        write(new File(share, "v.mp4"), "video");
        write(new File(share, "r.docx"), "report");
        MainActivity main = startOnShare();
        // Tapping a media file starts Smb2HttpService and a viewer whose data is the bridge URL:
        // base, user, password and share path joined by "|".
        tap(main, "v.mp4");
        assertEquals(Smb2HttpService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("http://localhost:7831/|" + USER + "|" + PASSWORD + "|127.0.0.1/share/v.mp4", video.getDataString());
        assertEquals("video/mp4", video.getType());
        // Office files are first copied to smbCache, so the viewer starts later and the test must
        // wait for it.
        tap(main, "r.docx");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent office = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", office.getType());
        // The content behind the URI must be the share file's bytes, which proves the cached copy
        // is complete.
        assertTrue(office.getDataString().endsWith("/smbCache/r.docx"));
        assertEquals("report", read(main, office.getData()));
    }

    @Test
    public void createsAndDeletesFoldersOnTheShare() throws Exception {
        File share = share();
        write(new File(share, "old/inner/i.txt"), "i");
        MainActivity main = startOnShare();
        menu(main, R.id.action_settings_create_folder);
        setText(popup().getContentView(), R.id.et_folder_name, "made");
        popup().getContentView().findViewById(R.id.ll_ok).performClick();
        waitFor(() -> titles(main).contains("made"));
        assertTrue(new File(share, "made").isDirectory());

        // "old" holds a nested folder and file, so deletion must remove the whole tree.
        longPress(main, "old");
        menu(main, R.id.action_settings_del);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        assertTrue(text(dialog.findViewById(R.id.tv_del_path)).startsWith("smb://127.0.0.1/share/old/"));
        assertFalse(new File(share, "old").exists());
        waitFor(() -> titles(main).equals(Arrays.asList("made")));
    }

    @Test
    public void copiesBetweenShareAndPhoneInEveryDirection() throws Exception {
        File share = share();
        write(new File(share, "src/a.txt"), "hello");
        write(new File(share, "src/pics/x.jpg"), "jpeg");
        new File(share, "dest").mkdirs();
        write(new File(external(), "l.txt"), "local");
        write(new File(external(), "lpics/y.jpg"), "yy");
        MainActivity main = startOnShare();
        openFolder(main, "src");
        longPress(main, "a.txt");
        // Select-all after the long press selects both a.txt and the pics folder.
        main.findViewById(R.id.select_all).performClick();
        menu(main, R.id.action_settings_copy);
        // Back from "src" returns to "/", so "dest" can be opened for the paste.
        main.onBackPressed();
        waitFor(() -> "/".equals(path(main)));
        openFolder(main, "dest");
        Dialog smbToSmb = paste(main, R.id.action_settings_paste);
        // Copying share to share must be recursive: pics/x.jpg arrives with a.txt.
        assertEquals("100.0%", text(smbToSmb.findViewById(R.id.tv_copy_progress)));
        assertEquals("hello", read(new File(share, "dest/a.txt")));
        assertEquals("jpeg", read(new File(share, "dest/pics/x.jpg")));
        smbToSmb.findViewById(R.id.ll_copy_ok).performClick();
        waitFor(() -> titles(main).equals(Arrays.asList("a.txt", "pics")));

        // The copied selection is still held after the first paste, so pasting on the local side
        // copies it again, into Download.
        drawer(main, R.id.nav_local);
        paste(main, R.id.action_settings_paste).findViewById(R.id.ll_copy_ok).performClick();
        assertEquals("jpeg", read(new File(external(), "Download/pics/x.jpg")));
        // The copied file must not be left held open after the dialog is confirmed.
        assertFalse(heldOpen(new File(external(), "Download/pics/x.jpg")));

        longPress(main, "l.txt");
        // While in selection mode, a tap adds lpics to the selection instead of opening it.
        tap(main, "lpics");
        menu(main, R.id.action_settings_copy);
        drawer(main, R.id.nav_local_net);
        // The share side returns to "/dest/", where it was left.
        waitFor(() -> "/dest/".equals(path(main)));
        Dialog localToSmb = paste(main, R.id.action_settings_paste);
        assertEquals("100.0%", text(localToSmb.findViewById(R.id.tv_copy_progress)));
        assertEquals("local", read(new File(share, "dest/l.txt")));
        assertFalse(heldOpen(new File(share, "dest/l.txt")));
        assertEquals("yy", read(new File(share, "dest/lpics/y.jpg")));
        // Names are sorted because File.list gives no order; the expected list holds both earlier
        // and new copies, with no extras.
        assertEquals(Arrays.asList("a.txt", "l.txt", "lpics", "pics"), Arrays.asList(sorted(new File(share, "dest"))));
        assertEquals(Arrays.asList("y.jpg"), Arrays.asList(sorted(new File(share, "dest/lpics"))));
    }

    /**
     * Throws NullPointerException if folder is not a directory, since list() then returns null.
     */
    private static String[] sorted(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void downloadsTheSelectionOnlyFromTheShareAndTellsOfAFailure() throws Exception {
        File share = share();
        write(new File(share, "d.txt"), "download");
        new File(external(), "Download").mkdirs();
        MainActivity main = startOnShare();
        longPress(main, "d.txt");
        // The download action is offered for a selection on the share.
        assertTrue(menuShows(main, R.id.action_settings_download));
        Dialog dialog = paste(main, R.id.action_settings_download);
        assertEquals("100.0%", text(dialog.findViewById(R.id.tv_copy_progress)));
        assertEquals("download", read(new File(external(), "Download/d.txt")));

        // The second download must start only after the first progress dialog, held by
        // exploreTool, has closed.
        ExploreTool tool = ReflectionHelpers.getField(main, "exploreTool");
        waitFor(() -> !tool.dialog.isShowing());
        // Deleting the source makes the next download fail, and its dialog must show the failure
        // title.
        new File(share, "d.txt").delete();
        Dialog failed = paste(main, R.id.action_settings_download);
        assertEquals("复制失败", text(failed.findViewById(R.id.tv_copy_path_title)));
    }

    @Test
    public void sharesShareFilesFromTheCache() throws Exception {
        File share = share();
        write(new File(share, "p.txt"), "shared");
        MainActivity main = startOnShare();
        longPress(main, "p.txt");
        menu(main, R.id.action_settings_share);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Sharing goes through a chooser; the real send intent is its EXTRA_INTENT, and its first
        // stream is the smbCache copy.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.get(0).toString().endsWith("/smbCache/p.txt"));
        assertEquals("shared", read(main, streams.get(0)));
    }

    @Test
    public void shortcutNamedAfterTheFolderOpensItInMainActivity() throws Exception {
        File share = share();
        write(new File(share, "docs/in/x.txt"), "x");
        write(new File(external(), "ldocs/l.txt"), "l");
        saveCredentials(PASSWORD);
        // The picker is started the way a launcher asks for a shortcut.
        ShortcutActivity picker = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        openFolder(picker, "docs");
        openFolder(picker, "in");
        picker.findViewById(R.id.ll_create).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The shortcut is named after the last folder opened, "in".
        assertEquals("in", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // Launching the returned intent reopens "/docs/in/" on the share, with the share's toolbar
        // title.
        MainActivity main = startMain(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        waitFor(() -> titles(main).equals(Arrays.asList("x.txt")));
        assertEquals("/docs/in/", path(main));
        assertEquals(main.getString(R.string.local_net), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());

        // A SHORTCUT_URL holding only a local path opens that folder on the phone side.
        MainActivity local = startMain(new Intent().putExtra(ShortcutActivity.SHORTCUT_URL, "/ldocs/"));
        assertEquals(Arrays.asList("l.txt"), titles(local));
    }
}
