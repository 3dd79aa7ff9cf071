package toolkit.common.resources;

/**
 * The names of the app's strings whose texts a venue's phrases may change at run time; only the
 * field names are read.
 */
public final class StringKeys {
    public static int order_loginRequired;
    public static int order_error_sessionId;
    public static int order_error_tableNotFound;
    public static int order_error_menuHasChanged;
    public static int order_error_menuHasChanged_newPrice;
    public static int order_error_menuHasChanged_removed;
}
