/*
 * Turns copy-progress callbacks into Messages for a Handler, so progress reported on a worker
 * thread is handled on the handler's thread. Code 1 carries the current path, 2 the total byte
 * count and 3 the size of one finished file, boxed as a Long.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.os.Handler;
import android.os.Message;

public class FileExecuteStatusWithSpeedImpl implements LocalFileTool.FileExecuteStatusWithSpeed {

    private Handler pasteHandler;

    public FileExecuteStatusWithSpeedImpl(Handler pasteHandler) {
        this.pasteHandler = pasteHandler;
    }

    @Override
    public void doingPath(String path) {
        Message msg = new Message();
        msg.obj = path;
        msg.what = 1;
        pasteHandler.sendMessage(msg);
    }

    @Override
    public void sumSize(long size) {
        Message msg = new Message();
        msg.obj = size;
        msg.what = 2;
        pasteHandler.sendMessage(msg);
    }

    @Override
    public void downloadedSize(long size) {
        Message msg = new Message();
        msg.obj = size;
        msg.what = 3;
        pasteHandler.sendMessage(msg);
    }

}
