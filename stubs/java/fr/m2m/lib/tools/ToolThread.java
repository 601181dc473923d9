// Stand-in for the device library's thread tools: a sleep that keeps the interrupt flag.
package fr.m2m.lib.tools;

public class ToolThread {

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
