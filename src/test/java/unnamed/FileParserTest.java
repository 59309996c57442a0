/*
 * Runs the C compiler's CFG dump on a small source and parses the dump into a tree of parser
 * nodes. It checks how functions, signatures, bodies, assignments, calls and member accesses come
 * out, and which dump statements are dropped. It also checks that three malformed dumps each raise
 * a RuntimeException caused by an ErrorToken. The leaves helper flattens a subtree to its name and
 * number tokens, so that shapes compare as lists.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileParserTest {
    @TempDir
    Path dir;

    @Test
    void parsesGccCfgDump() throws Exception {
        final Path source = Files.writeString(dir.resolve("x.c"), "struct pt { int x; };\n"
                + "int add (int a, int b) { return a + b; }\n"
                + "void set (struct pt *p, int v) { struct pt q; q.x = v; if (v > 0) p->x = add (v, -1); }\n");
        // dumpCfg writes the dump and returns its file, whose path is parsed; the struct
        // declaration yields no child, so only the two functions remain.
        final FileNode file = new FileParser().parse(new CompilerCfgDumper().dumpCfg(source.toString()).getPath());

        assertEquals(2, file.children.size());
        final FunctionDefNode add = (FunctionDefNode) file.children.get(0);
        final FunctionDefNode set = (FunctionDefNode) file.children.get(1);
        // A signature's leaves are the function name followed by the parameter names.
        assertEquals(List.of("add", "a", "b"), leaves(add.getChild(SignatureNode.class)));
        assertEquals(List.of("set", "p", "v"), leaves(set.getChild(SignatureNode.class)));

        // add: int D.n; <bb 2> : D.n = a + b; <bb 3> : <L0>: return D.n;
        final List<ParseTreeNode> addBody = add.getChild(FunctionBodyNode.class).children;
        // Block labels and the declaration of the temporary do not become statements.
        assertEquals(2, addBody.size());
        final ExpressionStmtNode sum = (ExpressionStmtNode) addBody.get(0);
        // The right side is a nested ExpressionStmtNode; only a and b are leaves, the operator is
        // not.
        assertEquals(List.of("a", "b"), leaves(sum.getChild(ExpressionStmtNode.class)));
        // The return and the assignment's left side hold the same temporary.
        assertEquals(leaves(sum.getLeft()), leaves(addBody.get(1)));
        assertInstanceOf(ReturnValuesNode.class, ((ReturnStmtNode) addBody.get(1)).children.get(0));

        // set: q.x = v; if/gotos; _1 = add (v, -1); p->x = _1; the clobber of q and return; dropped
        final List<ParseTreeNode> setBody = set.getChild(FunctionBodyNode.class).children;
        // The three kept statements are q.x = v, the call into a temporary, and p->x = _1, in that
        // order.
        assertEquals(3, setBody.size());
        // p->x is a MemberAccessNode with separate object-name and member-name children.
        final MemberAccessNode target = (MemberAccessNode) ((ExpressionStmtNode) setBody.get(2)).getLeft();
        assertEquals("p", target.getChild(ObjectNameNode.class).getValue());
        assertEquals("x", target.getChild(MemberNameNode.class).getValue());
        final ExpressionStmtNode call = (ExpressionStmtNode) setBody.get(1);
        final CallNode value = call.getChild(ExpressionStmtNode.class).getChild(CallNode.class);
        assertEquals(List.of("add"), leaves(value.getChild(CalleeNode.class)));
        // The number argument -1 appears as "#-1".
        assertEquals(List.of("v", "#-1"), leaves(value.getChild(CallArgsNode.class)));
        // The temporary assigned from the call is the right side of the p->x assignment, linking
        // the two statements.
        assertEquals(leaves(call.getLeft()), leaves(((ExpressionStmtNode) setBody.get(2)).getChild(ExpressionStmtNode.class)));
    }

    @Test
    void malformedDumpThrows() throws Exception {
        // The three dumps are not a dump at all, a body without a closing brace, and one with an
        // extra closing brace.
        for (final String text : List.of("not a dump at all\n",
                "int f (int a)\n{\n  <bb 2> :\n  a = 1;\n",
                "int f (int a)\n{\n  <bb 2> :\n  a = 1;\n}\n}\n")) {
            // Each case overwrites the same bad.cfg.
            final Path dump = Files.writeString(dir.resolve("bad.cfg"), text);
            final RuntimeException e = assertThrows(RuntimeException.class, () -> new FileParser().parse(dump.toString()));
            assertInstanceOf(ErrorToken.class, e.getCause());
        }
    }

    /**
     * The leaves AstBuilder turns into nodes, depth first: names as they are, numbers as #n.
     */
    private static List<String> leaves(final ParseTreeNode node) {
        final List<String> out = new ArrayList<>();
        if (node instanceof LeafNode) {
            final LexToken token = ((LeafNode) node).getToken();
            // Only two token types add anything, the first as text and the second prefixed with
            // '#'; tokens of any other type are skipped.
            if (token.getType() == 112) {
                out.add(token.getText());
            } else if (token.getType() == 19) {
                out.add("#" + token.getText());
            }
        } else {
            ((ParserRuleNode) node).children.forEach(child -> out.addAll(leaves(child)));
        }
        return out;
    }
}
