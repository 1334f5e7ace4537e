package example;

/**
 * Starts the example: loads the plug-in through a {@link BundleLoader} and hands the arguments to
 * the stand-in host, {@code example.host.Host}, loaded the same way.
 */
public class SketchExample {

	public static void main(String[] args) throws Exception {
		Class<?> host = new BundleLoader(SketchExample.class.getClassLoader()).loadClass("example.host.Host");
		host.getMethod("main", String[].class).invoke(null, (Object) args);
	}
}
