/*
 * Local file helpers: recursive delete, readable size strings, and a recursive copy that reports
 * progress through the nested callback interfaces. Copy first sums the size of every source and
 * reports the total. It then copies file by file, reporting each target path before the copy and
 * that file's size after it.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.List;

public class LocalFileTool {

    /**
     * Reports the path passed in, deletes files inside a folder without reporting them, recurses
     * into subfolders, and then removes the folder itself.
     */
    public static void del(File file, FileExecuteStatus fileExecuteStatus) {
        fileExecuteStatus.doingPath(file.getPath());
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile()) {
                    files[i].delete();
                } else {
                    del(files[i], fileExecuteStatus);
                }
            }
        }
        file.delete();
    }

    /**
     * Picks the largest unit whose value, rounded to two places, is above 1: 1536 gives k 1.5 and
     * "1.5KB", while 1024 gives k exactly 1.0 and falls through to "1024B".
     */
    public static String longSizeToStringSize(Long size) {
        double g = new BigDecimal(size / 1024D / 1024 / 1024)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
        double m = new BigDecimal(size / 1024D / 1024)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
        double k = new BigDecimal(size / 1024D)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
        if (g > 1) {
            return g + "GB";
        }
        if (m > 1) {
            return m + "MB";
        }
        if (k > 1) {
            return k + "KB";
        }
        return size + "B";

    }


    /**
     * Source paths are relative to the external storage root, such as "/Download/a.txt"; desPath
     * is joined directly with each name, so it needs a trailing separator.
     */
    public static void copy(List<String> filePaths, String desPath, FileExecuteStatusWithSpeed fileExecuteStatus) throws IOException {
        String externalPath = "" + Environment.getExternalStorageDirectory();
        checkSize(filePaths, externalPath, fileExecuteStatus);
        for (String filePath : filePaths) {
            File file = new File(externalPath + filePath);
            String toPath = desPath + file.getName();
            doCopy(file, toPath, fileExecuteStatus);
        }
    }

    /**
     * Sends the combined size of all sources once, before any copying starts.
     */
    public static void checkSize(List<String> filePaths, String externalPath, FileExecuteStatusWithSpeed fileExecuteStatus) {
        Long size = 0L;
        for (String filePath : filePaths) {
            File file = new File(externalPath + filePath);
            size += calcSumSize(file);
        }
        fileExecuteStatus.sumSize(size);
    }


    /**
     * For a file it reports the target, copies it, then reports that file's length; the sizes
     * arrive per file, not as a running total. For a folder it creates the target and recurses
     * with "/"-joined paths.
     */
    private static void doCopy(File file, String toPath, FileExecuteStatusWithSpeed fileExecuteStatus) throws IOException {
        if (file.isFile()) {
            fileExecuteStatus.doingPath(toPath);
            copyFileUsingFileChannels(file, new File(toPath));
            fileExecuteStatus.downloadedSize(file.length());
        } else {
            File file1 = new File(toPath);
            if (!file1.exists()) {
                file1.mkdirs();
            }
            for (File file2 : file.listFiles()) {
                doCopy(file2, toPath + "/" + file2.getName(), fileExecuteStatus);
            }
        }
    }


    /**
     * Adds up the lengths of every regular file below the given path.
     */
    private static Long calcSumSize(File file) {
        Long size = 0L;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File file1 : files) {
                size += calcSumSize(file1);
            }
        } else {
            size += file.length();
        }
        return size;
    }


    /**
     * FileOutputStream truncates an existing target, transferFrom copies the source's size in
     * bytes from position 0, and the finally block closes both channels even when the copy throws.
     */
    private static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * Used by del, which reports only paths.
     */
    public interface FileExecuteStatus {
        void doingPath(String path);
    }

    /**
     * Adds the total size before copying and per-file sizes after each file, as used by copy.
     */
    public interface FileExecuteStatusWithSpeed extends FileExecuteStatus {
        void sumSize(long size);

        void downloadedSize(long size);
    }
}
