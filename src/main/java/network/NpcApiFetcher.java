/*
 * Sends one GET request from a Runnable, with the token from npc.getDailyToken() as a query
 * parameter. On HTTP 200 it reads the body as UTF-8 text; any other code ends the run without
 * logging.
 */
package network;

import android.util.Log;

import com.sd.sota.npc.npc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NpcApiFetcher implements Runnable {

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            String dailyToken = npc.getDailyToken();
            String urlString = "https://app-site.example/app/npc_api.php?token=" + dailyToken;
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            
            // Both connect and read give up after 10 seconds, and the exception is caught below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder responseBuilder = new StringBuilder();
                
                String line;
                // readLine drops line breaks, so the lines are joined without separators.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                
                // 读取到的响应内容未被使用
            }
        } catch (Exception e) {
            // Any failure, including a timeout or a bad URL, is only logged as a warning.
            Log.w("NpcApiFetcher", "请求错误: " + e.getMessage());
        } finally {
            // Runs in finally, so the connection is released on both success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
