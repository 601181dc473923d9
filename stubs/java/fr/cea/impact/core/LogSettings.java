// Stand-in for the partner library's log switch: prints a log line.
package fr.cea.impact.core;

public class LogSettings {

	public static void printLn(String message) {
		System.out.println(message);
	}
}
