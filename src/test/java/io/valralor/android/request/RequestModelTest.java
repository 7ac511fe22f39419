/*
 * Checks RequestModel's reply parsing and its request queue. parse hands a byte body straight to
 * parseNetworkResponse, so no request is sent and no network is needed.
 */
package io.valralor.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.valralor.android.request.model.ArticleSearchResult;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RequestModelTest {
    private Response<ArticleSearchResult> parse(String json) {
        RequestModel<ArticleSearchResult> model = new RequestModel<>(RuntimeEnvironment.getApplication(), Request.Method.GET,
                "https://api.news.example/api/v1/android/getArticleId", ArticleSearchResult.class, r -> { }, e -> { });
        // The listeners do nothing because each test reads the outcome from the returned Response.
        return model.parseNetworkResponse(new NetworkResponse(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void anEmptyOrBrokenReplyIsAnError() {
        assertEquals("No response", parse("").error.getMessage());
        // An unclosed object is malformed JSON and must surface as Volley's ParseError, not the
        // "No response" error of an empty body.
        assertTrue(parse("{result:").error instanceof ParseError);
    }

    @Test
    public void requestsShareOneQueue() {
        parse("");
        parse("");
        // Volley's default queue starts four NetworkDispatcher threads, so two models on one
        // shared queue give 4. A queue per model would give 8.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }
}
