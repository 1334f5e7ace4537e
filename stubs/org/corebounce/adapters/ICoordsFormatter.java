// Stand-in for the host application's length formatter: values in metres shown in a unit, with decimals.
package org.corebounce.adapters;

import java.util.Locale;

public interface ICoordsFormatter {
	enum Type {
		COORD
	}

	ICoordsFormatter METRES = new Unit("m", 1);

	double getToMeter();

	String format(Type type, double value, int accuracy, int exponent);

	default String format(Type type, double value, int accuracy) {
		return format(type, value, accuracy, 1);
	}

	/** A unit of toMeter metres; a value with exponent 2 is an area. */
	record Unit(String symbol, double toMeter) implements ICoordsFormatter {
		public double getToMeter() {
			return toMeter;
		}

		public String format(Type type, double value, int accuracy, int exponent) {
			return String.format(Locale.ROOT, "%." + accuracy + "f %s%s", value / Math.pow(toMeter, exponent), symbol,
					exponent == 2 ? "²" : "");
		}
	}
}
