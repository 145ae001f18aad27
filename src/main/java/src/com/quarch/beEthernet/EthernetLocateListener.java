/*
 * Receives located-device records; one implementer treats a null record as the end of a scan.
 */
package src.com.quarch.beEthernet;

public interface EthernetLocateListener {

   public void EthernetLocateEvent(EthLocatedInfo ethLInfo);
   
}
