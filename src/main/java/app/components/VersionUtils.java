package app.components;

public final class VersionUtils {

    /**
     * Returns the bundled runtime version, or {@code null} if that runtime's classes are not available.
     */
    public static String getVersion() {
        try {
            return runtime.RuntimeVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
