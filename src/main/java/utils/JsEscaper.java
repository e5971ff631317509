package utils;

/** Makes a JavaScript string literal, in double quotes, of a value passed into a web view call. */
public class JsEscaper {
	public static String escape(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder literal = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': literal.append("\\\\"); break;
				case '"': literal.append("\\\""); break;
				case '\n': literal.append("\\n"); break;
				case '\r': literal.append("\\r"); break;
				case '\u2028': literal.append("\\u2028"); break;
				case '\u2029': literal.append("\\u2029"); break;
				default: literal.append(c);
			}
		}
		return literal.append('"').toString();
	}
}
