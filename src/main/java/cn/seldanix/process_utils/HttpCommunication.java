package cn.seldanix.process_utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 与服务器的HTTP通信。
 */
public class HttpCommunication {

    // 不经缓存GET一个地址，返回其文本内容；回应不是200 OK时返回null
    public static String getFileStringFromServerNoCache(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return DiskIOUtils.readText(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
