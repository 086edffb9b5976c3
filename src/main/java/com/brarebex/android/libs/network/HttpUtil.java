/*
 * Resolves a URL to where its HTTP redirects lead, passing Google Play links back unchanged
 * because isPlayStoreUrl is checked before any request. getDirectUrl makes one request and reads
 * the last Location header. queryHTTPRedirect follows the first Location header hop after hop,
 * opening a fresh AndroidHttpClient for each request. Both return an empty string for empty input
 * and null when a request fails.
 */
package com.brarebex.android.libs.network;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.brarebex.android.libs.log.LogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;

public class HttpUtil {

	/** Hops that queryHTTPRedirect follows before it counts the chain as an error. */
	private static final int MAX_REDIRECTS = 20;

	@Deprecated
	public static String getDirectUrl(String redirectUrl) {
		String directUrl = "";
		if (TextUtils.isEmpty(redirectUrl)) {
			return directUrl;
		}
		if (isPlayStoreUrl(redirectUrl)) {
			return redirectUrl;
		}
		// 没有重定向或出错时返回null
		directUrl = null;
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpGet httpget = new HttpGet(redirectUrl);
		try {
			HttpResponse response = client.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			} else {// 否则，将实际下载地址返回
				Header[] headers = response.getHeaders("Location");
				LogUtil.e("header=" + headers.length);
				if (headers != null && headers.length != 0) {
					// With several Location headers the last one wins; for example, headers [a, b]
					// give b.
					directUrl = headers[headers.length - 1].getValue();
				} else {
					directUrl = null;
				}
			}
		} catch (Throwable e) {
		} finally {
			// The client is closed whether the request succeeded or threw.
			client.close();
		}
		return directUrl;
	}

	public static boolean isPlayStoreUrl(String redirectUrl) {
		boolean isPlayStoreUrl = false;
		if (!TextUtils.isEmpty(redirectUrl)) {
			if (redirectUrl.contains("play.google.com/store/apps/details")) {
				isPlayStoreUrl = true;
			} else if (redirectUrl.contains("market://details")) {
				isPlayStoreUrl = true;
			}
		}
		return isPlayStoreUrl;
	}

	/**
	 * 查询http地址重定向之后的地址
	 * 
	 * @param redirectUrl
	 * @return 重定向之后的地址，出错时为null
	 */
	public static String queryHTTPRedirect(String redirectUrl) {
		String directUrl = null;
		AndroidHttpClient client = null;
		try {
			if (TextUtils.isEmpty(redirectUrl)) {
				return "";
			}
			if (isPlayStoreUrl(redirectUrl)) {
				return redirectUrl;
			}
			// Empty, not null, is returned when the first response has no Location header at all.
			directUrl = "";
			client = AndroidHttpClient
					.newInstance("User-Agent");
			HttpGet httpGet = new HttpGet(redirectUrl);
			HttpResponse response = client.execute(httpGet);
			Header[] httpHeader = response.getHeaders("Location");
			// Follows the first Location header one hop at a time until a response has none. The
			// result is the last URL requested. More than MAX_REDIRECTS hops, as a cycle makes, is
			// an error.
			int hops = 0;
			while (httpHeader != null && httpHeader.length > 0) {
				if (++hops > MAX_REDIRECTS) {
					throw new IOException("More than " + MAX_REDIRECTS + " redirects");
				}
				redirectUrl = httpHeader[0].getValue();
				// Each hop closes the previous client before it opens a new one, so at most one
				// client is open at a time, and the finally block closes the last one.
				client.close();
				client = AndroidHttpClient.newInstance("User-Agent");
				httpGet = new HttpGet(redirectUrl);
				response = client.execute(httpGet);
				httpHeader = response.getHeaders("Location");
				// This tracks the latest URL fetched, so a chain from a to b to c returns c.
				directUrl = redirectUrl;
			}
		} catch (Throwable t) {
			// Any failure, including the hop limit, turns the result into null and discards the
			// partial chain.
			directUrl = null;
		} finally {
			if (client != null) {
				client.close();
			}
		}

		return directUrl;
	}

}
