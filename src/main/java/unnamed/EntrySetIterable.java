/*
 * Lets any type that exposes a Set of elements be used in for-each loops over that set.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

public interface EntrySetIterable<E> extends Iterable<E> {

	Set<E> elements();

	@Override
	default Iterator<E> iterator() {
		return elements().iterator();
	}

}
