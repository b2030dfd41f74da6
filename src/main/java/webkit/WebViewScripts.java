package webkit;

import android.webkit.WebView;

import java.util.Set;

/** Runs scripts in a WebView. */
public final class WebViewScripts {

    private WebViewScripts() {
    }

    /** Hears the outcome of a script: its result as JSON text, and that text's JSON type. */
    public interface ScriptCallback {
        void onResult(String result, String type);
    }

    public static void injectScript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Runs the script and hands its result to the callback when the result's JSON type is one of
     * the types, or when the set is empty; any other result is handed on as null of type "null".
     */
    public static void injectScriptWithCallback(WebView webView, String script, final Set<String> types,
                                                final ScriptCallback callback) {
        webView.evaluateJavascript(script, value -> {
            String type = typeOf(value);
            if (types.isEmpty() || types.contains(type)) {
                callback.onResult(value, type);
            } else {
                callback.onResult(null, "null");
            }
        });
    }

    private static String typeOf(String value) {
        if (value == null || value.isEmpty() || value.equals("null") || value.equals("undefined")) return "null";
        char first = value.charAt(0);
        if (first == '"') return "string";
        if (first == '{') return "object";
        if (first == '[') return "array";
        if (value.equals("true") || value.equals("false")) return "boolean";
        return "number";
    }
}
