package org.prilelin.debug;

/**
 * Log of the framework and its tasks: errors go to stderr, everything else to stdout.
 */
public class Debugger {

	public static void log(String message, boolean error) {
		if (error)
			System.err.println(message);
		else
			System.out.println(message);
	}
}
