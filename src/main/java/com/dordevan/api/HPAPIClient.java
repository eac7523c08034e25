package com.dordevan.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HPAPIClient {

	// The library hands every request the client's one context, where a running request keeps its
	// connection, so two requests at once could send on the other's released connection. Each
	// request gets a context of its own over the shared one (which keeps the cookies).
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
		}
	};

	public static void get(String url, AsyncHttpResponseHandler handler) {
		client.get(getAbsoluteUrl(url), orEmpty(handler));
	}

	public static void get(Context context, String url, AsyncHttpResponseHandler handler) {
		client.get(context, getAbsoluteUrl(url), orEmpty(handler));
	}

	public static void post(String url, AsyncHttpResponseHandler handler) {
		client.post(getAbsoluteUrl(url), orEmpty(handler));
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(getAbsoluteUrl(url), params, orEmpty(handler));
	}

	public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(context, getAbsoluteUrl(url), params, orEmpty(handler));
	}

	// Only one two-argument put, so put(url, null) stays unambiguous
	public static void put(String url, AsyncHttpResponseHandler handler) {
		client.put(getAbsoluteUrl(url), orEmpty(handler));
	}

	public static void put(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.put(getAbsoluteUrl(url), params, orEmpty(handler));
	}

	public static void delete(String url, AsyncHttpResponseHandler handler) {
		client.delete(getAbsoluteUrl(url), orEmpty(handler));
	}

	/**
	 * The web pages (social connect) live under the same root as the API.
	 */
	public static String getAbsoluteWebUrl(String relativeUrl) {
		return getAbsoluteUrl(relativeUrl);
	}

	/**
	 * Cancels the requests started with this context.
	 */
	public static void cancelAll(Context context) {
		client.cancelRequests(context, true);
	}

	// Relative urls carry no leading slash; the base ends with one. Read on every call so it can be
	// pointed elsewhere at run time.
	private static String getAbsoluteUrl(String relativeUrl) {
		return System.getProperty("app.server.url", "http://127.0.0.1:8642/") + relativeUrl;
	}

	// The client needs a handler, and some callers ignore the answer
	private static AsyncHttpResponseHandler orEmpty(AsyncHttpResponseHandler handler) {
		return handler != null ? handler : new AsyncHttpResponseHandler();
	}
}
