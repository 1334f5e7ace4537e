package com.esri.sketch;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This class controls the plug-in life cycle
 * <p>
 * Stores a reference to the singleton instance of this plugin class.
 * 
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * The plugin ID.
	 */
	public static final String ID = IDUtilities.id(Activator.class);

	/**
	 * The reference to the singleton instance of this plugin class.
	 */
	private static Activator plugin;

	/**
	 * A logger for this plugin.
	 */
	public Log log = Log.get(this);

	/**
	 * The constructor publishes itself as the singleton, so getDefault returns this instance even
	 * before the framework calls start.
	 */
	public Activator() {
		setPlugin(this);
	}

	/**
	 * Set the plugin reference as early as possible (called from the plugin
	 * constructor).
	 */
	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	/**
	 * Return the plugin reference.
	 * 
	 * @return The reference to the singleton instance of this plugin class.
	 */
	public static Activator getDefault() {
		/*
		 * If the plugin instance has not been set yet, a warning is printed and
		 * a new instance is created.
		 */
		if (plugin == null) {
			System.err.println(Activator.class.getName()
					+ ".getDefault called before plugin initialization.");
			// This fallback means callers never get null; the new instance's constructor replaces
			// the static reference itself.
			setPlugin(new Activator());
		}
		return plugin;
	}
}
