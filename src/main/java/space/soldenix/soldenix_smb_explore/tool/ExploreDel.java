/*
 * Deletes every path in exploreTool.selectedFilePaths, from external storage or from the SMB share
 * depending on isLocal, while a non-cancelable dialog shows progress. The delete helpers report
 * each item through a callback on the worker thread, and a Handler built in showDelDialog carries
 * it to the thread that created the dialog to update its text. When the work ends, the dialog
 * closes, the current folder reloads and the list selection is cleared.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.Dialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jcifs.smb.SmbFile;

import space.soldenix.soldenix_smb_explore.R;

public class ExploreDel {
    private ExploreTool exploreTool;

    public ExploreDel(ExploreTool exploreTool) {
        this.exploreTool = exploreTool;
    }

    private void delLocal(Dialog dialog, Handler handler){
        AsyncTool.run(new AsyncTool.AsyncStateChanged<Boolean>() {
            @Override
            public Boolean doAsync() throws Exception {
                for (int i = 0; i < exploreTool.selectedFilePaths.size(); i++) {
                    // Each selected path is joined to the storage root with no separator added.
                    LocalFileTool.del(new File(Environment.getExternalStorageDirectory()+exploreTool.selectedFilePaths.get(i)), obj -> {
                        // This callback runs on the background thread, so the text update goes
                        // through the handler instead of touching the TextView here.
                        Message message = new Message();
                        message.obj = obj;
                        handler.sendMessage(message);
                    });
                }
                return true;
            }

            @Override
            public void finish(Boolean aBoolean) {
                dialog.dismiss();
                exploreTool.exploreOpen.openFolder(exploreTool.et_path.getText().toString());
                // Checked state is cleared so that rows of the reloaded listing are not drawn as
                // checked by the adapter.
                exploreTool.lv_fileContainer.clearChoices();
                exploreTool.lv_fileContainer.setItemChecked(0, false);
            }
        });
    }

    private void delSmb(Dialog dialog, Handler handler){
        AsyncTool.run(new AsyncTool.AsyncStateChanged<Boolean>() {
            SmbFile smbFile;

            @Override
            public Boolean doAsync() throws Exception {
                exploreTool.refreshSmbAuth();
                for (int i = 0; i < exploreTool.selectedFilePaths.size(); i++) {
                    // A new SmbFile is made for each path and closed after its delete.
                    smbFile = SmbTool.getSmbFile(exploreTool.smbAuthInfo.appendUrl(exploreTool.selectedFilePaths.get(i)));
                    SmbTool.del(smbFile, obj -> {
                        Message message = new Message();
                        message.obj = obj;
                        handler.sendMessage(message);
                    });
                    smbFile.close();
                }
                return true;
            }

            @Override
            public void finish(Boolean aBoolean) {
                if (smbFile != null) {
                    smbFile.close();
                }
                // Null means doAsync threw partway through. Items deleted before the failure stay
                // deleted, and the dialog still closes.
                if (aBoolean == null) {
                    Toast.makeText(exploreTool.activity, "删除失败", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
                exploreTool.exploreOpen.openFolder(exploreTool.et_path.getText().toString());
                exploreTool.lv_fileContainer.clearChoices();
                exploreTool.lv_fileContainer.setItemChecked(0, false);
            }
        });
    }

    public void showDelDialog() {
        DialogTool.create(exploreTool.activity, R.style.dialog_style, R.layout.dialog_file_del, (dialog, view) -> {
            TextView tv_del_path = view.findViewById(R.id.tv_del_path);
            // The Handler is created with no Looper argument, so it binds to the looper of the
            // thread calling showDelDialog, and handleMessage runs there.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    tv_del_path.setText(msg.obj.toString());
                };
            };
            // The work starts while the dialog's view is being set up, before DialogTool.create
            // calls show, so the dialog appears with the task already running.
            if(exploreTool.isLocal){
                delLocal(dialog,handler);
            }else {
                delSmb(dialog,handler);
            }
        });
    }

}
