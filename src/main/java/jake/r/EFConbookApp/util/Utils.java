/*
 * Static string helper; only length is tested, so a string of spaces does not count as missing.
 */
package jake.r.EFConbookApp.util;

public class Utils {

	/**
	 * True for null or an empty string.
	 */
	public static boolean isMissing(String value) {
		return value == null || value.length() == 0;
	}
}
