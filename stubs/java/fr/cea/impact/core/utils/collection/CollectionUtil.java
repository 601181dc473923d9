// Stand-in for the partner library's collection helpers: the index range of a collection.
package fr.cea.impact.core.utils.collection;

import java.util.Collection;
import java.util.stream.IntStream;

public class CollectionUtil {

	public static int[] rangeOver(Collection<?> collection) {
		return IntStream.range(0, collection.size()).toArray();
	}
}
