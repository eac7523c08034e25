/*
 * Stand-in for the app's server (see StubServer): one parsed request (query, form and multipart
 * bodies) and the small JSON writer the answers go through.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one exchange into an upper-cased method, URL-decoded path segments, a parameter map
 * filled from the query and then from a form or multipart body, and the multipart file parts keyed
 * by field name. A part counts as a file only when its headers carry a filename. The number
 * getters give null or a default on bad input, and num clamps to 0..Integer.MAX_VALUE. Fail
 * carries the status the handler answers with. json turns maps, collections, numbers and booleans
 * into JSON, and writes any other object as a string.
 */
class Req {
	/** An error answer: status and message, sent as {"error":message}. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	final String method;
	final String[] path;
	// query values first, then body values; array keys (K[], K[][]) are stored under K
	final Map<String, List<String>> params = new HashMap<String, List<String>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Req(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod().toUpperCase();
		List<String> segments = new ArrayList<String>();
		for (String s : ex.getRequestURI().getRawPath().split("/")) {
			if (s.length() > 0) segments.add(decode(s));
		}
		path = segments.toArray(new String[0]);
		form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			multipart(body, type);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** First value of a parameter, or null. */
	String p(String key) {
		List<String> v = params.get(key);
		return v == null ? null : v.get(0);
	}

	/** First value of a parameter, or "". */
	String str(String key) {
		String v = p(key);
		return v == null ? "" : v;
	}

	boolean has(String key) {
		return params.containsKey(key);
	}

	/** Every value of an array parameter, comma-joined values split. */
	List<String> all(String key) {
		List<String> out = new ArrayList<String>();
		for (String v : params.getOrDefault(key, new ArrayList<String>())) {
			for (String s : v.split(",")) {
				if (s.trim().length() > 0) out.add(s.trim());
			}
		}
		return out;
	}

	Long longValue(String key) {
		try {
			return Long.valueOf(str(key).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	int num(String key, int def) {
		Long v = longValue(key);
		return v == null ? def : (int) Math.max(0, Math.min(Integer.MAX_VALUE, v));
	}

	private void form(String s) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private void add(String key, String value) {
		while (key.endsWith("[]")) key = key.substring(0, key.length() - 2);
		params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void multipart(byte[] body, String type) {
		String boundary = attr(type, "boundary");
		if (boundary == null) return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(body, delim, start);
			if (next < 0 || (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')) break;
			int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
			int head = indexOf(body, blank, start);
			if (head >= 0 && head <= end) {
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				String name = attr(headers, "name");
				byte[] data = Arrays.copyOfRange(body, head + 4, end);
				if (name != null && attr(headers, "filename") != null) {
					files.put(name, data);
				} else if (name != null) {
					add(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	// name="value" or name=value after ';' or whitespace
	private static String attr(String header, String name) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// JSON

	/** A JSON object from key, value pairs, in order. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
				string(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			for (Object e : (Collection<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
				write(sb, e);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			string(sb, o.toString());
		}
	}

	// < > & are escaped too, so the JSON survives inside an HTML page (the connect flow)
	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
