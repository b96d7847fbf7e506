/*
 * Lets the user browse to a folder and turn it into a launcher shortcut that reopens MainActivity
 * there. An ExploreTool in non-local mode is bound to the create area and opens "/". Tapping that
 * area calls createShortcut. When this activity was launched for ACTION_CREATE_SHORTCUT, it
 * returns a name, an icon and an intent carrying the current path under SHORTCUT_URL or
 * SHORTCUT_SMB_URL, the keys that MainActivity.initExploreTool reads. Two public methods build
 * shortcuts another way instead, by the legacy install broadcast or by pinning on API 26 and
 * later.
 */
package space.soldenix.soldenix_smb_explore;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import java.util.Date;

import space.soldenix.soldenix_smb_explore.tool.ExploreTool;

public class ShortcutActivity extends AppCompatActivity {

    private ExploreTool exploreTool;
    public static final String ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Extra keys shared with MainActivity; whether the SMB key is present decides local or network
     * mode there.
     */
    public static final String SHORTCUT_URL = "shortcut_open_url";
    public static final String SHORTCUT_SMB_URL = "shortcut_smb_open_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut);
        LinearLayout linearLayout = findViewById(R.id.ll_create);
        linearLayout.setOnClickListener(view -> {
            createShortcut();
        });
        initExploreTool(linearLayout);
    }


    private void initExploreTool(LinearLayout linearLayout) {
        if (exploreTool == null) {
            // The false argument starts the tool in non-local mode; the path is filled in at once,
            // and the root is opened 100 ms later.
            exploreTool = new ExploreTool(false, this, linearLayout);
        }
        exploreTool.setPathText("/");
        new Handler().postDelayed(
                () -> exploreTool.exploreOpen.openFolder("/"), 100);
    }

    /**
     * Asks the launcher, through its install broadcast, for a shortcut to MainActivity with
     * duplicates disallowed; the target intent carries no path extra.
     */
    public void createShortcutBelowO() {
        Intent addShortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "343");
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));
        addShortcutIntent.putExtra("duplicate", false);
        Intent myIntent = new Intent();
        myIntent.setClass(this, MainActivity.class);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
        sendBroadcast(addShortcutIntent);
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createShortcutAboveO() {
        ShortcutManager shortcutManager = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
        // Works only when the launcher supports pinning. The shortcut id is the current time in
        // milliseconds, so each request gets a new id.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setAction("space.soldenix.soldenix_smb_explore.MainActivity");
            intent.putExtra(exploreTool.isLocal ? SHORTCUT_URL : SHORTCUT_SMB_URL,
                    exploreTool.et_path.getText().toString());
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "" + (new Date()).getTime())
                    .setShortLabel("432432")
                    .setIntent(intent)
                    .build();
            shortcutManager.requestPinShortcut(shortcutInfo, null);
        }
    }

    private void createShortcut() {
        String s = exploreTool.et_path.getText().toString();
        String nameS = s.substring(0, s.lastIndexOf("/"));
        String shortcutName = nameS.substring(nameS.lastIndexOf("/") + 1);
        // Acts only when launched for ACTION_CREATE_SHORTCUT: the shortcut description goes back
        // to the caller as the result, and the activity finishes.
        if (getIntent().getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
            Intent intent1 = new Intent();
            intent1.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            intent1.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));
            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.putExtra(
                    exploreTool.isLocal ? SHORTCUT_URL : SHORTCUT_SMB_URL,
                    exploreTool.et_path.getText().toString()
            );
            intent1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
            setResult(RESULT_OK, intent1);
            finish();
        }
    }
}
