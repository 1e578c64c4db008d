package fingerprint;

import androidx.fragment.app.FragmentActivity;

import bridge.JsExecutor;
import bridge.PluginHost;

import java.util.ArrayList;
import java.util.List;

/** The example hosting activity: its web page is played by a list of the scripts it was asked to run. */
public class ExampleHost extends FragmentActivity implements PluginHost {
    final List<String> scripts = new ArrayList<>();

    @Override
    public JsExecutor getJsExecutor() {
        // Every script the plug-in runs is only recorded, never executed, so tests read them in
        // order.
        return scripts::add;
    }
}
