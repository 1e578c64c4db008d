// Stand-in for the hosting app's helper that turns a result into a call of the page's callback.
package bridge;

import org.json.JSONObject;

public final class JsCallbacks {
    private JsCallbacks() {
    }

    /** The script that calls the page's function {@code name} with {@code data}; null without a name. */
    public static String createJsForCallback(String name, JSONObject data) {
        if (name == null || name.isEmpty()) return null;
        return name + "(" + data + ");";
    }
}
