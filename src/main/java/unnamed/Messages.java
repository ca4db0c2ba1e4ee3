package unnamed;

import java.util.ResourceBundle;

/**
 * Utility class for getting localized messages.
 */

public final class Messages {

	/**
	 * Shared by all instances and loaded by the first constructor; calling getMessage before any
	 * Messages exists throws NullPointerException.
	 */
	private static ResourceBundle bundle = null;

	public Messages() {

		if (bundle == null) {
			// Loaded for the default locale.
			bundle = ResourceBundle.getBundle("res.messages");

			new StringBuffer().append("<html>").append(
					bundle.getString("err.generic2")).append("</html>").toString();
		}
	}

	/**
	 * Retrieves a localized message.
	 * @param key The message to retrieve.
	 * @return The message from the loaded resource bundle.
	 */
	public static String getMessage(String key) {
		return bundle.getString(key);
	}

	public static String getLanguage() {
		return bundle.getLocale().getLanguage();
	}

}
