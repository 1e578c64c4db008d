// Stand-in for the hosting app's plug-in base class: only the calls that the host makes on a plug-in.
package bridge;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public abstract class PluginBase {
    /** Called once when the host starts. */
    public <T extends Activity & PluginHost> void initialize(T activity, boolean isRoot) {
    }

    /** Called each time the host activity resumes. */
    public <T extends Activity & PluginHost> void onResume(T activity) {
    }

    /** Called with each bridge URL that the host's web page opens; true when the plug-in consumed it. */
    public <T extends Activity & PluginHost> boolean execute(T activity, Uri uri, JSONObject data, String pageUrl) {
        return false;
    }
}
