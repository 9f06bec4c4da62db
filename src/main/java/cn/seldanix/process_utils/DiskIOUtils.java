package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * 读取磁盘文件的工具类。
 */
public class DiskIOUtils {

    private static final String TAG = "DiskIOUtils";

    // assets中文件的文本内容(UTF-8)，读取失败时返回null
    public static String getFromAssets(Context ctx, String file_name) {
        try (InputStream in = ctx.getAssets().open(file_name)) {
            return readText(in);
        } catch (IOException e) {
            Log.e(TAG, "getFromAssets(): cannot read " + file_name);
            return null;
        }
    }

    // 流的全部文本内容(UTF-8)
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
