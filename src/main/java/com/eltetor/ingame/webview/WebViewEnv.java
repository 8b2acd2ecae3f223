package com.eltetor.ingame.webview;

/** The script that patchHTML puts into each page of an ad. */
final class WebViewEnv {
    // An off-screen view that takes no input can serve no popup or dialog.
    private static final String SCRIPT = "<script>"
            + "window.open=function(){return null;};"
            + "window.alert=function(){};"
            + "window.confirm=function(){return false;};"
            + "window.prompt=function(){return null;};"
            + "</script>";

    private WebViewEnv() {
    }

    /**
     * Returns the same constant on every call, so IGWebViewTest can build its expected patched
     * pages from it.
     */
    static String get() {
        return SCRIPT;
    }
}
