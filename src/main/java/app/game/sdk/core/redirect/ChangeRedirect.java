package app.game.sdk.core.redirect;

/**
 * A patch that takes over methods by id. A patch hands it in through a class's public static
 * changeRedirect field.
 */
public interface ChangeRedirect {
    boolean isSupport(int methodId);

    /**
     * Computes the method's result from its arguments; target is null for static methods.
     */
    Object accessDispatch(int methodId, Object[] args, Object target);
}
