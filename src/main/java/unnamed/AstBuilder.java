/*
 * Walks a parse tree and builds abstract-representation nodes from it, returning every result
 * wrapped in an AstNodeList. Leaf tokens become literals and identifiers. Calls, member accesses,
 * assignments and returns are built from the lists their children return, and aggregateResult
 * merges sibling results along the way. At the top, each function definition becomes an ARMethod,
 * and these methods are collected into one ARFile named after the source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.FloatLiteral;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.IntLiteral;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.Return;

public final class AstBuilder extends AstVisitorBase {

    /**
     * Name given to the ARFile built for the visited file.
     */
    private String sourceName;

    public AstBuilder(final String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public final Object visit(final FunctionDefNode node) {
        // Every node produced by the signature is cast to Identifier. The signature must produce
        // at least one, because the first name is read next.
        List<String> args = ((AstNodeList) visitChild(node.getChild(SignatureNode.class)))
                .nodes.stream()
                .map(n -> ((Identifier) n)).map(Identifier::getName)
                .collect(Collectors.toList());
        // The first signature name is the method name and the rest are its parameters; for
        // example, signature names [f, a, b] give method f with parameters [a, b].
        ARMethod method = ARMethod.create(
                args.get(0),
                args.subList(1, args.size()),
                ((AstNodeList) visitChild(node.getChild(FunctionBodyNode.class))).nodes);
        return AstNodeList.of(method);
    }

    @Override
    public final Object visit(final ReturnStmtNode node) {
        // Each value in the return statement gets its own Return node, so "return x, y" yields two
        // Returns.
        List<Return> returns = ((AstNodeList) visitChild(node.getChild(ReturnValuesNode.class))).nodes.stream().map(Return::new).collect(Collectors.toList());
        return AstNodeList.of(returns);
    }

    @Override
    public final Object visit(final ExpressionStmtNode node) {
        // A statement with a left side becomes assignments; one without a left side is visited
        // child by child through the base visitor.
        if (node.getLeft() != null) {
            AstNodeList lhs = ((AstNodeList) visitChild(node.getLeft()));
            AstNodeList rhs = ((AstNodeList) visitChild(node.getChild(ExpressionStmtNode.class)));
            AbstractRepresentationNode left = lhs.nodes.get(0);
            // Each right-hand node gets its own Assignment to a fresh copy of the first left-hand
            // node, so no left-hand node object is shared between assignments. Two right-hand
            // nodes give two assignments.
            List<Assignment> assignments = rhs.nodes.stream().map(n -> new Assignment(IdentifierCopier.copyNode(left), n)).collect(Collectors.toList());
            return AstNodeList.of(assignments);

        } else {
            return super.visit(node);
        }
    }

    @Override
    public final Object visit(final CallNode node) {
        final AstNodeList lhs = (AstNodeList) visitChild(node.getChild(CalleeNode.class));
        final AstNodeList args = (AstNodeList) visitChild(node.getChild(CallArgsNode.class));
        // One invocation is made per callee expression, and all of them get the same argument list
        // from the visited call arguments.
        List<AbstractRepresentationNode> invocations = lhs.nodes.stream().map(expr -> (AbstractRepresentationNode) new MethodInvocation(expr, args.nodes)).collect(Collectors.toList());
        return AstNodeList.of(invocations);
    }

    @Override
    public final Object visit(final MemberAccessNode node) {
        // The object and member names are read as raw text from the child nodes, not visited, so
        // the object is always a plain Identifier.
        String lhs = node.getChild(ObjectNameNode.class).getValue();
        String rhs = node.getChild(MemberNameNode.class).getValue();
        MemberExpression memberExpr = new MemberExpression(new Identifier(lhs), rhs);
        return AstNodeList.of(memberExpr);
    }

    @Override
    public final Object visit(final FileNode node) {
        final List<FunctionDefNode> functionNodes = new ArrayList<>();
        // Only direct FunctionDefNode children are kept; any other top-level node is ignored, and
        // a file with no children gives an ARFile with no types.
        if (node.children != null) {
            for (ParseTreeNode child : node.children) {
                if (child instanceof FunctionDefNode) {
                    functionNodes.add((FunctionDefNode) child);
                }
            }
        }
        // Each node returned for a function is cast to ARType before the list goes into the
        // ARFile.
        List<ARType> fileTypes = functionNodes
                .stream()
                .map(child -> (AstNodeList) visitChild(child))
                .flatMap(nl -> nl.nodes.stream())
                .map(n -> ((ARType) n))
                .collect(Collectors.toList());
        return AstNodeList.of(ARFile.create(sourceName, fileTypes));


    }

    /**
     * Terminal node represent a leaf in the parse tree.
     * Core types are parsed here from string to primitives
     */
    @Override
    public final Object visit(final LeafNode node) {
        final LexToken token = node.getToken();
        String tokenText = token.getText();
        switch (token.getType()) {
            case SourceLexer.NUMBER:
                // A number containing a dot is parsed as a float, and any other number as an int;
                // "3.5" gives FloatLiteral 3.5 and "42" gives IntLiteral 42. Text beyond int range
                // makes parseInt throw NumberFormatException.
                if (tokenText.contains(".")) {
                    return AstNodeList.of(new FloatLiteral(Float.parseFloat(tokenText)));
                } else {
                    return AstNodeList.of(new IntLiteral(Integer.parseInt(tokenText)));
                }
            case SourceLexer.IDENTIFIER:
                return AstNodeList.of(new Identifier(tokenText));
            // Tokens of any other type produce null, which aggregateResult treats as an empty
            // result.
            default:
                return null;
        }
    }

    @Override
    public final Object aggregateResult(final Object rawAggregate, final Object rawNext) {
        // Merging appends the next list's types, members and nodes into the first list and returns
        // that same object. A null on either side simply yields the other side.
        AstNodeList aggregate = (AstNodeList) rawAggregate;
        AstNodeList next = (AstNodeList) rawNext;
        if (aggregate == null) {
            return next;
        } else if (next == null) {
            return aggregate;
        } else {
            aggregate.types.addAll(next.types);
            aggregate.members.addAll(next.members);
            aggregate.nodes.addAll(next.nodes);
            return aggregate;
        }
    }

}
