// Stand-in for the host application's plug-in logger (plain: logs nothing).
package org.corebounce.rcp;

public class Log {
	public static Log get(Object owner) {
		return new Log();
	}
}
