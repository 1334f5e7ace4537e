/*
 * Starts the plug-in by creating its activator reflectively through the loader that defined Host
 * and reports the bundle ID. It then runs the mode named by the first argument with the remaining
 * arguments. An IllegalArgumentException from a mode becomes an error line and exit status 2.
 */
package example.host;

import com.esri.sketch.Activator;

import java.util.Arrays;

/**
 * The example's host: starts the plug-in as the framework does, then runs one mode.
 */
public class Host {

	static final String USAGE = String.join("\n",
			"usage: <mode> <arguments>   (points are ground positions X,Z in metres)",
			"  distance A B [C]               measure from A to B (C: then drag B's handle to C)",
			"  area A B C ... [--edit I X,Z]  measure the area of A B C ..., closed on A",
			"  street [--existing A B] P1 P2 ... sketch a street along the stroke (one point: a click)",
			"  offset D [--edge I]            offset a sample lot by D metres",
			"  offset --drag X,Z [--edge I]   offset a sample lot by dragging its handle to X,Z",
			"  extrude Y                      drag a sample lot's extrude handle to height Y",
			"  stroke P1 P2 ...               analyse a stroke: resample, corners, spline tangents",
			"  graph P1 P2 ... / Q1 Q2 ...    build a planar graph from strokes");

	public static void main(String[] args) throws Exception {
		// Class.forName with initialize true runs the activator's static initialisation before the
		// constructor. "(started)" is printed only when getDefault() returns this very instance.
		Activator activator = (Activator) Class.forName("com.esri.sketch.Activator", true, Host.class.getClassLoader())
				.getDeclaredConstructor().newInstance();
		System.out.println("Bundle: " + Activator.ID + (Activator.getDefault() == activator ? " (started)" : ""));
		String mode = args.length > 0 ? args[0] : "";
		// With no arguments, mode is "" and falls through to the usage text.
		String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
		try {
			switch (mode) {
			case "distance" -> DistanceMode.run(rest);
			case "area" -> AreaMode.run(rest);
			case "street" -> StreetMode.run(rest);
			case "offset" -> OffsetMode.run(rest);
			case "extrude" -> ExtrudeMode.run(rest);
			case "stroke" -> StrokeMode.run(rest);
			case "graph" -> GraphMode.run(rest);
			// An unknown or missing mode prints the usage and returns normally.
			default ->
				System.out.println(USAGE);
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException, so unparsable numbers in any
			// mode, such as OffsetMode's --edge, also end here; other exceptions propagate out of
			// main.
			System.out.println("error: " + e.getMessage());
			System.exit(2);
		}
	}

	/** Parses a ground position "X,Z" in metres. */
	static float[] parseXZ(String text) {
		// split drops trailing empty strings, so "3," gives one part and is rejected. ",5" gives
		// an empty first part whose parse fails, and "1,2,3" has three parts.
		String[] parts = text.split(",");
		try {
			if (parts.length == 2) {
				return new float[] { Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()) };
			}
		} catch (NumberFormatException e) {
		}
		// A wrong part count and an unparsable number both reach this throw, because the catch
		// above is empty.
		throw new IllegalArgumentException("not a point X,Z: " + text);
	}
}
