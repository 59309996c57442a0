/*
 * Tests the AR node model on a Python class parsed from JSON and on nodes built by hand. The parse
 * tests run ParentAssigningVisitor, so each node's parent becomes its closest enclosing type. The
 * scope test also runs TypeVisitorRunner and checks the names each type records. The other tests
 * check two things. IdentifierCopier deep-copies identifier and member chains and returns null for
 * other nodes. initCfg threads a method's nodes into one cycle in evaluation order and wires each
 * operand's output to its consumer's input ports.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.IntLiteral;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;

class ARModelTest {
    // A class as the Python parser prints it: a base class, a method with *args and **kwargs, a
    // nested class.
    static final String JSON = "{\"name\":\"m.py\",\"filepath\":\"/m.py\",\"cfg\":[],\"declarations\":[{\"node_type\":"
            + "\"CLASS\",\"name\":\"C\",\"superClassExpressions\":[{\"node_type\":\"IDENTIFIER\",\"name\":\"Base\"}],"
            + "\"cfg\":[{\"node_type\":\"ASSIGNMENT\",\"lhs\":{\"node_type\":\"IDENTIFIER\",\"name\":\"x\"},"
            + "\"rhs\":{\"node_type\":\"LITERAL\",\"literalType\":\"INT\",\"value\":1}}],\"declarations\":["
            + "{\"node_type\":\"METHOD\",\"name\":\"f\",\"parameters\":[\"self\"],\"varargs\":\"a\",\"kwargs\":\"k\","
            + "\"cfg\":[{\"node_type\":\"ASSIGNMENT\",\"lhs\":{\"node_type\":\"IDENTIFIER\",\"name\":\"y\"},"
            + "\"rhs\":{\"node_type\":\"IDENTIFIER\",\"name\":\"self\"}}],\"declarations\":[]},"
            + "{\"node_type\":\"CLASS\",\"name\":\"Inner\",\"cfg\":[{\"node_type\":\"ASSIGNMENT\",\"lhs\":"
            + "{\"node_type\":\"IDENTIFIER\",\"name\":\"z\"},\"rhs\":{\"node_type\":\"IDENTIFIER\",\"name\":\"x\"}}],"
            + "\"declarations\":[]}]}]}";

    private static ARFile parsed() {
        // The Python engine's Gson builds the node tree. Parents stay unset until the visitor
        // runs, which starts with null as the file's own parent.
        ARFile file = AnalysisEngine.forLanguage(Language.Python).gson.fromJson(JSON, ARFile.class);
        file.accept(new ParentAssigningVisitor(null), null);
        return file;
    }

    @Test
    void parentsAreTheClosestEnclosingTypes() {
        ARFile file = parsed();
        ARClass cls = (ARClass) file.getAccessibleType("C");
        ARMethod f = (ARMethod) cls.getAccessibleType("f");
        Assignment inF = (Assignment) f.getCfg().get(0);

        assertNull(file.getParent());
        assertSame(file, cls.getParent());
        // A base-class expression takes the file as parent, the scope around the class, not C
        // itself.
        assertSame(file, cls.getSuperClassExpressions().get(0).getParent());
        assertSame(cls, f.getParent());
        assertSame(f, inF.getParent());
        // Nodes in f's body, down to the left side of its assignment, take f as parent.
        assertSame(f, inF.getLhs().getParent());
        // The right side of an assignment in C's body takes C as parent.
        assertSame(cls, ((Assignment) cls.getCfg().get(0)).getRhs().getParent());
    }

    @Test
    void scopesHoldTheirOwnNames() {
        ARFile file = parsed();
        // Scopes are filled only by this pass; parsing and parent assignment leave them empty.
        new TypeVisitorRunner().visitTypes(file);
        ARClass cls = (ARClass) file.getAccessibleType("C");

        assertEquals(List.of("C"), file.getScope());
        // C's first two names are its declarations, compared as a set because their order is not
        // checked. The name assigned in its body follows at index 2.
        assertEquals(Set.of("f", "Inner"), Set.copyOf(new ArrayList<>(cls.getScope()).subList(0, 2)));
        assertEquals("x", new ArrayList<>(cls.getScope()).get(2));
        // A method's scope lists its parameter, then the *args and **kwargs names, then names
        // assigned in its body: self, a, k, y.
        assertEquals(List.of("self", "a", "k", "y"), cls.getAccessibleType("f").getScope());
        // Inner records only z. The x it reads from the enclosing class is not added to its scope.
        assertEquals(List.of("z"), cls.getAccessibleType("Inner").getScope());
    }

    @Test
    void copiesIdentifiersAndMemberChains() {
        MemberExpression original = new MemberExpression(new MemberExpression(new Identifier("a"), "b"), "c");
        MemberExpression copy = (MemberExpression) IdentifierCopier.copyNode(original);

        assertNotSame(original, copy);
        // The nested member expression is copied too, not shared with the original.
        assertNotSame(original.getObject(), copy.getObject());
        assertEquals("a.b.c", copy.toCode());
        // A literal is not copyable, and copyNode returns null for it.
        assertNull(IdentifierCopier.copyNode(new IntLiteral(1)));
    }

    @Test
    void initCfgLinksOneCycleAndFeedsOperandsToPorts() {
        Identifier callee = new Identifier("g");
        Identifier argument = new Identifier("v");
        MethodInvocation call = new MethodInvocation(new MemberExpression(callee, "run"), List.of(argument));
        IntLiteral value = new IntLiteral(1);
        Assignment assignment = new Assignment(new Identifier("v"), value);
        ARMethod method = ARMethod.create("f", List.of(), List.of(assignment, call));
        method.initCfg();

        List<AnalysisNode> cycle = new ArrayList<>();
        AnalysisNode node = method.getAnalysisRoot();
        // Every node must have exactly one successor, and following them leads back to the root,
        // so the graph is a single cycle.
        do {
            assertEquals(1, node.getSuccessors().size());
            cycle.add(node);
            node = node.getSuccessors().iterator().next();
        } while (node != method.getAnalysisRoot());
        // Traced order: entry, literal 1, the assignment, then for the call the identifier g, the
        // member expression g.run, the argument v, the call, and exit. Each operand comes before
        // the node that uses it.
        assertEquals(List.of(method.getEntry(), value, assignment, callee, call.getTarget(), argument, call,
                method.getExit()), cycle);
        // Port 0: the callee, port 1: the receiver, then the argument.
        List<AbstractRepresentationNode> feeding = List.of(call.getTarget(), callee, argument);
        // Each input port of the call must share its connection object with the matching output.
        // The callee g has two output connections, one to g.run and one to the call as receiver,
        // and the receiver link is at index 1.
        for (int i = 0; i < feeding.size(); i++) {
            assertSame(call.getInDataPorts().get(i).getConnection(),
                    feeding.get(i).getOutDataPorts().get(0).getConnections().get(feeding.get(i) == callee ? 1 : 0));
        }
        // The literal's only output connection is the assignment's port 0, the value port.
        assertSame(value.getOutDataPorts().get(0).getConnections().get(0), assignment.getInDataPorts().get(0).getConnection());
    }
}
