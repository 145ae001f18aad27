package src.com.quarch.torridon;

/** what is known of a PPM: its serial number and whether it is connected */
public class PPMDataImage {

    private String serialNumber;
    private volatile boolean connected = false;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
