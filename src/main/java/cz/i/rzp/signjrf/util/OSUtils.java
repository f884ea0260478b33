/*
 * Tells Windows and macOS apart by the lower-cased os.name, read once at class load; when the
 * property is missing, neither matches.
 */
package cz.i.rzp.signjrf.util;

/*
 * Zjisteni operacniho systemu podle os.name
 */

public class OSUtils {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isMSWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }
}
