package utils;

public class TextChecks {
	/** Not null and not blank. */
	public static boolean hasText(String text) {
		return text != null && !text.trim().isEmpty();
	}

	/** Null or "". */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Not null and not "". */
	public static boolean isPresent(String text) {
		return !isEmpty(text);
	}
}
