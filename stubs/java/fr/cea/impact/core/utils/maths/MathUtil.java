// Stand-in for the partner library's math helpers: the indices 0 .. n-1.
package fr.cea.impact.core.utils.maths;

import java.util.stream.IntStream;

public class MathUtil {

	public static int[] count(int n) {
		return IntStream.range(0, n).toArray();
	}
}
