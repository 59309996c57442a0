/*
 * Contract that pairs a collection of WALA CAst nodes with the translation of a single node into a
 * TranslatedNode.
 */
package unnamed;

import com.ibm.wala.cast.tree.CAstNode;

import java.util.Collection;

public interface NodeTranslator<E> {

	Collection<CAstNode> nodes();

	TranslatedNode translate(CAstNode node);

}
