/*
 * Walks an AR tree and sets each node's parent to the enclosing ARType passed as the visitor
 * argument. A file, class or method first takes that argument as its own parent. It then visits
 * its cfg nodes and nested declarations with itself as the new context. Other nodes take the
 * context as their parent and pass it unchanged to their children. Class base expressions are
 * visited with the context outside the class, not with the class itself.
 */
package unnamed;

import java.util.List;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARVisitor;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.DefaultAssignment;

/**
 * Assigns each node its parent
 *
 */
final class ParentAssigningVisitor extends ARVisitor {

    private AnalysisEngine engine;

    ParentAssigningVisitor(AnalysisEngine engine) {
        this.engine = engine;
    }

    private Void visitWithParent(ARType type, ARType parent) {
        type.setParent(parent);
        // Cfg nodes and nested declarations alike receive this type as their context, so each gets
        // this type as its parent.
        SettingsLookup.concat(type.getCfg(), type.getDeclarations())
                .forEach((node) -> {
                    node.accept(this, type);
                });
        return null;
    }

    @Override
    public final Object visit(AbstractRepresentationNode node, Object o) {
        // The root file is visited with a null argument, so its parent ends up null.
        ARType type = (ARType) o;
        node.setParent(type);
        node.getChildren().forEach((child) -> {
            child.accept(this, type);
        });
        return null;
    }

    @Override
    public final Object visit(DefaultAssignment node, Object o) {
        ARType type = (ARType) o;
        // Delegates to the Assignment overload, so a default assignment gets the same parent
        // handling as a plain assignment.
        return this.visit((Assignment) node, type);
    }

    @Override
    public final Object visit(ARClass node, Object o) {
        ARType type = (ARType) o;
        // This solution handles bases of class. If we have
        // something like: Children(Parent) a class Children inherits
        // from class Parent. Then the variable Parent's parent is class Children.
        // Automatically assign parent to each super class.
        List<AbstractRepresentationNode> superClassExpressions = node.getSuperClassExpressions();
        // A class may return null here, and that case is skipped.
        if (superClassExpressions != null) {
            superClassExpressions.forEach((superClass) -> {
                // Base expressions receive the outer context, so their parent is the scope around
                // the class.
                superClass.accept(this, type);
            });
        }
        return this.visitWithParent(node, type);
    }

    @Override
    public final Object visit(ARMethod node, Object o) {
        ARType type = (ARType) o;
        return this.visitWithParent(node, type);
    }

    @Override
    public final Object visit(ARFile node, Object o) {
        ARType type = (ARType) o;
        return this.visitWithParent(node, type);
    }
}
