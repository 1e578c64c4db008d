// Stand-in for the hosting app's activity interface: what a plug-in may ask of its host.
package bridge;

public interface PluginHost {
    JsExecutor getJsExecutor();
}
