// Stand-in for the hosting app's web view bridge: runs a script in the page.
package bridge;

public interface JsExecutor {
    void runJavascript(String script);
}
