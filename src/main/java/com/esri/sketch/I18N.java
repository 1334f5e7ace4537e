package com.esri.sketch;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

/**
 * The internationalization keys for this plugin's messages.
 */
public enum I18N {
	START_AREA_MEASUREMENT, ADD_MEASUREMENT_POINT, EDIT_MEASUREMENT_POINT, ADD_AREA_MEASUREMENT, RESET_AREA_MEASUREMENT, AREA, DIAGONAL_DISTANCE, HORIZONTAL_DISTANCE, VERTICAL_DISTANCE, OFFSET_SHAPES, CIRCUMFERENCE, SHOW_LASERLINES, DISTANCE_M;

	/**
	 * The standard resource bundle for this plugin's messages.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

	/**
	 * Return the i18n resource bundle.
	 * 
	 * @return The i18n resource bundle.
	 */
	static ResourceBundle getBundle() {
		try {
			// The custom Control prefixes the bundle path, so the locale de loads
			// /OSGI-INF/l10n/I18N_de.
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					// The toBundleName method places the properties files in
					// the /OSGI-INF/l10n/ directory.
					String bundleName = super.toBundleName(baseName, locale);
					return "/OSGI-INF/l10n/" + bundleName;
				}
			});
		} catch (Throwable e) {
			// The error is printed and no bundle is used.
			e.printStackTrace();
			// A null bundle makes every value() return the flagged key text.
			return null;
		}
	}

	/**
	 * Return the internationalized value for this enumeration's key.
	 * 
	 * @return The internationalized value.
	 */
	public String value() {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
			return RESOURCE_BUNDLE.getString(this.toString());
		} else {
			// A missing key falls back to the flagged key name, so untranslated text stays
			// visible.
			return I18Ncaf.flagText(this.toString());
		}
	}

	/**
	 * Return the internationalized value for this enumeration's key, formatted
	 * with the specified substitution arguments.
	 * 
	 * @param arguments
	 *            The arguments to be inserted into the value string.
	 * @return The formatted internationalized and substituted value.
	 */
	public String value(Object... arguments) {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
			return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), arguments);
		} else {
			// The fallback drops the arguments; only the key is shown.
			return I18Ncaf.flagText(this.toString());
		}
	}
}
