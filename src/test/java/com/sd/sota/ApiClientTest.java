package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.helper.ApiClient;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest extends AppTestBase {

    static String failure(ThrowingRunnable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("expected a failure");
        return null;
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void tokenIsJoinedWithQuestionMarkOrAmpersand() throws Exception {
        server.route("/a", 200, "{}").route("/b", 200, "{}");
        ApiClient.httpGet(server.url("/a"));
        ApiClient.httpGet(server.url("/b?x=1"));
        assertEquals("/a?token=" + ApiClient.todayToken(), server.requests.get(0));
        assertEquals("/b?x=1&token=" + ApiClient.todayToken(), server.requests.get(1));
    }

    @Test
    public void notFoundIsRetriedOnceWithTomorrowsToken() throws Exception {
        server.route("/a?token=" + ApiClient.tomorrowToken(), 200, "{\"ok\":1}").route("/a?token=" + ApiClient.todayToken(), 404, "");
        assertEquals("{\"ok\":1}", ApiClient.httpGet(server.url("/a")));
        assertEquals(2, server.requests.size());

        assertEquals("HTTP 404 重试后仍然失败", failure(() -> ApiClient.httpGet(server.url("/missing"))));
        assertEquals(4, server.requests.size());
    }

    @Test
    public void otherCodesHtmlAndByteOrderMark() throws Exception {
        server.route("/error", 503, "busy").route("/html", 200, "  <!DOCTYPE html><p>hi</p>")
                .route("/bom", 200, "\uFEFF{\"a\":1}");
        assertEquals("HTTP 503", failure(() -> ApiClient.httpGet(server.url("/error"))));
        assertEquals(1, server.count("/error"));
        assertEquals("服务器返回HTML，不是JSON", failure(() -> ApiClient.httpGet(server.url("/html"))));
        assertEquals("{\"a\":1}", ApiClient.httpGet(server.url("/bom")));
    }

    @Test
    public void configIsReusedForFiveMinutesUnlessForced() throws Exception {
        server.config(server.sampleConfig());
        ApiClient client = ApiClient.getInstance();
        JSONObject first = client.fetchConfig(false);
        assertSame(first, client.fetchConfig(false));
        assertEquals(1, server.count("/app/api.php"));

        client.fetchConfig(true);
        assertEquals(2, server.count("/app/api.php"));

        client.cacheTime = System.currentTimeMillis() - 300001;
        client.fetchConfig(false);
        assertEquals(3, server.count("/app/api.php"));
    }

    @Test
    public void unsuccessfulAnswersFail() throws Exception {
        server.config(new JSONObject().put("success", false));
        server.route("/app/api.php?category=游戏", 200, "{\"success\":false}");
        assertEquals("API 返回失败", failure(() -> ApiClient.getInstance().fetchConfig(false)));
        assertEquals("API 返回失败", failure(() -> ApiClient.getInstance().fetchConfig(false)));
        assertEquals(2, server.count("/app/api.php"));
        assertEquals("获取分类应用失败", failure(() -> ApiClient.fetchCategoryApps("游戏")));
    }
}
