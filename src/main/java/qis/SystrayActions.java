/*
 * Enumerates the choices a system tray menu can signal, including none.
 */
package qis;

public enum SystrayActions {
	None,
	About,
	NewTerminal,
	Exit
}
