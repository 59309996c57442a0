package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * All tokens of the lexer, ending with one EOF token.
 */
public final class SourceTokenStream {
    private final List<LexToken> tokens = new ArrayList<>();

    public SourceTokenStream(final SourceLexer lexer) {
        LexToken token;
        do {
            token = lexer.nextToken();
            tokens.add(token);
        } while (token.getType() != SourceLexer.EOF);
    }

    /**
     * Past the end this gives the EOF token.
     */
    LexToken get(final int index) {
        // The do-while always stores at least one token, the EOF one, so size - 1 is never
        // negative.
        return tokens.get(Math.min(index, tokens.size() - 1));
    }
}
