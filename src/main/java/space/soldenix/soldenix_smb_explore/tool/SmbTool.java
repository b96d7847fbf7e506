/*
 * Holds SMB credentials and copies, deletes and downloads files with jcifs, between shares and
 * local storage. Every SMB handle comes from getSmbFile with an SmbAuthInfo, whose url is extended
 * through appendUrl. The copy entry points first resolve their sources and report the total byte
 * count. They then recurse through directories and report each path and each transferred amount to
 * a progress callback. Destination paths keep the source's own name and everything below it by
 * cutting the source's parent prefix at a fixed offset.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbTool {

    public static SmbAuthInfo refreshSmbAuthInfo(Activity activity) {
        String user = AppTool.getSp().getString(activity,  "smbUser");
        String pass = AppTool.getSp().getString(activity, "smbPassword");
        String smbUrl = AppTool.getSp().getString(activity, "smbUrl");
        SmbAuthInfo info = new SmbAuthInfo();
        info.setUser(user);info.setPassword(pass);info.setUrl("smb://" + smbUrl);
        return info;
    }

    public static class SmbAuthInfo {
        private String url;
        private String user;
        private String password;

        public SmbAuthInfo(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }
        private SmbAuthInfo(SmbAuthInfo info,String url) {
            this.url = info.url+url;
            this.user = info.user;
            this.password = info.password;
        }
        public SmbAuthInfo(){}
        public SmbAuthInfo appendUrl(String url) {
            return new SmbAuthInfo(this,url);
        }
        public SmbAuthInfo changeUrl(String url) {
            return new SmbAuthInfo(url,this.user,this.password);
        }
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        public String getUser() {
            return user;
        }
        public void setUser(String user) {
            this.user = user;
        }
        public String getPassword() {
            return password;
        }
        public void setPassword(String password) {
            this.password = password;
        }
    }
    /**
     * Always authenticates with NTLM credentials built from the info's user and password.
     */
    public static SmbFile getSmbFile(SmbAuthInfo info) throws MalformedURLException {
        NtlmPasswordAuthenticator auth = new NtlmPasswordAuthenticator(
                info.user,info.password);
        CIFSContext context = SingletonContext.getInstance().withCredentials(auth);
        return new SmbFile(info.url,context);
    }

    /**
     * Reports the directory's own path, removes its children first (plain files directly and
     * without a report, subdirectories recursively), then deletes the directory itself.
     */
    public static void del(SmbFile file, LocalFileTool.FileExecuteStatus fileExecuteStatus)
            throws IOException {
        fileExecuteStatus.doingPath(file.getPath());
        if (file.isDirectory()) {
            for (SmbFile f : file.listFiles()) {
                if (f.isFile())
                    f.delete();
                else
                    del(f, fileExecuteStatus);
            }
        }
        file.delete();
    }

    /**
     * checkSize fills smbSourceFiles in the same order as fromPaths before any copying starts, so
     * the total size is known up front.
     */
    public static void copyToLocal(List<String> fromPaths,
                                   SmbAuthInfo smbAuthInfo,
                                   final String toPath,
                                   final LocalFileTool.FileExecuteStatusWithSpeed fileExecuteStatus) throws IOException {
        final SmbFile[] smbSourceFiles = new SmbFile[fromPaths.size()];
        checkSize(smbAuthInfo, fromPaths, smbSourceFiles, fileExecuteStatus);

        for (SmbFile sourceFile : smbSourceFiles) {
            String path = sourceFile.getPath();
            if (path.lastIndexOf("/") == path.length() -1) {
                path = path.substring(0,path.length() -1);
            }
            int offset = path.substring(0,path.lastIndexOf("/")).length();
            doCopy(sourceFile, offset, toPath,fileExecuteStatus);
        }
    }

    /**
     * The same offset is passed down through the recursion, so every descendant keeps its path
     * relative to the top source's parent.
     */
    private static void doCopy(SmbFile from, int offset,final String toPath,
                               final LocalFileTool.FileExecuteStatusWithSpeed fileExecuteStatus) throws IOException {
        if (from.isDirectory()){
            //如果是目录、则创建目录
            String toFullPath = resolveLocalPath(toPath, from.getPath().substring(offset));
            File newFile = new File(toFullPath);
                if (!newFile.exists())
                    newFile.mkdirs();
            for (SmbFile f : from.listFiles()) {
                doCopy(f, offset, toPath,fileExecuteStatus);
            }
        }else{
            //是文件复制文件
            String toFullPath = resolveLocalPath(toPath, from.getPath().substring(offset));
            copyFile(from, toFullPath, fileExecuteStatus);
        }
    }

    /**
     * Joins base and relative as plain strings, then compares canonical forms. The result must
     * equal the base or lie under it, so "/sdcard/Download" with "/../x" throws IOException. The
     * uncanonicalized joined path is returned.
     */
    private static String resolveLocalPath(String basePath, String relativePath) throws IOException {
        String fullPath = basePath + relativePath;
        String base = new File(basePath).getCanonicalPath();
        String target = new File(fullPath).getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(basePrefix)) {
            throw new IOException("Path outside destination folder: " + fullPath);
        }
        return fullPath;
    }

    private static void copyFile(SmbFile from, String toFullPath,
                                 LocalFileTool.FileExecuteStatusWithSpeed speed) throws IOException {
        //copy文件 非递归
        try (InputStream fis = from.getInputStream();
             FileOutputStream fos = new FileOutputStream(toFullPath)) {
            speed.doingPath(from.getName());
            // Reads in 128 KiB chunks and reports each chunk's length for progress.
            byte[] buffer = new byte[0x20000];
            int len ;
            while((len = fis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                speed.downloadedSize(len);
            }
            fos.flush();
        }
    }

    /**
     * Directories count only the lengths of their descendants, so an empty directory gives 0.
     */
    public static long calcSumSize(SmbFile smbSourceFile) throws SmbException {
        long size = 0;
        if (smbSourceFile.isDirectory()) {
            SmbFile[] smbSourceFiles = smbSourceFile.listFiles();
            for (SmbFile sf : smbSourceFiles)
                size += calcSumSize(sf);
        } else
            size += smbSourceFile.length();
        return size;
    }

    /**
     * SMB-to-SMB copy using the same offset scheme. toPath is appended to smbAuthInfo's url, so it
     * is relative to that share.
     */
    public static void copyToSmb(SmbAuthInfo smbAuthInfo,
                                 List<String> fromPaths,
                                 String toPath,
                                 FileExecuteStatusWithSpeedImpl fileExecuteStatus) throws MalformedURLException, SmbException {
        SmbFile[] smbSourceFiles = new SmbFile[fromPaths.size()];
        checkSize(smbAuthInfo, fromPaths, smbSourceFiles, fileExecuteStatus);

        for(SmbFile sourceFile : smbSourceFiles) {
            String path = sourceFile.getPath();
            if (path.lastIndexOf("/") == path.length() -1) {
                path = path.substring(0,path.length() -1);
            }
            int offset = path.substring(0,path.lastIndexOf("/")).length();
            doCopyToSmb(sourceFile,smbAuthInfo,offset,toPath,fileExecuteStatus);

        }
    }

    private static void doCopyToSmb(SmbFile from, SmbAuthInfo smbAuthInfo, int offset,
                                    String toPath, FileExecuteStatusWithSpeedImpl fileExecuteStatus)
            throws SmbException, MalformedURLException {
        if (from.isDirectory()) {
            //如果是目录、创建目录
            String toFullPath = toPath + from.getPath().substring(offset);
            SmbFile sf = SmbTool.getSmbFile(smbAuthInfo.appendUrl(toFullPath));
            if (!sf.exists())
                sf.mkdirs();
            for (SmbFile f : from.listFiles()) {
                doCopyToSmb(f, smbAuthInfo, offset, toPath,fileExecuteStatus);
            }
        } else {
            //是文件、复制文件
            fileExecuteStatus.doingPath(from.getPath());
            String toFullPath = toPath + from.getPath().substring(offset);
            from.copyTo(SmbTool.getSmbFile(smbAuthInfo.appendUrl(toFullPath)));
            // Progress is reported once per file, as its full length, after copyTo finishes.
            fileExecuteStatus.downloadedSize(from.length());
        }
    }

    /**
     * One entry of the caller's array is written per source path. The summed size is passed to
     * sumSize once, after all sources are resolved.
     */
    private static void checkSize(SmbAuthInfo smbAuthInfo, List<String> froms,
                                  SmbFile[] smbSourceFiles, LocalFileTool.FileExecuteStatusWithSpeed executeStatus)
            throws MalformedURLException, SmbException {
        SmbFile currentFile;
        Long sumSize = 0L;
        for(int i = 0; i < froms.size(); i++){
            currentFile = SmbTool.getSmbFile(smbAuthInfo.appendUrl(froms.get(i)));
            smbSourceFiles[i] = currentFile;
            sumSize += calcSumSize(currentFile);
        }
        executeStatus.sumSize(sumSize);
    }

    public static void copyFromLocal(List<String> fromPaths,
                                     SmbAuthInfo smbAuthInfo, String toPath,
                                     FileExecuteStatusWithSpeedImpl fileExecuteStatus) throws IOException {
        // Local sources are paths relative to external storage, so each one is prefixed with this
        // root.
        String baseRoot = Environment.getExternalStorageDirectory() + "";
        LocalFileTool.checkSize(fromPaths,baseRoot,fileExecuteStatus);
        for (String fromPath : fromPaths) {
            File fromFile = new File(baseRoot+fromPath);
            String path = fromFile.getPath();
            if (path.lastIndexOf("/") == path.length() -1) {
                path = path.substring(0,path.length() -1);
            }
            int offset = path.substring(0,path.lastIndexOf("/")).length();
            doCopyFromLocal(fromFile,smbAuthInfo,offset,toPath,fileExecuteStatus);
        }

    }

    /**
     * Files are streamed in 1 KiB chunks, and each chunk is reported. Directories are created on
     * the share when missing, then recursed.
     */
    private static void doCopyFromLocal(File from, SmbAuthInfo smbAuthInfo, int offset, String toPath, FileExecuteStatusWithSpeedImpl fileExecuteStatus) throws IOException {
        if (from.isFile()) {
            fileExecuteStatus.doingPath(from.getPath());
            SmbFile smbFile = SmbTool.getSmbFile(smbAuthInfo.appendUrl(toPath + from.getPath().substring(offset)));
            try (SmbFileOutputStream smbOut = new SmbFileOutputStream(smbFile);
                 FileInputStream fin = new FileInputStream(from)) {
                byte[] arr = new byte[1024];
                int in;
                while ((in = fin.read(arr)) != -1) {
                    smbOut.write(arr, 0, in);
                    fileExecuteStatus.downloadedSize(in);
                }
                smbOut.flush();
            }
            smbFile.close();
        } else {
            SmbFile smbFile = SmbTool.getSmbFile(smbAuthInfo.appendUrl(toPath + from.getPath().substring(offset)));
            if (!smbFile.exists())
                smbFile.mkdirs();
            for (File f : from.listFiles()) {
                doCopyFromLocal(f, smbAuthInfo, offset, toPath,fileExecuteStatus);
            }
        }
    }

    /**
     * Copies one SMB file into localPath and returns the local path, or null when the target is
     * not a file. The name is joined without a separator, so localPath must end with one;
     * otherwise resolveLocalPath throws. The handle is closed on both paths.
     */
    public static String downloadFile(SmbAuthInfo info,String localPath) throws IOException {
        SmbFile sf = SmbTool.getSmbFile(info);
        if (sf.isFile()){
            File tDir = new File(localPath);
            if (!tDir.exists())
                tDir.mkdirs();
            //复制文件 非递归
            String totalPath = resolveLocalPath(localPath, sf.getName());
            try (SmbFileInputStream sfi = new SmbFileInputStream(sf);
                 FileOutputStream fos = new FileOutputStream(totalPath)) {
                byte[] buffer = new byte[1024];
                int len ;
                while((len = sfi.read(buffer))!=-1){
                    fos.write(buffer,0,len);
                }
                fos.flush();
            }
            sf.close();
            return totalPath;
        }
        sf.close();
        return null;
    }
}
