/*
 * Models a function or method: create copies the parameter names and body statements, and varargs
 * and kwargs hold the *args and **kwargs names when set. The constructor flag is transient, so it
 * is set in code such as ARClass.getConstructor rather than read from JSON.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A method or function. Its returns feed the variable it exports at its exit.
 */
public class ARMethod extends ARType {
    protected List<String> parameters = new ArrayList<>();
    protected String varargs;
    protected String kwargs;
    private transient boolean constructor;

    protected ARMethod() {
    }

    public static ARMethod create(String name, List<String> parameters, List<AbstractRepresentationNode> body) {
        ARMethod method = new ARMethod();
        method.name = name;
        // Both lists are copied, so later changes to the caller's lists do not reach the method.
        method.parameters = new ArrayList<>(parameters);
        method.cfg = new ArrayList<>(body);
        return method;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public String getVarargs() {
        return varargs;
    }

    public String getKwargs() {
        return kwargs;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    /**
     * A method declared in a class takes its receiver first.
     */
    public boolean isInstanceMethod() {
        // A function declared in a file or inside another method has a non-class parent, so it
        // takes no receiver.
        return getParent() instanceof ARClass;
    }

    @Override
    public List<VariableName> getOutData() {
        return List.of(new VariableName(RETURN_VARIABLE));
    }

    @Override
    public <T> T accept(ARVisitor visitor, Object context) {
        return (T) visitor.visit(this, context);
    }
}
