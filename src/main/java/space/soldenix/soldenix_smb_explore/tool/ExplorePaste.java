/*
 * Runs a paste of the selected files and shows its progress in a dialog. showPasteDialog() picks
 * one of four copy routines from two flags: whether the current view is local (isLocal) and
 * whether the selection came from local storage (selectedLocal). Each routine wraps its copy in
 * doPasteAsync. The dialog builder creates a fresh ExplorePasteHandler, stores it in
 * exploreTool.pasteHandler and passes it to the copy, which reports through
 * FileExecuteStatusWithSpeedImpl. On finish the dialog switches to its OK button, the shown folder
 * is reloaded and the handler's timer stops. Cancel stops both the task and the timer.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import space.soldenix.soldenix_smb_explore.R;

public class ExplorePaste {

    private ExploreTool exploreTool;

    public ExplorePaste(ExploreTool exploreTool) {
        this.exploreTool = exploreTool;
    }

    /**
     * pasteListener must return the started AsyncTask so that the cancel button can cancel it.
     */
    public void showPasteDialog(ExploreListeners.ExecutePasteListener pasteListener) {
        DialogTool.create(exploreTool.activity, R.style.dialog_style, R.layout.dialog_file_copy, (dialog, layout) -> {
            TextView tv_copy_path = layout.findViewById(R.id.tv_copy_path);
            TextView tv_copy_speed = layout.findViewById(R.id.tv_copy_speed);
            TextView tv_copy_progress = layout.findViewById(R.id.tv_copy_progress);
            TextView tv_copy_sum_size = layout.findViewById(R.id.tv_copy_sum_size);
            TextView tv_copy_path_title = layout.findViewById(R.id.tv_copy_path_title);
            LinearLayout ll_copy_cancel = layout.findViewById(R.id.ll_copy_cancel);
            LinearLayout ll_copy_ok = layout.findViewById(R.id.ll_copy_ok);
            ProgressBar pb_file_copy = layout.findViewById(R.id.pb_file_copy);

            // Replaced for every dialog so that size, progress and speed start from zero. Its
            // constructor starts the speed timer, which stop() ends in both the finish and cancel
            // paths.
            exploreTool.pasteHandler = new ExplorePasteHandler(tv_copy_path, tv_copy_sum_size, tv_copy_progress, tv_copy_speed);

            // OK becomes visible only in the finish callback. Pressing it closes the dialog and
            // also leaves multi-select mode.
            ll_copy_ok.setOnClickListener(v -> {
                dialog.dismiss();
                exploreTool.hiddenMulti();
            });

            // The finish callback swaps Cancel for OK, hides the progress bar and sets the title.
            // It then reloads the folder named in et_path so the pasted files appear, and stops
            // the speed timer.
            AsyncTask asyncTask = pasteListener.run(dialog, () -> {
                ll_copy_cancel.setVisibility(View.GONE);
                ll_copy_ok.setVisibility(View.VISIBLE);
                pb_file_copy.setVisibility(View.GONE);
                tv_copy_path_title.setText("复制完成");

                // refresh explore
                exploreTool.exploreOpen.openFolder(exploreTool.et_path.getText().toString());

                exploreTool.pasteHandler.stop();
            }, exploreTool.pasteHandler);

            ll_copy_cancel.setOnClickListener(v -> {
                // Cancels the task with interruption, whose cancel() dismisses the dialog. The
                // menu listener's onCancel also runs.
                asyncTask.cancel(true);
                exploreTool.menuItemSelectedListener.onCancel();
                exploreTool.pasteHandler.stop();
            });
        });
    }

    public void showPasteDialog() {

        showPasteDialog((dialog, finishListener, pasteHandler) -> {
            // Four cases: local view with a local selection copies local to local, local view with
            // a remote selection copies SMB to local, remote view with a remote selection copies
            // SMB to SMB, and a remote view with a local selection copies local to SMB.
            if (exploreTool.isLocal && exploreTool.selectedLocal) {
                return copyLocalToLocal(dialog, finishListener, pasteHandler);
            } else if (exploreTool.isLocal && !exploreTool.selectedLocal) {
                return copySmbToLocal(dialog, finishListener, pasteHandler);
            } else if (!exploreTool.isLocal && !exploreTool.selectedLocal) {
                return copySmbToSmb(dialog, finishListener, pasteHandler);
            } else {
                return copyLocalToSmb(dialog, finishListener, pasteHandler);
            }
        });
    }

    private AsyncTask copySmbToSmb(Dialog dialog, ExploreListeners.FinishListener finishListener, ExplorePasteHandler pasteHandler) {
        return doPasteAsync(dialog, finishListener,
                () -> SmbTool.copyToSmb(exploreTool.smbAuthInfo, exploreTool.selectedFilePaths, exploreTool.et_path.getText().toString(), new FileExecuteStatusWithSpeedImpl(pasteHandler)));
    }

    /**
     * The destination is always the Download folder of external storage, not the path shown in
     * et_path.
     */
    public AsyncTask copySmbToLocal(Dialog dialog, ExploreListeners.FinishListener finishListener, ExplorePasteHandler pasteHandler) {
        return doPasteAsync(dialog, finishListener, () -> {
            exploreTool.refreshSmbAuth();
            SmbTool.copyToLocal(exploreTool.selectedFilePaths, exploreTool.smbAuthInfo, Environment.getExternalStorageDirectory() + "/Download/", new FileExecuteStatusWithSpeedImpl(pasteHandler));
        });

    }

    private AsyncTask copyLocalToLocal(Dialog dialog, ExploreListeners.FinishListener finishListener, ExplorePasteHandler pasteHandler) {
        // The destination is the path in et_path, resolved against external storage.
        return doPasteAsync(dialog, finishListener,
                () -> LocalFileTool.copy(exploreTool.selectedFilePaths, Environment.getExternalStorageDirectory() + exploreTool.et_path.getText().toString(), new FileExecuteStatusWithSpeedImpl(pasteHandler)));
    }

    private AsyncTask copyLocalToSmb(Dialog dialog, ExploreListeners.FinishListener finishListener, ExplorePasteHandler pasteHandler) {
        return doPasteAsync(dialog, finishListener,
                () -> SmbTool.copyFromLocal(exploreTool.selectedFilePaths, exploreTool.smbAuthInfo, exploreTool.et_path.getText().toString(), new FileExecuteStatusWithSpeedImpl(pasteHandler)));
    }

    /**
     * Wraps a copy so that success returns true. A null result reaching finish is treated as a
     * failure.
     */
    private AsyncTask doPasteAsync(Dialog dialog, ExploreListeners.FinishListener finishListener, ExploreListeners.ExecutePasteAsyncListener executePasteAsyncListener) {
        return AsyncTool.runWithCancel(new AsyncTool.AsyncStateChangedWithCancel<Boolean>() {
            @Override
            public void cancel() {
                dialog.dismiss();
            }

            @Override
            public Boolean doAsync() throws Exception {
                executePasteAsyncListener.run();
                return true;
            }

            @Override
            public void finish(Boolean s) {
                // finishListener runs for both outcomes, so the dialog leaves its copying state
                // either way. A null result then replaces the title with the failure text.
                finishListener.onFinish();
                if (s == null) {
                    ((TextView) dialog.findViewById(R.id.tv_copy_path_title)).setText("复制失败");
                }
            }
        });
    }
}
