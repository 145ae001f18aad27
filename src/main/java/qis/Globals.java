/*
 * Holds the application's shared Swing icon set, initially unset.
 */
package qis;

import appBase.IconsSwing;

public class Globals {

	public static IconsSwing applicationIcons = null;

}
