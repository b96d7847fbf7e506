/*
 * Maps file names to MIME types and builds the view and share intents that hand files to other
 * apps. getMIMEType tries the built-in extension table, then Android's MimeTypeMap, then falls
 * back to the wildcard type. openUrlFile and shareFile turn local paths into FileProvider content
 * Uris through getUri and grant the receiving app read access. Anything not starting with a slash
 * passes through as a parsed Uri.
 */
package space.soldenix.smb2http;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file name, and the intents that hand a file to other apps. A local file leaves the
 * app as a content Uri of the FileProvider declared in the manifest.
 */
public class FileTool {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        // Flat pairs, extension then type. Keys are lowercase because getMIMEType lowercases the
        // suffix before the lookup.
        String[] types = {
                "mp4", "video/mp4", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
                "mov", "video/quicktime", "3gp", "video/3gpp", "wmv", "video/x-ms-wmv",
                "mp3", "audio/mpeg", "wav", "audio/x-wav", "flac", "audio/flac", "aac", "audio/aac",
                "ogg", "audio/ogg", "m4a", "audio/mp4",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp",
                "txt", "text/plain", "log", "text/plain", "htm", "text/html", "html", "text/html",
                "xml", "text/xml", "pdf", "application/pdf",
                "doc", "application/msword", "xls", "application/vnd.ms-excel",
                "ppt", "application/vnd.ms-powerpoint",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
        // Steps by two, so the array must keep an even length. A repeated extension would keep its
        // last type.
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private static final List<String> OFFICE_SUFFIXES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx");

    /**
     * The type of the name's extension, the wildcard type when it is unknown.
     */
    public static String getMIMEType(String path) {
        String suffix = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        String type = MIME_TYPES.get(suffix);
        if (type == null) {
            // Android's own table covers extensions that are not listed above.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        }
        return type == null ? "*/*" : type;
    }

    public static boolean isOffice(String suffix) {
        // Case-insensitive, so "XLSX" counts. The argument is a bare suffix, not a path.
        return OFFICE_SUFFIXES.contains(suffix.toLowerCase(Locale.ROOT));
    }

    public static void openFile(Activity activity, String localPath, String type) {
        openUrlFile(activity, localPath, type);
    }

    /**
     * Opens an http URL, or a local path given from the root, in a viewer for that type.
     */
    public static void openUrlFile(Activity activity, String url, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A leading slash marks a local file, which must lie under a FileProvider root. Anything
        // else, such as an http URL, is parsed as it is.
        intent.setDataAndType(url.startsWith("/") ? getUri(activity, url) : Uri.parse(url), type);
        // Without this grant the viewer could not read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static void shareFile(Activity activity, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(getUri(activity, path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // One wildcard type for the whole batch, whatever the files' own types are.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }

    private static Uri getUri(Activity activity, String localPath) {
        // The authority must match the provider declared in the manifest. A file outside its
        // configured paths makes getUriForFile throw IllegalArgumentException.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(localPath));
    }
}
