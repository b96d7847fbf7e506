/*
 * Opens files and folders for the explorer, choosing between device storage and an SMB share by
 * exploreTool.isLocal. Paths are relative: local ones are appended to the external storage
 * directory, and remote ones to the share URL through smbAuthInfo.appendUrl. Remote folder
 * listings and office-file downloads run through AsyncTool behind the full-screen dialog; their
 * finish callbacks dismiss that dialog and send a null result to smbFailed. Opening a folder
 * replaces exploreTool.lvFileContainerModels, updates the path text and notifies the adapter.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;

import space.soldenix.soldenix_smb_explore.adapter_models.LVFileContainerModel;
import space.soldenix.smb2http.FileTool;
import space.soldenix.smb2http.Smb2HttpServer;
import space.soldenix.smb2http.Smb2HttpService;

public class ExploreOpen {
    private ExploreTool exploreTool;

    public ExploreOpen(ExploreTool exploreTool) {
        this.exploreTool = exploreTool;
    }

    /**
     * Downloads a remote file into cacheFolder, then opens the local copy with the given MIME
     * type. Credentials are refreshed inside the background step, so the URL is built from the
     * current auth info.
     */
    public void downloadOpenSmbFile(String url, String type) {

        exploreTool.exploreView.showFullScreenDialog();

        AsyncTool.run(new AsyncTool.AsyncStateChanged<String>() {
            @Override
            public String doAsync() throws Exception {
                exploreTool.refreshSmbAuth();
                return SmbTool.downloadFile(exploreTool.smbAuthInfo.appendUrl(url), exploreTool.cacheFolder);
            }

            @Override
            public void finish(String localPath) {
                exploreTool.dialog.dismiss();
                // A null path is treated as a failed download, so the failure handler runs instead
                // of the open.
                if (null == localPath) {
                    exploreTool.smbFailed();
                    return;
                }
                FileTool.openFile(exploreTool.activity, localPath, type);
            }
        });

    }

    public void openFile(String path) {
        if (exploreTool.isLocal) {
            openLocalFile(path);
        } else {
            openSmbFile(path);
        }
    }

    public void openFolder(String path) {
        if (exploreTool.isLocal) {
            openLocalFolder(path);
        } else {
            openSmbFolder(path);
        }
    }


    private void openLocalFile(String path) {
        String type = FileTool.getMIMEType(path);
        FileTool.openUrlFile(exploreTool.activity, Environment.getExternalStorageDirectory() + path, type);
    }

    private void openSmbFile(String path) {

        // Starts Smb2HttpService only when it is not already running, because non-office files
        // below are opened through a URL built from Smb2HttpServer.DOMAIN.
        if (!ServiceTool.isServiceRunning(Smb2HttpService.class.getName(), exploreTool.activity)) {
            exploreTool.activity.startService(new Intent(exploreTool.activity, Smb2HttpService.class));
        }

        String type = FileTool.getMIMEType(path);

        // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and the
        // whole path is tested. Office files are downloaded and opened locally, and all others are
        // opened by URL.
        if (FileTool.isOffice(path.substring(path.lastIndexOf(".") + 1))) {
            downloadOpenSmbFile(path, type);
        } else {
            exploreTool.refreshSmbAuth();
            String url = Smb2HttpServer.DOMAIN + "|" + exploreTool.smbAuthInfo.getUser() + "|" + exploreTool.smbAuthInfo.getPassword() + "|" + exploreTool.smbAuthInfo.getUrl().substring(6) + "/" + path.substring(1);
            FileTool.openUrlFile(exploreTool.activity, space.soldenix.smb2http.SmbTool.toHttpUrl(url), type);
        }
    }

    private void openLocalFolder(String path) {
        File localFolder = new File(Environment.getExternalStorageDirectory() + path);
        File[] files = localFolder.listFiles();

        // listFiles returns null when the folder can't be read. In that case the current list and
        // path text are kept, though the adapter is still notified.
        if (localFolder.isDirectory() && files != null) {
            exploreTool.lvFileContainerModels.clear();
            for (File file : files) {
                // Names containing $ are hidden, and any slash is stripped from the displayed
                // name.
                if (!file.getName().contains("$")) {
                    exploreTool.lvFileContainerModels.add(new LVFileContainerModel(file.isFile(), file.getName().replace("/", "")));
                }
            }
            exploreTool.setPathText(path);
        }

        exploreTool.lvFileContainerAdapter.notifyDataSetChanged();
    }

    private void openSmbFolder(String path) {
        exploreTool.exploreView.showFullScreenDialog();
        AsyncTool.run(new AsyncTool.AsyncStateChanged<List<LVFileContainerModel>>() {
            // Held as a field so that finish can close the folder handle opened in doAsync.
            SmbFile smbFile;

            @Override
            public List<LVFileContainerModel> doAsync() throws Exception {
                // The listing is built in a fresh list, so the adapter's shared list is only
                // cleared and refilled in finish, once the work is done.
                List<LVFileContainerModel> lvFileContainerModels = new ArrayList<>();
                exploreTool.refreshSmbAuth();
                smbFile = SmbTool.getSmbFile(exploreTool.smbAuthInfo.appendUrl(path));
                if (smbFile.isDirectory()) {
                    // Each listed child is closed right after its type and name are read.
                    for (SmbFile smbChildFile : smbFile.listFiles()) {
                        if (!smbChildFile.getName().contains("$")) {
                            lvFileContainerModels.add(new LVFileContainerModel(smbChildFile.isFile(), smbChildFile.getName().replace("/", "")));
                            smbChildFile.close();
                        }
                    }
                }
                return lvFileContainerModels;
            }

            @Override
            public void finish(List<LVFileContainerModel> lvFileContainerModels) {
                smbFile.close();
                exploreTool.dialog.dismiss();
                if (null == lvFileContainerModels) {
                    exploreTool.smbFailed();
                    return;
                }

                // The path text changes only after a successful listing, so on failure the view
                // still shows the previous folder.
                exploreTool.setPathText(path);
                exploreTool.lvFileContainerModels.clear();
                exploreTool.lvFileContainerModels.addAll(lvFileContainerModels);

                exploreTool.lvFileContainerAdapter.notifyDataSetChanged();
            }
        });
    }
}
