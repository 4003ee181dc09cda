/*
 * Stand-in for the game engine's player activity, which is not part of this source: it only
 * stands where the game would open. No game is written.
 */
package com.dorvilix.CrazyMonkeyResidentClassik;

import android.app.Activity;

public class PTPlayer extends Activity {
}
