/*
 * Fills the name scopes of files, classes and methods in the abstract representation. For each
 * such type, it adds the names of its direct subtypes and every identifier assigned anywhere in
 * its control-flow nodes, searching nested composite expressions too. For methods, the parameters,
 * varargs and kwargs go in before those names. Literals produce nothing, and default assignments
 * are handled as plain assignments.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARVisitor;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.CompositeExpression;
import org.whitesource.analysis.ar.nodes.DefaultAssignment;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.Literal;

final class NameScopeVisitor extends ARVisitor {

    @Override
    public final Object visit(final Literal ignoredLiteral, final Object ignoredContext) {
        return null;
    }

    @Override
    public final Object visit(final DefaultAssignment defaultAssignment, final Object ignoredContext) {
        // Delegates to the Assignment overload, so a default assignment is treated exactly as a
        // normal one.
        return visit((Assignment) defaultAssignment, ignoredContext);
    }

    @Override
    public final Object visit(final ARClass arClass, final Object ignoredContext) {
        addScopeNames(arClass);
        return null;
    }

    private void addScopeNames(final ARType type) {
        // Subtype names pass through a set, so a name shared by two subtypes is added once.
        Stream<String> subtypeNames = type.getDirectSubtypes().stream().map(ARType::getName).collect(Collectors.toSet()).stream();
        List<AbstractRepresentationNode> flatNodes = new ArrayList<>();
        // Nested types in the control flow are skipped, so assignments inside them do not reach
        // this type's scope.
        type.getCfg().stream().filter(node -> !(node instanceof ARType)).forEach(n -> flatNodes.addAll(flattenNodes(n)));
        // Only assignments whose left side is a plain Identifier count; for example "x = 1" adds
        // x, while "obj.x = 1" adds nothing. This stream keeps duplicates.
        Stream<String> assignedNames = flatNodes.stream()
                .filter(node -> node instanceof Assignment)
                .filter(node -> ((Assignment) node).getLhs() instanceof Identifier)
                .map(node -> ((Identifier) ((Assignment) node).getLhs()).getName()).collect(Collectors.toList()).stream();
        // Subtype names are added to the scope before assigned names.
        Stream.concat(subtypeNames, assignedNames).forEach(type::addNameToScope);
    }

    private List<AbstractRepresentationNode> flattenNodes(AbstractRepresentationNode baseNode) {
        // Collects the node itself and, for composite expressions, all nested expressions
        List<AbstractRepresentationNode> allNodes = new ArrayList<>();
        allNodes.add(baseNode);
        if (baseNode instanceof CompositeExpression) {
            for (AbstractRepresentationNode node:((CompositeExpression) baseNode).getExpressions()){
                // Recursion follows every nested level, so an assignment inside a composite inside
                // a composite is still found.
                allNodes.addAll(flattenNodes(node));
            }
        }
        return allNodes;
    }

    @Override
    public final Object visit(final ARMethod method, final Object ignoredContext) {
        // Parameters, varargs and kwargs are added before the names gathered from the body.
        method.getParameters().forEach(method::addNameToScope);
        method.addNameToScope(method.getVarargs());
        method.addNameToScope(method.getKwargs());
        addScopeNames(method);
        return null;
    }

    @Override
    public final Object visit(final ARFile file, final Object ignoredContext) {
        addScopeNames(file);
        return null;
    }


}
