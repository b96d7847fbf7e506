/*
 * Builds jcifs SmbFile handles for the HTTP bridge and converts paths between SMB form and the
 * form used inside request URIs.
 */
package space.soldenix.smb2http;

import java.net.MalformedURLException;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

public class SmbTool {

    public static SmbFile getSmbFile(String path, String user, String password) throws MalformedURLException {
        SmbFile smbFile;
        // Credentials are used only when both user and password are non-null; otherwise the
        // default jcifs context is used.
        if (user != null && password != null){
            smbFile = getSmbFileAuth(path, user, password);
        }else{
            smbFile = getSmbFile(path);
        }
        return smbFile;
    }

    private static SmbFile getSmbFileAuth(String path, String user, String password) throws MalformedURLException {
        NtlmPasswordAuthenticator auth = new NtlmPasswordAuthenticator(
                user,password);
        CIFSContext context = SingletonContext.getInstance().withCredentials(auth);
        return new SmbFile(path,context);
    }
    private static SmbFile getSmbFile(String path) throws MalformedURLException {
        return new SmbFile(path);
    }

    /**
     * Spaces and double quotes are swapped: "a b" becomes "a\"b", and toSmbUrl turns it back for
     * the server.
     */
    public static String toHttpUrl(String smbUrl) {
        return smbUrl.replace(" ", "\"");
    }
    public static String toSmbUrl(String httpUrl) {
        return httpUrl.replace("\"", " ");
    }
}
