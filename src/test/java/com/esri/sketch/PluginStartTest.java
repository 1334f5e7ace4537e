/*
 * Checks the plugin's Activator and I18N classes, mostly as loaded through BundleLoader so they
 * run as they would inside their bundle. Bundle-loaded classes are distinct from the ones this
 * test links against, so they are reached by reflection. The last test uses the normally linked
 * I18N to show that a plain class loader finds no message bundle.
 */
package com.esri.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.corebounce.caf.I18Ncaf;
import org.junit.jupiter.api.Test;

import example.BundleLoader;

class PluginStartTest {

	/**
	 * initialize true runs the class's static initialisers within a new BundleLoader created on
	 * each call.
	 */
	private static Class<?> loadInBundle(String name) throws Exception {
		return Class.forName(name, true, new BundleLoader(PluginStartTest.class.getClassLoader()));
	}

	@Test
	void frameworkConstructedActivatorIsTheDefault() throws Exception {
		Class<?> activatorClass = loadInBundle("com.esri.sketch.Activator");
		Object activator = activatorClass.getDeclaredConstructor().newInstance();
		// Constructing the activator makes it the instance getDefault returns.
		assertSame(activator, activatorClass.getMethod("getDefault").invoke(null));
		assertEquals("com.esri.sketch", activatorClass.getField("ID").get(null));
	}

	@Test
	void getDefaultBeforeStartCreatesOne() throws Exception {
		Class<?> activatorClass = loadInBundle("com.esri.sketch.Activator");
		// getDefault yields an instance even though none was constructed here, and keeps returning
		// that one.
		Object first = activatorClass.getMethod("getDefault").invoke(null);
		assertNotNull(first);
		assertSame(first, activatorClass.getMethod("getDefault").invoke(null));
	}

	@Test
	void messagesComeFromTheBundlesPropertiesFile() throws Exception {
		Class<?> i18n = loadInBundle("com.esri.sketch.I18N");
		Object key = i18n.getField("DIAGONAL_DISTANCE").get(null);
		assertEquals("Diagonal Distance", i18n.getMethod("value").invoke(key));
		// The array is cast to Object so invoke passes it as the single varargs parameter; the
		// text comes back unchanged, as it has no placeholder.
		assertEquals("Diagonal Distance", i18n.getMethod("value", Object[].class).invoke(key, (Object) new Object[] { 1 }));
	}

	@Test
	void aPlainClassLoaderFindsNoBundleAndFlagsTheKey() {
		// Loaded by the JVM's own class loader, the leading '/' of the bundle path is not stripped.
		assertEquals(I18Ncaf.flagText("AREA"), I18N.AREA.value());
		assertEquals(I18Ncaf.flagText("AREA"), I18N.AREA.value("ignored"));
	}
}
