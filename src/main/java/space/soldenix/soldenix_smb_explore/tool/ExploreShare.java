/*
 * Shares the selected files through FileTool.shareFile. Local selections are shared directly,
 * after each relative path is prefixed with the external storage directory. Remote selections are
 * first downloaded into cacheFolder in the background, one at a time in selection order, and the
 * local copies are then shared together.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import space.soldenix.smb2http.FileTool;

public class ExploreShare {
    private ExploreTool exploreTool;

    public ExploreShare(ExploreTool exploreTool) {
        this.exploreTool = exploreTool;
    }

    public void doShare() {
        if (exploreTool.isLocal) {
            List<String> fileList = new ArrayList<>();
            for (String file : exploreTool.selectedFilePaths) {
                fileList.add(Environment.getExternalStorageDirectory() + file);
            }
            FileTool.shareFile(exploreTool.activity,fileList);

        } else {
            downloadAndShare();
        }
    }

    private void downloadAndShare() {

        AsyncTool.run(new AsyncTool.AsyncStateChanged<List<String>>() {
            @Override
            public List<String> doAsync() throws Exception {
                List<String> tempFileList = new ArrayList<>();
                for (String selectedFilePath : exploreTool.selectedFilePaths) {
                    // Each download goes to cacheFolder, and its returned path is collected for
                    // the single share call.
                    String localPath = SmbTool.downloadFile(exploreTool.smbAuthInfo.appendUrl(selectedFilePath), exploreTool.cacheFolder);
                    tempFileList.add(localPath);
                }
                return tempFileList;
            }

            @Override
            public void finish(List<String> stringList) {
                // A null list is treated as a failed download, so nothing is shared.
                if (null != stringList) {
                    FileTool.shareFile(exploreTool.activity, stringList);
                }
            }
        });
    }
}
