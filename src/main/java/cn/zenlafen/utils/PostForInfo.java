/*
 * Posts form-encoded or JSON bodies over HttpURLConnection and turns replies into text or a
 * JSONObject. Every public entry point goes through send(), which returns a response stream only
 * for HTTP 200 and null otherwise. getByIs turns a null stream into empty text, so failures come
 * out as null or empty results rather than exceptions.
 */
package cn.zenlafen.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**    向服务器提交数据，失败时返回null或空内容
 */
public class PostForInfo {
	static final String FORM = "application/x-www-form-urlencoded; charset=utf-8";
	static final String JSON = "application/json; charset=utf-8";

	/** 表单方式提交map */
	public static InputStream http(String url, Map<String, Object> params) {
		StringBuilder body = new StringBuilder();
		try {
			// Keys and values are URL-encoded as UTF-8 and joined with '&'; a null value becomes
			// the text "null" through String.valueOf, and an empty map posts an empty body.
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}
		return send(url, "POST", FORM, body.toString());
	}

	/** 提交JSON文本 */
	public static InputStream http(String url, String body) {
		return send(url, "POST", JSON, body);
	}

	/** 读出全部内容(UTF-8)，流为null时为空 */
	public static StringBuilder getByIs(InputStream is) {
		StringBuilder builder = new StringBuilder();
		if (is == null) return builder;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads in 1 KiB chunks until end of stream, so a reply of any length is collected
			// whole.
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decoding only once, after the loop, keeps multibyte UTF-8 characters intact when
			// they are split across chunks; a read failure returns an empty builder, not partial
			// text.
			builder.append(out.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, and an error while closing is ignored.
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return builder;
	}

	/** 以method方式提交JSON文本，返回解析后的JSONObject，失败为null */
	public static JSONObject getJSONData(String url, String body, String method) {
		try {
			// Empty text from a failed request makes the JSONObject constructor throw, so that
			// case also ends as null.
			return new JSONObject(getByIs(send(url, method, JSON, body)).toString());
		} catch (Exception e) {
			return null;
		}
	}

	/** 发送请求，返回200时的响应流，否则null */
	private static InputStream send(String url, String method, String type, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			// The method is upper-cased with Locale.ROOT, so callers may pass lowercase names such
			// as "post".
			conn.setRequestMethod(method.toUpperCase(Locale.ROOT));
			conn.setRequestProperty("Content-Type", type);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// Only exactly 200 counts; any other status, including other 2xx codes, returns null.
			if (conn.getResponseCode() != 200) return null;
			return conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
