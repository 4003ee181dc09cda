package com.dorvilix.CrazyMonkeyResidentClassik;

import app.tracking.Globals;

/**
 * Back with no page to go back to: the host activity closes.
 */
public class BackPressHandler {
    public static void handle() {
        ((MankeyStart) Globals.appContext).finish();
    }
}
