/*
 * Drives one file-browser screen. It binds the path field and list view from the activity and
 * turns row taps into open-file or open-folder calls on ExploreOpen. When an item-selection
 * listener is supplied, it also adds a modal multi-select mode whose menu actions hand the checked
 * paths to the share, delete, paste and create helpers. Each helper is built with a reference to
 * this object, whose public fields (selectedFilePaths, selectedLocal, isCopy, smbAuthInfo, the
 * current path) hold the state the actions work on. The activity's layout must be set before
 * construction, since the views are found by id there.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import space.soldenix.soldenix_smb_explore.R;
import space.soldenix.soldenix_smb_explore.adapter_models.LVFileContainerModel;
import space.soldenix.soldenix_smb_explore.adapters.LVFileContainerAdapter;

public class ExploreTool {
    /**
     * Only set by the second constructor; when null, multi-select mode and the action helpers are
     * never set up.
     */
    private ExploreListeners.ItemSelectedListener itemSelectedListener;
    private AbsListView.MultiChoiceModeListener mcml;
    private ExploreShare exploreShare;
    private ExploreNotification exploreNotification;
    ExploreDel exploreDel;
    ExplorePaste explorePaste;
    ExplorePasteHandler pasteHandler;
    private ExploreCreate exploreCreate;
    public ExploreView exploreView;
    /**
     * Built by initMenuListener so callers can run the action picked in the selection menu; it
     * stays null after the first constructor.
     */
    public ExploreListeners.MenuItemSelectedListener menuItemSelectedListener;

    public EditText et_path;
    public LVFileContainerAdapter lvFileContainerAdapter;
    public ListView lv_fileContainer;
    public List<LVFileContainerModel> lvFileContainerModels;
    /**
     * True from onCreateActionMode until onDestroyActionMode.
     */
    public boolean isMultiSelectMode;
    public String cacheFolder = Environment.getExternalStorageDirectory() + "/smbCache/";
    public Dialog dialog;
    /**
     * Last folder shown in local mode, updated by setPathText only while isLocal is true; smbPath
     * below plays the same role for SMB mode.
     */
    public String localPath = "/";

    /**
     * Snapshot of isLocal taken when the selection was captured, so it still tells the source side
     * after isLocal changes.
     */
    public boolean selectedLocal;
    /**
     * Rebuilt by refreshSelectedFilePaths; folder entries end with "/".
     */
    public List<String> selectedFilePaths;
    public boolean isCopy;
    /**
     * Loaded lazily by refreshSmbAuth and null until then.
     */
    public SmbTool.SmbAuthInfo smbAuthInfo;
    public String smbPath = "/";
    public boolean isLocal = true;
    public Activity activity;
    public View parent;
    public ExploreOpen exploreOpen;

    /**
     * Plain browsing variant: with no item-selection listener, initContainer returns before
     * enabling multi-select and before creating the paste, delete, create, share and notification
     * helpers.
     */
    public ExploreTool(boolean isLocal, Activity activity, View parent) {
        lvFileContainerModels = new ArrayList<>();
        selectedLocal = true;
        selectedFilePaths = new ArrayList<>();
        this.activity = activity;
        this.parent = parent;
        this.isLocal = isLocal;
        initContainer();
    }

    /**
     * Selection-capable variant; the listener must be assigned before initContainer, which decides
     * from it whether to enable multi-select.
     */
    public ExploreTool(boolean isLocal, Activity activity, View parent, ExploreListeners.ItemSelectedListener itemSelectedListener) {
        lvFileContainerModels = new ArrayList<>();
        selectedLocal = true;
        selectedFilePaths = new ArrayList<>();
        this.itemSelectedListener = itemSelectedListener;
        this.activity = activity;
        this.parent = parent;
        this.isLocal = isLocal;
        initContainer();
        initMenuListener();
    }

    /**
     * Joins the path field text with each checked row's title and adds "/" for folders; in
     * "/docs/" with file "a.txt" and folder "pics" checked, the list becomes "/docs/a.txt" and
     * "/docs/pics/". It must run before the choices are cleared, which is why each action calls it
     * first.
     */
    private void refreshSelectedFilePaths() {
        selectedLocal = isLocal;
        selectedFilePaths.clear();
        SparseBooleanArray sparseBooleanArray = lv_fileContainer.getCheckedItemPositions();
        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            // The checked-positions array can keep positions mapped to false after a row is
            // unchecked, so the value is tested, not just the key.
            if (sparseBooleanArray.get(sparseBooleanArray.keyAt(i))) {
                selectedFilePaths.add(et_path.getText().toString()
                        + lvFileContainerModels.get(sparseBooleanArray.keyAt(i)).getTitle()
                        + (lvFileContainerModels.get(sparseBooleanArray.keyAt(i)).isFile() ? "" : "/"));
            }
        }
        System.out.print("####selectedFiles:");
        System.out.println(selectedFilePaths);
    }

    private void initMenuListener() {
        if (menuItemSelectedListener == null) {
            menuItemSelectedListener = new ExploreListeners.MenuItemSelectedListener() {
                @Override
                public void onShare() {
                    refreshSelectedFilePaths();
                    exploreShare.doShare();
                }

                @Override
                public void onDel() {
                    refreshSelectedFilePaths();
                    exploreDel.showDelDialog();
                }

                @Override
                public void onCut() {
                    // Captures the selection, marks the operation as a move, then resets the
                    // selection, signalling onPaste before and after the reset.
                    refreshSelectedFilePaths();
                    isCopy = false;
                    itemSelectedListener.onPaste();
                    // clearChoices alone leaves the action mode open; unchecking a row once
                    // nothing is checked makes ListView finish the modal action mode, which runs
                    // onDestroyActionMode.
                    lv_fileContainer.clearChoices();
                    lv_fileContainer.setItemChecked(0, false);
                    itemSelectedListener.onPaste();
                }

                @Override
                public void onCopy() {
                    refreshSelectedFilePaths();
                    // True here and false in onCut is all that tells a copy from a move; both
                    // leave their sources in selectedFilePaths.
                    isCopy = true;
                    itemSelectedListener.onPaste();
                    lv_fileContainer.clearChoices();
                    lv_fileContainer.setItemChecked(0, false);
                    itemSelectedListener.onPaste();
                }

                @Override
                public void onDownload() {
                    refreshSelectedFilePaths();
                    // Download reuses the paste dialog but supplies copySmbToLocal as the
                    // operation, run with the dialog, listener and handler the dialog passes in.
                    explorePaste.showPasteDialog((dialog, listener, handler) -> {
                        return explorePaste.copySmbToLocal(dialog, listener, handler);
                    });
                }

                @Override
                public void onCreateFolder() {
                    // Needs no selection refresh, since it acts on the current folder.
                    exploreCreate.showCreateFolderPop();
                }

                @Override
                public void onPaste() {
                    explorePaste.showPasteDialog();
                }

                @Override
                public void onCancel() {

                    hiddenMulti();
                }

            };

        }
    }


    /**
     * Ends multi-select the same way as cut and copy: clear every check, then uncheck row 0 so
     * ListView finishes the action mode.
     */
    public void hiddenMulti() {
        lv_fileContainer.clearChoices();
        lv_fileContainer.setItemChecked(0, false);
    }

    /**
     * Loads saved SMB credentials only the first time; later edits go into the same object, so
     * calling this again does not overwrite them.
     */
    public void refreshSmbAuth() {
        if (smbAuthInfo == null) {
            smbAuthInfo = SmbTool.refreshSmbAuthInfo(activity);
        }
    }

    public void doBack() {
        // Drop the last path segment to get the parent folder
        try {
            // Two cuts. For "/a/bc/" the first keeps "/a/b" (everything before the character
            // preceding the final slash) and the second keeps "/a/". At root "/" the first cut
            // gets end index -1 and throws, so the catch turns Back at root into a no-op.
            String path = et_path.getText().toString();
            path = path.substring(0, path.lastIndexOf("/") - 1);
            path = path.substring(0, path.lastIndexOf("/") + 1);
            // A path with no slash before its last segment, such as "a/b/", cuts down to "" and is
            // mapped to root.
            if (path.length() == 0) {
                path = "/";
            }
            exploreOpen.openFolder(path);

        } catch (Exception ignored) {

        }
    }

    public void smbFailed() {
        exploreView.showSmbFailedPopup();
    }


    /**
     * The adapter is given the same model list object this class fills, so the rows and
     * lvFileContainerModels share one list.
     */
    private void initContainer() {
        et_path = activity.findViewById(R.id.et_path);
        lv_fileContainer = activity.findViewById(R.id.lv_fileContainer);
        lvFileContainerAdapter = new LVFileContainerAdapter(lvFileContainerModels, activity, lv_fileContainer);
        lv_fileContainer.setAdapter(lvFileContainerAdapter);
        // Taps join the path field text with the row title; folders get a trailing "/" so the next
        // join stays well formed.
        lv_fileContainer.setOnItemClickListener((parent, view, position, id) -> {
            String path = et_path.getText().toString();
            if (lvFileContainerModels.get(position).isFile()) {
                exploreOpen.openFile(path + lvFileContainerModels.get(position).getTitle());
            } else {
                exploreOpen.openFolder(path + lvFileContainerModels.get(position).getTitle() + "/");
            }
        });
        // exploreOpen and exploreView are created for both variants, since plain browsing still
        // opens items and shows the failure popup.
        if (exploreOpen == null) {
            exploreOpen = new ExploreOpen(this);
        }
        if (exploreView == null) {
            exploreView = new ExploreView(this);
        }
        // Without an item-selection listener the method stops here: there is no multi-select, and
        // explorePaste, exploreDel, exploreCreate, exploreShare and exploreNotification stay null.
        if (itemSelectedListener == null) {
            return;
        }
        // In this mode a long press starts an action mode, and every check change is routed to
        // mcml.
        lv_fileContainer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Checks row 0 and then clears all choices; returning false leaves the long press
        // unconsumed by this listener.
        lv_fileContainer.setOnItemLongClickListener((parent, view, position, id) -> {
            lv_fileContainer.setItemChecked(0, true);
            lv_fileContainer.clearChoices();
            return false;
        });
        mcml = new AbsListView.MultiChoiceModeListener() {
            // Inflated once in onCreateActionMode and reused each time multi-select starts again.
            TextView selectedNum;
            View actionBarView;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                updateSelectedCount();
                mode.invalidate();
                lvFileContainerAdapter.notifyDataSetChanged();
            }


            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                activity.
                        getMenuInflater().
                        inflate(R.menu.multiple_mode_menu, menu);
                if (actionBarView == null) {
                    actionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_view, null);
                    selectedNum = actionBarView.findViewById(R.id.selected_num);
                }
                mode.setCustomView(actionBarView);
                isMultiSelectMode = true;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Leaving the mode for any reason clears the checks and reports that nothing is
                // selected.
                lv_fileContainer.clearChoices();
                itemSelectedListener.onUnselected();
                isMultiSelectMode = false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Any other menu id falls through and is still reported as handled.
                switch (item.getItemId()) {
                    case R.id.select_all:
                        for (int i = 0; i < lvFileContainerAdapter.getCount(); i++) {
                            lv_fileContainer.setItemChecked(i, true);
                        }
                        updateSelectedCount();
                        lvFileContainerAdapter.notifyDataSetChanged();
                        break;
                    case R.id.unSelect_all:
                        lv_fileContainer.clearChoices();
                        updateSelectedCount();
                        lvFileContainerAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                return true;
            }

            // Shows the checked count and tells the listener whether only files are checked. With
            // two files and one folder checked, it shows "3" and calls onSelected(false); with
            // none checked, it calls onUnselected. selectedNum must already be set by
            // onCreateActionMode.
            public void updateSelectedCount() {
                int selectedCount = lv_fileContainer.getCheckedItemCount();
                selectedNum.setText(selectedCount + "");
                if (selectedCount > 0) {
                    boolean isOnlyFile = true;
                    SparseBooleanArray sparseBooleanArray = lv_fileContainer.getCheckedItemPositions();
                    for (int i = 0; i < sparseBooleanArray.size(); i++) {
                        if (sparseBooleanArray.get(sparseBooleanArray.keyAt(i))) {
                            if (!lvFileContainerModels.get(sparseBooleanArray.keyAt(i)).isFile()) {
                                isOnlyFile = false;
                                break;
                            }
                        }
                    }
                    itemSelectedListener.onSelected(isOnlyFile);
                } else {
                    itemSelectedListener.onUnselected();
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }
        };
        lv_fileContainer.setMultiChoiceModeListener(mcml);

        if (explorePaste == null) {
            explorePaste = new ExplorePaste(this);
        }
        if (exploreDel == null) {
            exploreDel = new ExploreDel(this);
        }
        if (exploreCreate == null) {
            exploreCreate = new ExploreCreate(this);
        }
        if (exploreShare == null) {
            exploreShare = new ExploreShare(this);
        }
        if (exploreNotification == null) {
            exploreNotification = new ExploreNotification(this);
        }
    }


    /**
     * Stores the path in localPath or smbPath by the current mode, shows it, and places the cursor
     * after its last character.
     */
    public void setPathText(String path) {
        if (isLocal) {
            localPath = path;
        } else {
            smbPath = path;
        }
        et_path.setText(path);
        et_path.setSelection(path.length());
    }
}
