/*
 * Performs the app's API calls. Each GET gets a date-based token appended, is retried once with
 * the next day's token on a 404, and is rejected if the body looks like HTML. The token is a slice
 * of the MD5 hex digest of the date in the Asia/Shanghai zone joined with a fixed salt.
 * fetchCategoryApps and fetchConfig build on httpGet and require a true "success" field.
 * fetchConfig also keeps the last good config in the shared instance for five minutes.
 */
package app.helper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {

    public static ApiClient instance;

    // JSON 缓存与 TTL (5 分钟)
    public long cacheTime;
    public org.json.JSONObject cachedConfig;

    /**
     * Each digest byte is written as two lowercase hex digits, so a 16-byte MD5 becomes 32
     * characters.
     */
    public static String md5(final String input) {
        try {
            final java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            final byte[] digest = md.digest(input.getBytes());
            final StringBuilder sb = new StringBuilder();
            for (final byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (final java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String todayToken() {
        final java.util.Calendar cal = java.util.Calendar
                .getInstance(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        final String today = String.format(java.util.Locale.US, "%04d%02d%02d",
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH));
        final String hash = md5(today.concat("TOKEN_SALT_PLACEHOLDER"));
        // The date as a yyyyMMdd number mod 23 gives a start of 0 to 22, so the 10-character slice
        // ends at index 32 at most, which is the digest's length.
        final int start = (int) (Long.parseLong(today) % 23);
        return hash.substring(start, start + 10);
    }

    public static String tomorrowToken() {
        final java.util.Calendar cal = java.util.Calendar
                .getInstance(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
        final String tomorrow = String.format(java.util.Locale.US, "%04d%02d%02d",
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH));
        final String hash = md5(tomorrow.concat("TOKEN_SALT_PLACEHOLDER"));
        // Mod 13 gives a start of 0 to 12, so the 20-character slice also ends at index 32 at
        // most.
        final int start = (int) (Long.parseLong(tomorrow) % 13);
        return hash.substring(start, start + 20);
    }

    public static String httpGet(final String urlStr) throws Exception {
        String bestToken = todayToken();
        java.net.HttpURLConnection conn = null;
        java.io.BufferedReader reader = null;
        try {
            // Uses & when the URL already has a query string and ? otherwise.
            final String finalUrl = urlStr + (urlStr.contains("?") ? "&" : "?") + "token=" + bestToken;
            final java.net.URL url = new java.net.URL(finalUrl);
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both the connect and the read time out after 15 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-cn; Android SDK built for x86 Build/KK) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8");
            conn.setInstanceFollowRedirects(true);

            // 404 时改用次日的 token 重试一次
            final int code = conn.getResponseCode();
            if (code == 404) {
                conn.disconnect();
                bestToken = tomorrowToken();
                final String finalUrl2 = urlStr + (urlStr.contains("?") ? "&" : "?") + "token=" + bestToken;
                // The retry connection sets only the timeouts, User-Agent and Accept.
                conn = (java.net.HttpURLConnection) new java.net.URL(finalUrl2).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-cn; Android SDK built for x86 Build/KK) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                final int code2 = conn.getResponseCode();
                if (code2 != 200) {
                    throw new Exception("HTTP " + code2 + " 重试后仍然失败");
                }
            } else if (code != 200) {
                throw new Exception("HTTP " + code);
            }

            reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            String line;
            // readLine() drops line breaks, so the body is all the lines joined with nothing
            // between them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            final String body = sb.toString();
            final String trimmed = body.trim();
            // A body whose first non-blank character is '<' is treated as an HTML page and
            // rejected.
            if (trimmed.length() > 0 && (trimmed.charAt(0) == '<'
                    || trimmed.startsWith("<!DOCTYPE"))) {
                throw new Exception("服务器返回HTML，不是JSON");
            }

            String result = body;
            // Strips a leading byte order mark so the JSON parser sees the opening brace first.
            if (result.length() > 0 && result.charAt(0) == '\ufeff') {
                result = result.substring(1);
            }
            return result;
        } finally {
            // Runs on success and failure alike, so the stream and connection are released even
            // when an exception leaves the method.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static JSONArray fetchCategoryApps(final String category) throws Exception {
        // The category is encoded so that spaces and non-ASCII text survive in the query string.
        final String encoded = java.net.URLEncoder.encode(category, "UTF-8");
        final String url = "https://api.example/app/api.php?category=" + encoded;
        final String jsonStr = httpGet(url);
        final JSONObject root = new JSONObject(jsonStr);
        if (!root.optBoolean("success", false)) {
            throw new Exception("获取分类应用失败");
        }
        // Throws a JSONException if the answer has no "apps" array.
        return root.getJSONArray("apps");
    }

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
            instance.cachedConfig = null;
            instance.cacheTime = 0;
        }
        return instance;
    }

    public final org.json.JSONObject fetchConfig(final boolean forceRefresh) throws Exception {
        // A cached config is reused only if no refresh is forced and it is under five minutes old.
        // For example, at 299999 ms it is reused, and at 300000 ms it is fetched again.
        if (!forceRefresh && cachedConfig != null
                && System.currentTimeMillis() - cacheTime < 300000) {
            return cachedConfig;
        }
        final String jsonStr = httpGet("https://api.example/app/api.php");
        final JSONObject json = new JSONObject(jsonStr);
        cachedConfig = json;
        // The timestamp is set before the success check. After a failure cachedConfig is null, so
        // the cache check fails whatever the time.
        cacheTime = System.currentTimeMillis();
        if (!cachedConfig.optBoolean("success", false)) {
            // A failed answer is not kept, so the next call asks the server again.
            cachedConfig = null;
            throw new Exception("API 返回失败");
        }
        return cachedConfig;
    }
}
