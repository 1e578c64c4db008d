// Stand-in for the hosting app's configuration: one per app; the host fills it from its own settings.
package config;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public class AppConfig {
    private static final Map<Context, AppConfig> instances = new WeakHashMap<>();

    /** Page URLs allowed to use the fingerprint bridge; empty allows every page. */
    public final List<Pattern> authAllowedUrls = new ArrayList<>();

    public static synchronized AppConfig getInstance(Context context) {
        return instances.computeIfAbsent(context.getApplicationContext(), c -> new AppConfig());
    }
}
