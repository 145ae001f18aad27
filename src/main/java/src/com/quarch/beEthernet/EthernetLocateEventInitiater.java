/*
 * Holds registered locate listeners and hands each located-device record to every one of them, in
 * the order they were added.
 */
package src.com.quarch.beEthernet;

import java.util.ArrayList;
import java.util.List;

public class EthernetLocateEventInitiater {
	
	public List<EthernetLocateListener> listeners;
	
	
	public EthernetLocateEventInitiater(){
		listeners = new ArrayList<EthernetLocateListener>();
	}
	
	/**
	 * No duplicate check is made, so a listener added twice is called twice per event.
	 */
	public void addListener(EthernetLocateListener toAdd) {
        listeners.add(toAdd);
   }
	 
   // Call this method whenever you want to notify the event listeners
   public synchronized void fireEvent(EthLocatedInfo ethLInfo) {
		
      for (EthernetLocateListener hl : listeners){
    	  hl.EthernetLocateEvent(ethLInfo);
      }
   }

}
