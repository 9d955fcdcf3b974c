// Stand-in for appcompat's AppCompatDelegate: only the vector-drawable switch the app sets.
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    private static boolean compatVectorFromResourcesEnabled;

    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
        // Only stores the flag, which nothing here reads, so it does not change how vectors load
        // from resources as appcompat does.
        compatVectorFromResourcesEnabled = enabled;
    }
}
