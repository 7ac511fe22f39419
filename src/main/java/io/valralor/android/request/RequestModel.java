/*
 * A Volley request that queues itself when built, sends device, version, language and token
 * headers, and reads replies from an envelope holding either a result or an error. The constructor
 * sets the retry policy and adds the request to one static queue, created lazily from the
 * application context. parseNetworkResponse decodes the body with Gson, turns an error object into
 * a VolleyError, and decodes the result as the given class; deliverResponse then passes it to the
 * listener. Subclasses can add headers through appendHeaders.
 */
package io.valralor.android.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.valralor.android.App;
import io.valralor.android.utils.UserAuth;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RequestModel<Model> extends Request<Model> {
	private final Gson gson = new Gson();
	private final Class<Model> clazz;
	private final Response.Listener<Model> listener;
	private Map<String, String> params = null;
	private static RequestQueue requestQueue;

	public static final String HEADER_PARAM_KEY_UUID = "X-ANDROID-UUID";
	public static final String HEADER_PARAM_KEY_AUTHORIZED = "X-Authorized";
	public static final String HEADER_PARAM_KEY_VERSION_CODE = "X-ANDROID-VERSION-CODE";
	public static final String HEADER_PARAM_KEY_LANGUAGE = "X-Language";
	private Context context;

	public RequestModel(Context context, int method, String url, Class<Model> clazz, Response.Listener<Model> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.context = context;
		this.clazz = clazz;
		this.listener = listener;
		// Five-second first timeout with Volley's default retry count; the 1.5 multiplier grows it
		// per retry, so 5000 ms becomes 5000 + 7500 = 12500 ms.
		setRetryPolicy(new DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.5f));
		// With a null context the request is built but never queued.
		if (context != null) getRequestQueue().add(this);

		// getHeaders already runs here, at construction, so header values reflect the state at
		// this moment.
		String sb = "";
		sb += getHeaders() + "\n";
		sb += getMethodName() + " " + getUrl() + "\n";
		sb += getParams();
		log(sb);
	}

	// Logging is disabled; kept as a hook for request/response output.
	private void log(String message) {
	}

	/**
	 * Names GET and POST; any other method shows as Volley's numeric constant.
	 */
	private String getMethodName() {
		switch (getMethod()) {
			case Method.GET:
				return "GET";
			case Method.POST:
				return "POST";
			default:
				return String.valueOf(getMethod());
		}
	}

	/**
	 * Creates the one queue all requests share lazily from the application context so the queue
	 * does not hold an activity.
	 */
	private RequestQueue getRequestQueue() {
		// The queue is static, so the first request with a context creates it and every later
		// RequestModel reuses it.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	@Override
	public Map<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<>();
		headers.put(HEADER_PARAM_KEY_UUID, App.INSTANCE.getInstanceUUID());
		// The version code header is always the fixed value 14.
		headers.put(HEADER_PARAM_KEY_VERSION_CODE, String.valueOf(14));
		// Added only when settings and a selected language both exist; the raw code field is sent,
		// not the mapped value from Language.getCode().
		if (App.INSTANCE.settings != null && App.INSTANCE.settings.getSelectedLanguage() != null)
			headers.put(HEADER_PARAM_KEY_LANGUAGE, App.INSTANCE.settings.getSelectedLanguage().code);
		String currentToken = UserAuth.getToken(context);
		// Only a non-empty token adds the header, so signed-out requests carry none.
		if (!TextUtils.isEmpty(currentToken)) {
			headers.put(HEADER_PARAM_KEY_AUTHORIZED, currentToken);
		}
		// The subclass hook runs last, so it can overwrite any standard header by key.
		appendHeaders(headers);
		return headers;
	}

	protected void appendHeaders(HashMap<String, String> headers) {
	}

	@Override
	protected Map<String, String> getParams() {
		// params is never assigned here, so this returns null and Volley sends no form body.
		return params;
	}

	@Override
	protected final void deliverResponse(Model response) {
		// Receives the object built in parseNetworkResponse.
		listener.onResponse(response);
	}

	@Override
	protected final Response<Model> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from Content-Type; Volley's parser falls back to ISO-8859-1 when
			// it is missing.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			log(json);

			// Model is erased at runtime, so Gson reads the result as generic JSON (maps and
			// lists), not the target class.
			Type type = new TypeToken<ApiResponse<Model>>() {
			}.getType();
			ApiResponse<Model> apiResponse = gson.fromJson(json, type);

			// Gson returns null for an empty body.
			if (apiResponse == null) {
				return Response.error(new VolleyError("No response"));
			}

			// An error object wins even when a result is also present.
			if (apiResponse.error != null) {
				return Response.error(new VolleyError(apiResponse.error.message));
			}

			// Round-trips the generic result to decode it as clazz, e.g. a map {"token":"x"}
			// becomes a Login whose token is x.
			String result = gson.toJson(apiResponse.result);

			return Response.success(gson.fromJson(result, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
}
