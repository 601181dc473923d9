// Stand-in for the device driver library: the driver's view of one Panther module.
package fr.m2m.sonia.drv.definition;

public class Panther {
	/** The module's board; resetUB resets its acquisition unit. */
	public static class Module {
		private boolean ubReady;

		public void resetUB() {
			ubReady = true;
		}
	}

	private final Module module = new Module();

	public Module getModule() {
		return module;
	}
}
