/*
 * Callback contract that TorridonUSB invokes on each registered listener when stream data or
 * status changes.
 */
package src.com.quarch.torridon;

import java.util.EventListener;

public interface TorridonUSBEventListener extends EventListener {
	/**
	 * Called synchronously on the stream-reading thread, after each data chunk is queued and once
	 * when the stream ends.
	 */
	void TorridonEventOccured(TorridonEvent evt);
}
