package telvino.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * String helpers. Dates are written as yyyy-MM-dd HH:mm:ss, the form SQLite's CURRENT_TIMESTAMP
 * takes, so the two compare as text.
 */
public class StringHandler {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random RANDOM = new Random();

	public static boolean isEmpty(String s) {
		// Whitespace-only text counts as empty.
		return null == s || s.trim().length() == 0;
	}

	public static boolean testEmail(String s) {
		return null != s && EMAIL.matcher(s).matches();
	}

	/**
	 * null means now.
	 */
	public static String formatDate(Date date) {
		// A new formatter per call; default time zone, with Locale.US for ASCII digits.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(null == date ? new Date() : date);
	}

	/**
	 * null when the text is not a date.
	 */
	public static Date getDate(String s) {
		if (null == s) {
			return null;
		}
		try {
			// Text after a full date is ignored, and lenient parsing rolls out-of-range fields
			// over instead of failing.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A random name: the time in milliseconds followed by length random letters and digits.
	 */
	public static String getcode(int length) {
		// Two codes from the same millisecond differ only in the random part.
		StringBuilder sb = new StringBuilder(String.valueOf(System.currentTimeMillis()));
		for (int i = 0; i < length; i++) {
			sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * A size in bytes as B, KB, MB or GB with two decimals.
	 */
	public static String getVolume(long bytes) {
		String[] units = { "B", "KB", "MB", "GB" };
		double value = bytes;
		int unit = 0;
		// Stops at GB: 1023 gives "1023B", 1536 gives "1.50KB", and 2 TB shows as "2048.00GB".
		// Negative sizes stay in bytes.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + units[0] : String.format(Locale.US, "%.2f%s", value, units[unit]);
	}
}
