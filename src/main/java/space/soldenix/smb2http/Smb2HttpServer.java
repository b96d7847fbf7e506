/*
 * Serves files from SMB shares over local HTTP on port 7831 through NanoHTTPD. serve splits the
 * request URI on "|" into user, password and share path, and opens the file with
 * SmbTool.getSmbFile. It answers with the whole stream, or with a 206 slice built by
 * getPartialResponse when a Range header is present. Both answers get a Last-Modified header from
 * the SMB timestamp, formatted by the shared GMT formatter. A missing file or any exception falls
 * back to the NanoHTTPD base handler.
 */
package space.soldenix.smb2http;

import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import jcifs.smb.SmbFile;

public class Smb2HttpServer extends NanoHTTPD {

    private String TAG = "Smb2HttpServer";

    private static final int PORT = 7831;

    public static final String DOMAIN = "http://localhost:"+PORT+"/";

    //格式化时间
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE,d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    public Smb2HttpServer(){
        super(PORT);
        // The formatter is set to GMT here, so every Last-Modified value is rendered in GMT
        // whatever the device time zone is.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public Response serve(IHTTPSession session) {
        String params = session.getUri();
        if (params == null) {
            Log.e(TAG, "Url is Null");
            return super.serve(session);
        }
        String range = null;
        Map<String, String> headers = session.getHeaders();
        for (String key : headers.keySet()) {
            Log.e(TAG,"key:"+key+", val:"+headers.get(key));
            // NanoHTTPD stores header names in lowercase, so only the lowercase key is compared.
            if ("range".equals(key)) {
                range = headers.get(key);

            }
        }
        InputStream is = null;
        //声明参数数组
        String[] strArr = params.split("\\|");
        try {
            String[] auth = {strArr[1], strArr[2]};
            String url = "smb://" + SmbTool.toSmbUrl(strArr[3]);
            // Before logging, the password segment is masked by replacing "|password|" with
            // "|***|".
            System.out.println("#####url:" + params.replace("|" + auth[1] + "|", "|***|"));
            System.out.println("#####auth:" + auth[0] + ",***");
            System.out.println("#####smbUrl:" + url);
            SmbFile smbFile = SmbTool.getSmbFile(url, auth[0], auth[1]);
            if (smbFile.exists()) {
                //若文件存在，对其进行管理
                //确认文件类型
                String serverMimeType = FileTool.getMIMEType(url);
                Log.d("####serverMimeType",serverMimeType);
                is = smbFile.getInputStream();
                Response response;

                long fileSize = smbFile.length();
                //如果没有Range头
                if (range == null) {
                    //普通文件流
                    response = newFixedLengthResponse(Response.Status.OK, serverMimeType, is, fileSize);
                } else {
                    //按Range返回部分内容
                    response = getPartialResponse(is, range, serverMimeType, fileSize);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(smbFile.lastModified());
                response.addHeader("Last-Modified", simpleDateFormat.format(calendar.getTime()));
                return response;
            } else {
                //若不存在，记录错误
                Log.e(TAG,"File is Null");
            }
        } catch (Exception e) {
            Log.e(TAG, "serve:", e);
            // The stream is closed only on failure; on success it is owned by the returned
            // response.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeFailed) {
                    Log.e(TAG, "close:", closeFailed);
                }
            }
        }
        return super.serve(session);
    }

    /**
     * Parses a single "bytes=" range. With totalSize 1000: "bytes=-300" gives 700-999,
     * "bytes=100-" gives 100-999, "bytes=100-5000" is clamped to 100-999, and "bytes=-5000" starts
     * at 0.
     */
    private Response getPartialResponse(InputStream is,String rangeHeader,String mimeType,long totalSize) throws IOException{
        //去掉"bytes="前缀
        String rangeValue = rangeHeader.trim().substring("bytes=".length());
        //开始位置
        long start = 0,end = 0;
        //判断其方向
        if (rangeValue.startsWith("-")) {
            end = totalSize - 1;
            start = Math.max(0, totalSize - Long.parseLong(rangeValue.substring("-".length())));
        } else {
            String[] range = rangeValue.split("-");
            start = Long.parseLong(range[0]);
            if (range.length > 1) {
                end = Long.parseLong(range[1]);
            } else {
                end = totalSize - 1;
            }
        }
        end = end > totalSize - 1 ? totalSize - 1 : end;
        //新分割响应
        if (start <= end) {
            //传递流
            is.skip(start);
            // Skipping start bytes first makes the body begin at the requested offset. The length
            // is the inclusive count end - start + 1, so 100-999 gives 900.
            Response partialResponse = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, is, end - start + 1);
            String contentRange = "bytes " + start + "-" + end + "/" + totalSize;
            //传递数据范围
            partialResponse.addHeader("Content-Range", contentRange);
            //传递数据大小
            partialResponse.addHeader("Content-Length", "" + (end - start + 1));

            return partialResponse;
        } else {
            // When start passes end, the stream is closed here because no response takes it, and a
            // 416 is returned.
            is.close();
            return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/html", rangeHeader);
        }
    }
}
