package I18N;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks a key up in the named resource bundle. Where no such bundle or key is on the class
 * path, the key itself is returned.
 */
public class I18NTools {
	/**
	 * Never throws for a missing bundle or key; the caller then gets the key itself and can show
	 * it as it is.
	 */
	public static String getString(String bundle, String key) {
		try {
			return ResourceBundle.getBundle(bundle).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
