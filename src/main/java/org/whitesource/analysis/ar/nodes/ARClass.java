/*
 * Models a class: create sets only its name, and the superclass expressions join the children
 * inherited from ARType. getConstructor finds the constructor among the declarations, or else
 * builds and caches an empty one.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A class: its methods and nested classes are its declarations.
 */
public class ARClass extends ARType {
    protected List<AbstractRepresentationNode> superClassExpressions;
    private transient ARMethod defaultConstructor;

    protected ARClass() {
    }

    public static ARClass create(String name) {
        ARClass cls = new ARClass();
        cls.name = name;
        return cls;
    }

    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        return superClassExpressions;
    }

    @Override
    public List<AbstractRepresentationNode> getChildren() {
        // super.getChildren builds a fresh list of cfg plus declarations, so appending here leaves
        // the fields untouched.
        List<AbstractRepresentationNode> children = super.getChildren();
        if (superClassExpressions != null) {
            children.addAll(superClassExpressions);
        }
        return children;
    }

    /**
     * The declared constructor; a class without one gets an empty constructor, so calling the
     * class still yields an instance.
     */
    public ARMethod getConstructor() {
        for (ARType declaration : declarations) {
            if (declaration instanceof ARMethod && ((ARMethod) declaration).isConstructor()) {
                return (ARMethod) declaration;
            }
        }
        // Built once and cached in a transient field, with the class name, no parameters and an
        // empty body; parenting it to this class makes isInstanceMethod true, and initCfg gives it
        // the entry-exit cycle.
        if (defaultConstructor == null) {
            defaultConstructor = ARMethod.create(name, new ArrayList<>(), new ArrayList<>());
            defaultConstructor.setConstructor(true);
            defaultConstructor.setParent(this);
            defaultConstructor.initCfg();
        }
        return defaultConstructor;
    }

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        return (T) visitor.visit(this, context);
    }
}
