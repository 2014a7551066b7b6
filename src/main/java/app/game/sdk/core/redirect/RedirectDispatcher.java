package app.game.sdk.core.redirect;

/**
 * Hands a method's arguments to the patch in its changeRedirect field. The result is handled only
 * when a patch takes the method id; otherwise the method body runs.
 */
public class RedirectDispatcher {
    private static final RedirectResult NOT_HANDLED = new RedirectResult(false, null);

    public static RedirectResult dispatch(Object[] args, Object target, ChangeRedirect redirect,
            boolean isStatic, int methodId, Class[] paramTypes, Class returnType) {
        if (redirect == null || !redirect.isSupport(methodId)) {
            return NOT_HANDLED;
        }
        return new RedirectResult(true, redirect.accessDispatch(methodId, args, target));
    }
}
