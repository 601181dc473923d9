// Stand-in for the partner library's version tools: a software version id.
package fr.cea.impact.util;

public class VersionTools {

	public static class VersionId {
	}
}
