/*
 * Groups the callback interfaces the explorer uses for selection changes, menu actions, cancel and
 * finish notices, and paste execution. ExecutePasteListener starts a paste given a progress
 * dialog, a finish callback and a paste handler, and returns the AsyncTask it started.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.Dialog;
import android.os.AsyncTask;

public interface ExploreListeners {

    interface CancelListener {
        void onCancel();
    }

    interface FinishListener {
        void onFinish();
    }

    interface ItemSelectedListener {
        void onSelected(boolean shareEnable);
        void onUnselected();
        void onPaste();
    }

    interface MenuItemSelectedListener {
        void onCreateFolder();
        void onDel();
        void onPaste();
        void onCut();
        void onCopy();
        void onShare();
        void onDownload();
        void onCancel();
    }

    interface ExecutePasteListener {
        AsyncTask run(Dialog dialog, FinishListener finishListener, ExplorePasteHandler explorePasteHandler);
    }

    interface ExecutePasteAsyncListener {
        void run() throws Exception;
    }
}
