/*
 * Shows a popup for naming a new folder and creates it either under external storage or on the SMB
 * share, depending on exploreTool.isLocal. Both branches refresh the folder listing and close the
 * popup afterward. The SMB branch does its work off the main thread through AsyncTool.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import space.soldenix.soldenix_smb_explore.R;

public class ExploreCreate {
    ExploreTool exploreTool;
    public ExploreCreate(ExploreTool exploreTool) {
        this.exploreTool = exploreTool;
    }

    public void showCreateFolderPop(){
        CommonPopupWindow.initDefaultView(exploreTool.activity, exploreTool.parent, R.layout.popup_create_folder, (contentView, commonPopupWindow) -> {
            EditText et_folder_name = contentView.findViewById(R.id.et_folder_name);
            LinearLayout ll_ok = contentView.findViewById(R.id.ll_ok);
            // The path is read once when the popup opens, so the folder is created under the
            // directory shown at that moment.
            String path = exploreTool.et_path.getText().toString();
            ll_ok.setOnClickListener(v -> {
                String folderName = et_folder_name.getText().toString();
                // An empty name does nothing and leaves the popup open.
                if(!folderName.isEmpty()){
                    if(exploreTool.isLocal){
                        // The path text is joined with no separator added, so it must carry its
                        // own slashes. For example, path "/Download/" and name "a" give the
                        // storage root plus "/Download/a/".
                        File file = new File(Environment.getExternalStorageDirectory()+path+folderName+"/");
                        if (!file.exists()) { file.mkdirs(); }
                        exploreTool.exploreOpen.openFolder(path);
                        commonPopupWindow.getPopupWindow().dismiss();
                    }else {
                        AsyncTool.run(new AsyncTool.AsyncStateChanged<Boolean>() {
                            SmbFile smbFile;
                            @Override
                            public Boolean doAsync() throws MalformedURLException, SmbException {
                                // Auth is refreshed before the URL is built from smbAuthInfo.
                                exploreTool.refreshSmbAuth();
                                String relativePath = path + folderName+"/";
                                smbFile = SmbTool.getSmbFile(exploreTool.smbAuthInfo.appendUrl(relativePath));
                                if(!smbFile.exists()){
                                    smbFile.mkdirs();
                                }
                                return true;
                            }

                            @Override
                            public void finish(Boolean aBoolean) {
                                if (smbFile != null) {
                                    smbFile.close();
                                }
                                // Null means doAsync threw. The listing is still refreshed and the
                                // popup still closes.
                                if (aBoolean == null) {
                                    Toast.makeText(exploreTool.activity, "新建文件夹失败", Toast.LENGTH_SHORT).show();
                                }
                                // This reads the path field again rather than the path captured
                                // when the popup opened.
                                exploreTool.exploreOpen.openFolder(exploreTool.et_path.getText().toString());
                                commonPopupWindow.getPopupWindow().dismiss();
                            }
                        });
                    }
                }
            });
        });
    }
}
