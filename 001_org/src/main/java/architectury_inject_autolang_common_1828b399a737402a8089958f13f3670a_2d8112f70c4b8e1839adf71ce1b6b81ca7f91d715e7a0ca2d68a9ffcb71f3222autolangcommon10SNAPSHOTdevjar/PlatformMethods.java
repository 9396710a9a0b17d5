/*
 * Reports the current platform target as a fixed string, always "forge".
 */
package architectury_inject_autolang_common_1828b399a737402a8089958f13f3670a_2d8112f70c4b8e1839adf71ce1b6b81ca7f91d715e7a0ca2d68a9ffcb71f3222autolangcommon10SNAPSHOTdevjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "forge";
    }
}
