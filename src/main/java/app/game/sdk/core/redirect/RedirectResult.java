/*
 * Pairs whether a patch took the call with the value it returned.
 */
package app.game.sdk.core.redirect;

public class RedirectResult {
    public final boolean handled;
    public final Object value;

    public RedirectResult(boolean handled, Object value) {
        this.handled = handled;
        this.value = value;
    }
}
