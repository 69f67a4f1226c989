// Stand-in for the Siemens handset's backlight API (com.siemens.mp.game.Light), which only the
// phone itself supplies: it holds the one member the game calls and does nothing, as a desktop
// has no backlight to switch.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
	}
}
