// Stand-in for the maker's permission helper library (no registry serves it): the monitor that
// permission requests hold while they wait for a result.
package ext.lib.permissions;

public final class PermissionHelper {

    private static final Object LOCK = new Object();

    private PermissionHelper() {
    }

    public static Object getLock() {
        return LOCK;
    }
}
