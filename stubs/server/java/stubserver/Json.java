/*
 * Parses JSON by recursive descent over one string, with i as the read position; parse throws
 * unless the whole text is one value with only whitespace after it, and obj turns any failure into
 * an empty map.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server (stands in for the app's HTTP services): a tiny JSON reader and writer.
 * Objects are LinkedHashMap&lt;String,Object&gt;, arrays ArrayList&lt;Object&gt;, numbers Long or Double.
 */
public final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses a JSON text; throws IllegalArgumentException when it is not JSON. */
	public static Object parse(String text) {
		Json p = new Json(text == null ? "" : text);
		p.ws();
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw new IllegalArgumentException("trailing text at " + p.i);
		return v;
	}

	/** Parses an object, or returns an empty one when the text is empty or not an object. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> obj(String text) {
		try {
			Object o = parse(text);
			if (o instanceof Map) return (Map<String, Object>) o;
		} catch (RuntimeException e) {
			// not JSON
		}
		return new LinkedHashMap<String, Object>();
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private Object value() {
		if (i >= s.length()) throw new IllegalArgumentException("end of text");
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			ws();
			if (s.charAt(i) == '}') { i++; return m; }
			while (true) {
				ws();
				String k = string();
				ws();
				expect(':');
				ws();
				m.put(k, value());
				ws();
				if (s.charAt(i) == ',') { i++; continue; }
				expect('}');
				return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			ws();
			if (s.charAt(i) == ']') { i++; return l; }
			while (true) {
				ws();
				l.add(value());
				ws();
				if (s.charAt(i) == ',') { i++; continue; }
				expect(']');
				return l;
			}
		}
		if (c == '"') return string();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(st, i);
		if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
		if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.valueOf(n);
		return Long.valueOf(n);
	}

	private void expect(char c) {
		if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
		i++;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c != '\\') { b.append(c); continue; }
			char e = s.charAt(i++);
			switch (e) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
			// Escapes that JSON does not define, such as \x, yield the character itself here,
			// where a strict JSON reader rejects them.
			default: b.append(e);
			}
		}
	}

	/** Writes a value (Map, List/array, String, Number, Boolean, null) as JSON text. */
	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Boolean) {
			b.append(v.toString());
		} else if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
			b.append(String.valueOf(((Double) v).longValue()));
		} else if (v instanceof Number) {
			b.append(v.toString());
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
		}
		b.append('"');
	}

	/** Builds an object from alternating keys and values. */
	public static Map<String, Object> of(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	/** A field as text ("" when absent or null). */
	public static String str(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		if (v == null) return "";
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		return v instanceof String ? (String) v : (v instanceof Map || v instanceof List) ? write(v) : v.toString();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(Object v) {
		return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	public static List<Object> list(Object v) {
		return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
	}
}
