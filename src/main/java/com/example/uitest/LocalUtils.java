/*
 * Stores one locale statically and pushes it into contexts in two ways: as an override
 * configuration on a wrapper that is not yet attached, or by rewriting a Resources object's
 * configuration from a copy that carries the locale.
 */
package com.example.uitest;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Holds the app language chosen at start and applies it to contexts. While no language is set,
 * every call leaves the context as it is.
 */
public class LocalUtils {

	private static Locale sLocale;

	public static void setLocale(Locale locale) {
		sLocale = locale;
		// Also sets the process default, which other code reads through Locale.getDefault(), such
		// as MainActivity's "iw" checks.
		Locale.setDefault(locale);
	}

	/**
	 * Called from constructors, before the context is attached, so the locale goes in as an
	 * override configuration.
	 */
	public static void updateConfig(ContextThemeWrapper wrapper) {
		if (sLocale != null) {
			Configuration configuration = new Configuration();
			configuration.setLocale(sLocale);
			wrapper.applyOverrideConfiguration(configuration);
		}
	}

	public static void updateConfig(Context context) {
		if (sLocale != null) {
			Resources res = context.getResources();
			updateConfig(res, res.getConfiguration());
		}
	}

	public static void updateConfig(Application app, Configuration configuration) {
		if (sLocale != null) {
			// Uses the configuration passed in, for example a new one from a configuration change,
			// rather than the one the resources already hold.
			updateConfig(app.getBaseContext().getResources(), configuration);
		}
	}

	private static void updateConfig(Resources res, Configuration configuration) {
		// Copies the configuration so the caller's object is not changed; only the locale differs
		// in the copy.
		Configuration config = new Configuration(configuration);
		config.setLocale(sLocale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
