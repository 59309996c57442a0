/*
 * Makes any type that exposes a Set of elements iterable over that set; V plays no part in
 * iteration.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

public interface SetBackedIterable<V, E> extends Iterable<E> {

	Set<E> elements();

	@Override
	default Iterator<E> iterator() {
		return elements().iterator();
	}

}
