/*
 * Runs one NameScopeVisitor over a file and each of its ARType descendants, always with a null
 * argument. The same visitor instance is reused across files until reset builds a new runner.
 */
package unnamed;

import java.util.stream.Stream;

import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;

final class TypeVisitorRunner {

    private NameScopeVisitor visitor;

    TypeVisitorRunner() {
        this.visitor = new NameScopeVisitor();
    }

    final void visitTypes(ARFile file) {
        // The file itself is placed first in the stream, so it is visited before its descendants.
        Stream.<AbstractRepresentationNode>concat(Stream.of(file), file.getDescendants().stream())
                .filter((node) -> node instanceof ARType)
                .forEach((node) -> {
                    node.accept(visitor, null);
                });
    }
}
