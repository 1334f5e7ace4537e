package example;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Loads the plug-in the way the OSGi bundle loader does: the bundle's own classes (and the
 * example's host code that drives them) are defined here, the host's API comes from the parent,
 * and a leading '/' is stripped from resource names.
 */
public class BundleLoader extends ClassLoader {

	public BundleLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!name.startsWith("com.esri.sketch.") && !name.startsWith("example.host.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					if (in == null) {
						throw new ClassNotFoundException(name);
					}
					byte[] bytes = in.readAllBytes();
					c = defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	private static String strip(String name) {
		return name.startsWith("/") ? name.substring(1) : name;
	}

	@Override
	public URL getResource(String name) {
		return super.getResource(strip(name));
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		return super.getResources(strip(name));
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return super.getResourceAsStream(strip(name));
	}
}
