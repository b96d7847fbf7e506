/*
 * Hosts the file browser: it sets up the toolbar, floating button, drawer and navigation, then
 * creates one ExploreTool whose local or SMB mode and start folder come from shortcut extras on
 * the launching intent. The ExploreTool reports selection changes through an ItemSelectedListener
 * that shows and hides option-menu groups in currentMenu. That menu is only stored once
 * onCreateOptionsMenu runs, so those callbacks do nothing before then. Option-menu actions and
 * back presses are forwarded to the ExploreTool, and drawer items switch it between its local and
 * network paths. When the activity is destroyed, the entries directly inside the tool's cache
 * folder are deleted.
 */
package space.soldenix.soldenix_smb_explore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import space.soldenix.soldenix_smb_explore.tool.ExploreListeners;
import space.soldenix.soldenix_smb_explore.tool.ExploreTool;
import space.soldenix.soldenix_smb_explore.tool.NotificationsUtils;

public class MainActivity extends BaseAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Kept as a field so initNav can mark the drawer item that matches the starting mode.
     */
    private NavigationView navigationView;

    Toolbar toolbar;

    /**
     * Created once in initExploreTool; the button, back, menu, drawer and destroy handlers all
     * dereference it, so they rely on setLayoutID having created it.
     */
    private ExploreTool exploreTool;

    /**
     * Request code sent with the storage permission request.
     */
    private int requestCode = 4324;

    /**
     * Null until onCreateOptionsMenu stores it, which is why every selection callback returns
     * early when it is null.
     */
    private Menu currentMenu;


    @Override
    protected void setLayoutID() {
        setContentView(R.layout.activity_main);
        // Runs before the views are looked up: it requests storage permission if needed and, when
        // notifications are off, opens a dialog that offers the app settings page.
        checkPermission();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button acts as a back action and is ignored in multi-select mode, the same
        // rule that onBackPressed applies.
        fab.setOnClickListener(view -> {
            if (!exploreTool.isMultiSelectMode) {
                exploreTool.doBack();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // After 100 ms, reads versionName from the package manager and shows it with a "V: "
        // prefix; if the lookup fails, only the stack trace is printed and the label keeps its
        // layout text.
        new Handler().postDelayed(() -> {
            String versionName = "";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                TextView tv_version_name = findViewById(R.id.tv_version_name);
                tv_version_name.setText("V: " + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }, 100);


        // The returned mode chooses which drawer item starts checked.
        initNav(initExploreTool());
    }

    /**
     * Picks the mode and start path from the intent extras. An SMB extra means network mode and
     * that URL. Otherwise the mode is local and the path is the local extra or "/". For example,
     * an intent holding only SHORTCUT_URL "/sdcard/Download/" gives isLocal true and openUrl
     * "/sdcard/Download/". The method returns isLocal.
     */
    private boolean initExploreTool() {
        Intent intent = getIntent();
        String shortcut_smb_open_url = intent.getStringExtra(ShortcutActivity.SHORTCUT_SMB_URL);
        String shortcut_open_url = intent.getStringExtra(ShortcutActivity.SHORTCUT_URL);
        boolean isLocal = shortcut_smb_open_url == null;

        // Guard so the tool and its listener are built only once per activity instance.
        if (exploreTool == null) {
            exploreTool = new ExploreTool(isLocal, this, toolbar, new ExploreListeners.ItemSelectedListener() {
                @Override
                public void onSelected(boolean shareEnable) {
                    // menu
                    if (currentMenu == null) {
                        return;
                    }
                    // With items selected, the selected group is shown and the create and paste
                    // groups are hidden. Download is offered only in network mode, and share
                    // follows the flag passed in by the tool.
                    currentMenu.setGroupVisible(R.id.action_settings_group_selected, true);
                    // download
                    MenuItem menuItem = currentMenu.findItem(R.id.action_settings_download);
                    if (exploreTool.isLocal) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                    // share
                    MenuItem menuItem1 = currentMenu.findItem(R.id.action_settings_share);
                    if (shareEnable) {
                        menuItem1.setVisible(true);
                    } else {
                        menuItem1.setVisible(false);
                    }
                    // paste create
                    currentMenu.setGroupVisible(R.id.action_settings_group_create, false);
                    currentMenu.setGroupVisible(R.id.action_settings_group_paste, false);
                }

                @Override
                public void onPaste() {
                    // A pending paste hides the selection actions and shows both the create and
                    // paste groups.
                    if (currentMenu == null) {
                        return;
                    }
                    currentMenu.setGroupVisible(R.id.action_settings_group_selected, false);
                    currentMenu.setGroupVisible(R.id.action_settings_group_create, true);
                    currentMenu.setGroupVisible(R.id.action_settings_group_paste, true);
                }

                @Override
                public void onUnselected() {
                    // With nothing selected, only the create group remains visible.
                    if (currentMenu == null) {
                        return;
                    }
                    currentMenu.setGroupVisible(R.id.action_settings_group_selected, false);
                    currentMenu.setGroupVisible(R.id.action_settings_group_create, true);
                    currentMenu.setGroupVisible(R.id.action_settings_group_paste, false);
                }
            });
        }
        String openUrl;
        if (shortcut_smb_open_url == null) {
            if (shortcut_open_url != null) {
                openUrl = shortcut_open_url;
            } else {
                openUrl = "/";
            }
        } else {
            openUrl = shortcut_smb_open_url;
        }
        // The path text is set at once, but the folder is opened 100 ms later through a Handler on
        // the main thread.
        exploreTool.setPathText(openUrl);
        new Handler().postDelayed(() -> exploreTool.exploreOpen.openFolder(openUrl), 100);
        return isLocal;
    }

    private void initNav(boolean isLocal) {
        // The checked item comes from the argument, while the title is read from
        // exploreTool.isLocal when the posted task runs 10 ms later.
        navigationView.setCheckedItem(isLocal ? R.id.nav_local : R.id.nav_local_net);
        new Handler().postDelayed(() -> toolbar.setTitle(
                getString(exploreTool.isLocal ? R.string.local : R.string.local_net)), 10);
    }


    private void checkPermission() {
        // If storage permission is missing, a toast is shown only when the system says a rationale
        // is due, and the permission request is made in both cases.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "\u8bf7\u5f00\u901a\u76f8\u5173\u6743\u9650\uff0c\u5426\u5219\u65e0\u6cd5\u6b63\u5e38\u4f7f\u7528\u672c\u5e94\u7528\uff01", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            Log.e("####mainactivity", "checkPermission: \u5df2\u7ecf\u6388\u6743\uff01");
        }

        // The notification dialog appears only when notifications are disabled for the app.
        if (!NotificationsUtils.isNotificationEnabled(this)) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            // show() comes before setContentView so that the inflated layout replaces the content
            // the AlertDialog installs when it is shown, rather than being overwritten by it.
            dialog.show();
            View content = View.inflate(this, R.layout.dialog_notifi, null);
            dialog.setContentView(content);
            ((TextView) content.findViewById(R.id.tv_dialog_context)).setText("\u68c0\u6d4b\u5230\u60a8\u6ca1\u6709\u6253\u5f00\u901a\u77e5\u6743\u9650\uff0c\u662f\u5426\u53bb\u6253\u5f00");
            TextView btn_confirm = content.findViewById(R.id.btn_confirm);
            btn_confirm.setText("\u786e\u5b9a");
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Open this app's details page in the system settings
                    Intent intent = new Intent();
                    // Needed because the settings screen is started as a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Devices at API 9 or later use the application-details settings action with a
                    // package URI; at API 8 and below the older InstalledAppDetails component is
                    // named directly. These two branches cover every SDK level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                    }
                    startActivity(intent);
                }
            });
            // The dismiss button only closes the dialog.
            content.findViewById(R.id.btn_off).setOnClickListener(v -> dialog.cancel());
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first, and the browser is only asked to go back once
        // the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(!exploreTool.isMultiSelectMode) {
                exploreTool.doBack();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored for the ExploreTool selection callbacks, which change group visibility on this
        // menu.
        this.currentMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action id is passed to the tool's menuItemSelectedListener and returns true to mark
        // the event as handled; other ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings_cancel:
                exploreTool.menuItemSelectedListener.onCancel();
                return true;
            case R.id.action_settings_copy:
                exploreTool.menuItemSelectedListener.onCopy();
                return true;
            case R.id.action_settings_create_folder:
                exploreTool.menuItemSelectedListener.onCreateFolder();
                return true;
            case R.id.action_settings_del:
                exploreTool.menuItemSelectedListener.onDel();
                return true;
            case R.id.action_settings_download:
                exploreTool.menuItemSelectedListener.onDownload();
                return true;
            case R.id.action_settings_paste:
                exploreTool.menuItemSelectedListener.onPaste();
                return true;
            case R.id.action_settings_share:
                exploreTool.menuItemSelectedListener.onShare();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("####onNavigationItemSelected", id + ":2131230854");
        // The drawer items switch the tool's mode flag and then reopen the path remembered for
        // that mode, smbPath for the network and localPath for the device.
        if (id == R.id.nav_local_net) {
            exploreTool.isLocal = false;
            exploreTool.exploreOpen.openFolder(exploreTool.smbPath);
        } else if (id == R.id.nav_local) {
            exploreTool.isLocal = true;
            exploreTool.exploreOpen.openFolder(exploreTool.localPath);
        }
        // The title is taken from whichever item was tapped, even one that matched neither branch.
        toolbar.setTitle(item.getTitle());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only entries listed directly in the cache folder are deleted; File.delete does not
        // remove a directory that still has contents, so nested folders with files stay.
        File file = new File(exploreTool.cacheFolder);
        if (file.exists()) {
            for (File f : file.listFiles()) {
                f.delete();
            }
        }
        super.onDestroy();
    }
}
