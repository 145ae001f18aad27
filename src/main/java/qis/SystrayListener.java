/*
 * Callback interface through which listeners receive the chosen system tray action.
 */
package qis;

public interface SystrayListener {
	void systrayEventListener(SystrayActions newAction);
}
