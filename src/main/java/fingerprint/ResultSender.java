/*
 * Runs a prepared JavaScript string through the host's executor, skipping a null script or
 * executor.
 */
package fingerprint;

import bridge.JsExecutor;

public class ResultSender {

    public static void sendResult(JsExecutor handler, String encoded) {
        if (encoded == null || handler == null) return;
        handler.runJavascript(encoded);
    }

}
