package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads input of type I and reports each offending symbol of type S to every listener.
 */
public abstract class RecognizerBase<S, I> {
    /**
     * A listener added during reporting is not safe for the loop below, which iterates this list.
     */
    public final List<ErrorListenerBase> listeners = new ArrayList<>();
    final I input;

    RecognizerBase(final I input) {
        this.input = input;
    }

    final void reportError(final S offendingSymbol, final int line, final int column, final String msg) {
        final ErrorToken error = new ErrorToken("line " + line + ":" + column + " " + msg);
        for (final ErrorListenerBase listener : listeners) {
            listener.syntaxError(this, offendingSymbol, line, column, msg, error);
        }
    }
}
