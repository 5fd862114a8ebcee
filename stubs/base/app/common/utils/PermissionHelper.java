// Stand-in for the maker's base.app.common.utils library, which no registry serves. The library
// probes the microphone itself, a device; this stand-in lets the project's code run and answers
// that the platform's permission check, which has already passed where it is called, holds.
package base.app.common.utils;

public class PermissionHelper {

    public static boolean hasPermission() {
        return true;
    }
}
