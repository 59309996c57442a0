package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits gcc's CFG dump (-fdump-tree-cfg) into tokens, dropping blanks and the comments
 * gcc writes: ";;" lines and "// predicted unlikely by ..." notes.
 */
public final class SourceLexer {
    // AstBuilder reads 19 as a number and 112 as a name; it ignores the other types.
    static final int NUMBER = 19;
    static final int IDENTIFIER = 112;
    static final int STRING = 1;
    static final int SYMBOL = 2;
    static final int EOF = -1;

    /**
     * Always matches, possibly empty, so nextToken can skip blanks without checking.
     */
    private static final Pattern BLANKS = Pattern.compile("(?:\\s|;;[^\\n]*|//[^\\n]*)*");
    // gcc prints binary operators between spaces, so a '-' glued to a digit is a negative number.
    // Suffixes such as the B of 0B (a null pointer) are left out of the text.
    private static final Pattern NUMBER_TEXT = Pattern.compile("(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[A-Za-z]*");
    // D.1234 is one name; gcc's bracketed names (<bb 2>, <L0>, <retval>) are names too.
    private static final Pattern NAME_TEXT = Pattern.compile("[A-Za-z_]\\w*(?:\\.\\d\\w*)*|<[A-Za-z][\\w.:-]*(?: \\d+)?>");
    private static final Pattern STRING_TEXT = Pattern.compile("\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'");
    /**
     * Two-character operators are tried before the single-character fallback, so == and -> are
     * each one token.
     */
    private static final Pattern SYMBOL_TEXT = Pattern.compile("(?s)->|[=!<>]=|<<|>>|.");

    private final String text;
    private final Matcher matcher;
    private int pos;
    private int line = 1;
    private int lineStart;

    public SourceLexer(final InputSource input) {
        this.text = input.text;
        this.matcher = BLANKS.matcher(text);
    }

    LexToken nextToken() {
        match(BLANKS);
        // Newlines only ever fall inside blanks, so counting them here keeps line and lineStart
        // right.
        for (int i = pos; i < matcher.end(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        pos = matcher.end();
        // Columns count from 0.
        final int column = pos - lineStart;
        final int type;
        if (pos == text.length()) {
            return new LexToken(EOF, "<EOF>", line, column);
        } else if (match(NUMBER_TEXT)) {
            type = NUMBER;
        } else if (match(NAME_TEXT)) {
            type = IDENTIFIER;
        } else if (match(STRING_TEXT)) {
            type = STRING;
        } else {
            match(SYMBOL_TEXT);
            type = SYMBOL;
        }
        pos = matcher.end();
        // For x_1 = -5B; the tokens are x_1, =, -5 and ;.
        return new LexToken(type, type == NUMBER ? matcher.group(1) : matcher.group(), line, column);
    }

    private boolean match(final Pattern pattern) {
        matcher.usePattern(pattern);
        // The region starts at pos and lookingAt anchors there, so a match never skips input.
        matcher.region(pos, text.length());
        return matcher.lookingAt();
    }
}
