package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser of gcc's CFG dump. It keeps the functions, their signatures and the
 * statements AstBuilder turns into AR nodes (assignments, calls, member accesses, returns) and
 * skips the rest: declarations, labels, gotos, conditions, switches and clobbers. Errors go to
 * the listeners and parsing goes on.
 */
public final class SourceParser extends RecognizerBase<LexToken, SourceTokenStream> {
    /**
     * Index of the next token in the input.
     */
    private int p;

    public SourceParser(final SourceTokenStream tokens) {
        super(tokens);
    }

    public FileNode parseFile() {
        final FileNode file = new FileNode();
        // functionDef either moves p forward or stops at EOF, so this loop ends.
        while (type(p) != SourceLexer.EOF) {
            final FunctionDefNode function = functionDef();
            if (function != null) {
                file.children.add(function);
            }
        }
        return file;
    }

    /**
     * The header runs up to '{' and may hold the lines gcc prints between functions
     * ("Removing basic block 14"); the signature is at its end.
     */
    private FunctionDefNode functionDef() {
        final int start = p;
        while (!is(p, "{")) {
            if (type(p) == SourceLexer.EOF) {
                error(p, "expected '{' of a function body");
                return null;
            } else if (is(p, "}")) {
                // p steps past the stray '}', so parseFile does not meet it again.
                error(p++, "unbalanced '}'");
                return null;
            }
            p++;
        }
        // The signature is read from the header tokens between start and '{'.
        final SignatureNode signature = signature(start, p);
        if (signature == null) {
            // The body is still parsed so that p ends up past it; only this function is dropped.
            error(p, "expected a function signature before '{'");
        }
        p++;
        // gcc lists the local declarations before the first block label.
        while (!isLabel(p) && !is(p, "}") && type(p) != SourceLexer.EOF) {
            // On -1, statementEnd has left p on '}' or EOF, and the loops below handle both.
            final int end = statementEnd();
            if (end < 0) {
                break;
            }
            p = end + 1;
        }
        final FunctionBodyNode body = new FunctionBodyNode();
        while (!is(p, "}")) {
            if (type(p) == SourceLexer.EOF) {
                error(p, "expected '}' at the end of the function");
                return null;
            }
            // statement always moves p forward, or leaves it on '}' or EOF.
            statement(body.children);
        }
        p++;
        return signature == null ? null : node(new FunctionDefNode(), List.of(signature, body));
    }

    /**
     * The name, then one leaf per parameter: the last name of each parameter, so the types are
     * left out. The parameter list is the last parenthesised group of the header.
     */
    private SignatureNode signature(final int from, final int to) {
        int open = -1;
        int close = -1;
        int depth = 0;
        for (int i = from; i < to; i++) {
            // open is set each time depth goes from 0 to 1, so the last top-level group wins. For
            // int f (int a, char * b) it is (int a, char * b).
            if (is(i, "(") && depth++ == 0) {
                open = i;
            } else if (is(i, ")") && --depth == 0) {
                close = i;
            }
        }
        // Needs a name just before '(', a closed group and balanced parentheses.
        if (open <= from || close < open || depth != 0 || type(open - 1) != SourceLexer.IDENTIFIER) {
            return null;
        }
        final SignatureNode signature = node(new SignatureNode(), List.of(leaf(open - 1)));
        int name = -1;
        // depth is 0 again here, as the check above ensures.
        for (int i = open + 1; i <= close; i++) {
            if (is(i, "(")) {
                depth++;
            } else if (is(i, ")") && depth > 0) {
                depth--;
            } else if (depth == 0 && type(i) == SourceLexer.IDENTIFIER) {
                // The last name before ',' or ')' wins, so char * b gives b. f (void) gives no
                // parameter.
                name = i;
            } else if (depth == 0 && (is(i, ",") || i == close)) {
                if (name >= 0 && !is(name, "void")) {
                    signature.children.add(leaf(name));
                }
                name = -1;
            }
        }
        return signature;
    }

    private void statement(final List<ParseTreeNode> out) {
        if (isLabel(p)) {
            // A label such as <bb 2> : is two tokens: the name and the colon.
            p += 2;
        } else if (is(p, "[") || is(p, "{")) {
            // The [INV] after a goto, or a nested block.
            p = closing(p) + 1;
        } else if ((is(p, "if") || is(p, "switch")) && is(p + 1, "(")) {
            // The gotos that follow are statements of their own; a switch lists its cases in <...>.
            p = closing(p + 1) + 1;
            if (is(p, "<")) {
                p = closing(p) + 1;
            }
        } else if (is(p, "else")) {
            p++;
        } else {
            // Anything else runs to its ';'. A statement cut off by '}' or EOF adds nothing.
            final int start = p;
            final int end = statementEnd();
            if (end >= 0) {
                simpleStatement(start, end, out);
                p = end + 1;
            }
        }
    }

    /**
     * Returns the index of the ';' that ends the statement at p, or -1 after reporting a
     * statement cut off by '}' or the end of the file.
     */
    private int statementEnd() {
        int depth = 0;
        for (int i = p; ; i++) {
            // '}' ends the statement only at depth 0. '<' is not counted, since gcc's bracketed
            // names are single tokens.
            if (type(i) == SourceLexer.EOF || depth == 0 && is(i, "}")) {
                error(i, "expected ';'");
                // p is left on the '}' or EOF so that the caller's loop can stop.
                p = i;
                return -1;
            } else if (depth == 0 && is(i, ";")) {
                return i;
            } else if (is(i, "(") || is(i, "[") || is(i, "{")) {
                depth++;
            } else if (is(i, ")") || is(i, "]") || is(i, "}")) {
                depth--;
            }
        }
    }

    private void simpleStatement(final int start, final int end, final List<ParseTreeNode> out) {
        int equals = -1;
        // Only a top-level '=' counts. Groups are skipped, and ==, != and <= are single tokens.
        for (int i = start; i < end; i++) {
            if (is(i, "{")) {
                // Clobbers (x = {CLOBBER(eol)};) and volatile stores (x ={v} y;) are dropped.
                return;
            } else if (is(i, "(") || is(i, "[")) {
                i = closing(i);
            } else if (is(i, "=") && equals < 0) {
                equals = i;
            }
        }
        // && binds tighter than ||, so this skips every goto and a return with nothing before its
        // ';'.
        if (is(start, "goto") || is(start, "return") && start + 1 == end) {
            return;
        } else if (is(start, "return")) {
            out.add(node(new ReturnStmtNode(), List.of(node(new ReturnValuesNode(), expression(start + 1, end)))));
        } else if (equals < 0) {
            out.add(node(new ExpressionStmtNode(), expression(start, end)));
        } else if (equals == start || equals + 1 == end) {
            error(equals, "expected an operand on both sides of '='");
        } else {
            final List<ParseTreeNode> target = expression(start, equals);
            final ExpressionStmtNode assignment = new ExpressionStmtNode();
            // A one-token target stays a leaf. Targets such as *p or a[1] are grouped in a bare
            // ParserRuleNode.
            assignment.left = target.size() == 1 ? target.get(0) : node(new ParserRuleNode(), target);
            assignment.children.add(assignment.left);
            // The value is a nested ExpressionStmtNode, the second child after the target.
            assignment.children.add(node(new ExpressionStmtNode(), expression(equals + 1, end)));
            out.add(assignment);
        }
    }

    /**
     * The operands and operators between from and to: calls and member accesses become nodes,
     * casts are dropped, every other token is a leaf.
     */
    private List<ParseTreeNode> expression(final int from, final int to) {
        final List<ParseTreeNode> out = new ArrayList<>();
        for (int i = from; i < to; i++) {
            final boolean name = type(i) == SourceLexer.IDENTIFIER;
            // foo (a, b) becomes CallNode(CalleeNode foo, CallArgsNode a , b), with the commas
            // kept as leaves.
            if (name && i + 1 < to && is(i + 1, "(")) {
                final int close = closing(i + 1);
                out.add(node(new CallNode(), List.of(
                        node(new CalleeNode(), List.of(leaf(i))),
                        node(new CallArgsNode(), expression(i + 2, close)))));
                // The loop's i++ then moves past the ')'.
                i = close;
            } else if (name && i + 2 < to && isAccess(i + 1)) {
                // One level: the member of p->a.b is "a.b".
                final MemberNameNode member = new MemberNameNode();
                int last = i + 2;
                member.children.add(leaf(last));
                // Each round takes a separator and a name, so p->a.b gives a, . and b, which read
                // as "a.b".
                while (last + 2 < to && isAccess(last + 1)) {
                    member.children.add(leaf(++last));
                    member.children.add(leaf(++last));
                }
                out.add(node(new MemberAccessNode(), List.of(node(new ObjectNameNode(), List.of(leaf(i))), member)));
                i = last;
            } else if (is(i, "(")) {
                // A cast: its type names are not operands.
                i = closing(i);
            } else if (!is(i, "MEM")) {
                // MEM[p + 4B] reads through p: the MEM keyword is not an operand.
                out.add(leaf(i));
            }
        }
        return out;
    }

    /**
     * A label: <bb 2> : or <L0>:
     */
    private boolean isLabel(final int i) {
        // A name followed by ':'. Bracketed names such as <bb 2> are lexed as one name.
        return type(i) == SourceLexer.IDENTIFIER && is(i + 1, ":");
    }

    private boolean isAccess(final int i) {
        return (is(i, ".") || is(i, "->")) && type(i + 1) == SourceLexer.IDENTIFIER;
    }

    /**
     * The index of the token closing the group opened at i, or of EOF if it is not closed.
     */
    private int closing(final int i) {
        final String open = token(i).getText();
        // The token must be one of ( [ { <; any other text throws here.
        final String close = String.valueOf(")]}>".charAt("([{<".indexOf(open)));
        int depth = 0;
        int j = i;
        for (; type(j) != SourceLexer.EOF; j++) {
            if (is(j, open)) {
                // Only the same kind of bracket nests; other brackets are ignored.
                depth++;
            } else if (is(j, close) && --depth == 0) {
                break;
            }
        }
        return j;
    }

    private void error(final int i, final String msg) {
        final LexToken token = token(i);
        // The message ends with the token text, as in "expected ';' at '}'".
        reportError(token, token.line, token.column, msg + " at '" + token.getText() + "'");
    }

    private static <N extends ParserRuleNode> N node(final N node, final List<? extends ParseTreeNode> children) {
        node.children.addAll(children);
        return node;
    }

    private LeafNode leaf(final int i) {
        return new LeafNode(token(i));
    }

    private boolean is(final int i, final String text) {
        return token(i).getText().equals(text);
    }

    private int type(final int i) {
        return token(i).getType();
    }

    private LexToken token(final int i) {
        return input.get(i);
    }
}
