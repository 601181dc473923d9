// Stand-in for the application framework's server entry point: keeps the process arguments.
package fr.deli.application.main;

public class ApplicationServeur {

	private static String[] args = new String[0];

	public static void setArgs(String[] newArgs) {
		args = newArgs.clone();
	}
}
