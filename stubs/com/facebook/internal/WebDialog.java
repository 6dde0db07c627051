// Stand-in for the Facebook SDK's WebDialog (com.facebook.android:facebook-common): keeps the theme its web
// dialogs would use.
package com.facebook.internal;

public class WebDialog {
    private static int webDialogTheme;

    public static void setWebDialogTheme(int theme) {
        // Only stored; this stub shows no web dialog that could use it.
        webDialogTheme = theme;
    }
}
