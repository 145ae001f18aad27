package src.com.quarch.torridon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

import src.com.quarch.utils.DebugUtil;

public class QuarchPPM {
    public static TorridonUSB myUSB;
    protected EventListenerList listenerList = new EventListenerList();
    private int SamplePeriodUs;                                             //!< Sampling period
    private boolean[] Enabled;                                               //!< Flags to identify which channels are active in stream
    private static String[] ValidPPMs = {"QTL1455","QTL1658","QTL1727","QTL1730","QTL1824","QTL1847","QTL1944","QTL1995","QTL1999"};
    private static String[] CalPPMs = {"QTL1455","QTL1658","QTL1727","QTL1730"};
    private static String[] HDPPMs = {"QTL1944","QTL1995","QTL1999"};
    private class ChannelList implements Iterable<Channel> {
        private final ArrayList<Channel> ChannelList = new ArrayList();
        
        ChannelList(PPMTypes ppmType) {
            // XLC and HD currents use 4 bytes, two words each, while CalPPM uses 2 for every
            // channel. Ids must match the bit positions of the enable mask.
            if ( (ppmType == PPMTypes.XLC) || (ppmType == PPMTypes.HDPPM) ) {
                ChannelList.add(new Channel(0,"V5Voltage",2));
                ChannelList.add(new Channel(1,"V5Current",4));
                ChannelList.add(new Channel(2,"V12Voltage",2));
                ChannelList.add(new Channel(3,"V12Current",4));    
            } else {
                ChannelList.add(new Channel(0,"V5Voltage",2));
                ChannelList.add(new Channel(1,"V5Current",2));
                ChannelList.add(new Channel(2,"V12Voltage",2));
                ChannelList.add(new Channel(3,"V12Current",2));
            }
        }
        
           int getSize() {
               return ChannelList.size();
           }
        
           String[] getNames() {
               String[] result = new String[ChannelList.size()];
               // Names are placed by id, so ids must be unique and within 0 to size-1.
               for (Channel c:ChannelList) { result[c.id] = c.name; }
               return result;
           }
             
           public Iterator<Channel> iterator() {
               return ChannelList.iterator();
           }
        
    }
    
    class Channel {                                 //!< Store channel details
        int id;                                     //!< Channel ID
        String name;                                //!< Name of channel
        int bytes;                                  //!< Number of bytes per sample for channel
        
        Channel(int thisId,String thisName, int theseBytes) {
            id = thisId; name = thisName; bytes = theseBytes;
        }
    }   
    
    private class Sample {                          //!< Store sample member variables
        public int value;                           //!< The sample data value
        public boolean trigger;                     //!< Trigger input active at time of sample
        public boolean valid;                       //!< Sample value is a 'valid' reading
    }
    
    /**
     * \brief Enum of PPM type
     *
     */
    public enum PPMTypes {
       CalPPM,
       XLC,
       HDPPM
    }
    
    public PPMTypes ppmType;                                                 //!< Enum of type of PPM
    
    int ByteIndex;                                                          //!< Internal member used for sliding window buffer
    long BytesReceived;                                                     //!< Internal record of number of bytes received
    int BytesOverflowCount = 0;                                             //!< Count of errors
    int V5_voltage;                                                         //!< Cached V5 voltage reading
    int V5_current;                                                         //!< Cached V5 current reading
    int V12_voltage;                                                        //!< Cached V12 voltage reading 
    int V12_current;                                                        //!< Cached V12 current reading
    boolean Calibrated;                                                     //!< Set if this PPM had calibration data
    
    /**
     * Sized to exactly the six calibration points of 10 bytes each in a CalPPM stream.
     */
    ByteBuffer CalBuffer = ByteBuffer.allocate(60);                         //!< Store calibration data for processing
    
    public ConcurrentLinkedQueue<int[]>  DataBuffer;                         //!< Buffer of captured data
    public class DataSet {                          //!< INTERNAL -  storage of returned data from QuarchPPM::getData()
        public IntBuffer[] data;                    //!< The channel data
        public boolean[] Enabled;                   //!< Which channels are enabled
        public String[] Name;                       //!< Name of channel
        public int Timebase;                        //!< Sampling period (us)
        
        DataSet(IntBuffer[] ThisBuffer, boolean[] ThisEnabled, String[] ThisName,int ThisTimebase) {
            data = ThisBuffer;
            Enabled = ThisEnabled;
            Name = ThisName;
            Timebase = ThisTimebase;
        }
        
        /**
         * Equals the number of whole strips in the dump, even when channel 0 was disabled.
         */
        public int size() {                         //!< Returns the number of samples in the first channel buffer
            return data[0].limit();
        }
    }
    
    public PPMDataImage ppmDataImage;
    
    private DataPoll dataPoll;                  //!< Driver main polling class
    private TorridonUSBEventListenerClass torridonUSBEventListener;             //!< Local USB event listener
    // stream 'snapshot' output 
    private long debugStartTime = 0;            //!< Debug output info   
    private byte[] debugBytes = new byte [12];  //!< Debug output buffer
    private byte streamHeaderId;
    private byte streamMeasure;
    private byte streamAverage;
    /**
     * 999 until streaming starts, 1 after each decoded slice, 2 when an event finds no data left,
     * and the driver's code when it is 0 or less.
     */
    public int streamStatus;       //!< XL streaming status
    
    /**
     * This constructor connects immediately. The constructor that takes a PPMDataImage does not,
     * and its caller must call connect().
     */
    public QuarchPPM(String SerialNumber) {
        streamStatus = 999;       //!< Initialise streaming state
        initPPMData();
        ppmDataImage = new PPMDataImage();
        ppmDataImage.setSerialNumber(SerialNumber);
        connect();
    }
    
    public QuarchPPM(String SerialNumber, PPMDataImage ppmDataImage) {
        streamStatus = 999;       //!< Initialise streaming state
        this.ppmDataImage = ppmDataImage;
        initPPMData();
        this.ppmDataImage.setSerialNumber(SerialNumber);
    }
    
    /**
     * Creating DataPoll here also starts its reply thread, before any connection exists.
     */
    private void initPPMData() {
        DataBuffer = new ConcurrentLinkedQueue <int[]>();
        BytesReceived = 0;
        ByteIndex = 0;
        V5_voltage = 0;
        V5_current = 0;
        V12_voltage = 0;
        V12_current = 0;
        Calibrated = false;
        dataPoll = new DataPoll();
    }
    
    public void addTorridonEventListener(TorridonUSBEventListener listener) {
        listenerList.add(TorridonUSBEventListener.class, listener);
    }

    public void removeMyEventListener(TorridonUSBEventListener listener){
        listenerList.remove(TorridonUSBEventListener.class, listener );
    }
    
    /**
     * EventListenerList stores class and listener pairs, so the loop steps by 2 and the listener
     * is at i+1.
     */
    void fireMyEvent(TorridonEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i=i+2) {
            if (listeners[i]==TorridonUSBEventListener.class) {
                ((TorridonUSBEventListener)listeners[i+1]).TorridonEventOccured(evt);
            }
        }
    }   

    
    /**
     * \brief Opens connection to PPM specified in corresponding constructor argument, must
     *  be called before any other methods are called.
     *  -# {@code true}  on success.
     *  -# {@code false} on failure.
     */
    public boolean connect() {
        if (ppmDataImage.isConnected()) return true;
        // myUSB is static and shared by every QuarchPPM; it is created by whichever call needs it
        // first.
        if (myUSB == null) {myUSB = new TorridonUSB();}
        torridonUSBEventListener = new TorridonUSBEventListenerClass();
        myUSB.addTorridonEventListener(torridonUSBEventListener);
        if(myUSB.OpenTorridonDevice(ppmDataImage.getSerialNumber()))
        {
            ppmDataImage.setConnected(true);
            // part number prefix of the serial number
            String part = ppmDataImage.getSerialNumber().substring(0,7);
            
            // determine if this PPM is HD or not
            if (Arrays.asList(QuarchPPM.CalPPMs).contains(part))
            {
                this.ppmType = PPMTypes.CalPPM;
                myUSB.setStreamUsesSync(false);
            }
            else if (Arrays.asList(QuarchPPM.HDPPMs).contains(part))
            {
                this.ppmType = PPMTypes.HDPPM;
                myUSB.setStreamUsesSync(true);
            }
            else
            {
                this.ppmType = PPMTypes.XLC;
                myUSB.setStreamUsesSync(false);
            } 
            // The channel table depends on ppmType, so getData() and stripSize() need a successful
            // connect() first.
            ThisChannelList = new ChannelList(ppmType);            // Use PPM type to find channel configuration
            dataPoll.setSuspended(false);
            return true;
        }
        else {
            // On failure the listener is removed so a failed attempt leaves no handler on the
            // shared TorridonUSB.
            myUSB.removeMyEventListener(torridonUSBEventListener);
            return false;
        }
    }
    
    public void disconnect() {
        dataPoll.setSuspended(true);
        myUSB.CloseTorridonDevice(ppmDataImage.getSerialNumber());
        myUSB.removeMyEventListener(torridonUSBEventListener);
        ppmDataImage.setConnected(false);
    }
    
    @Override
    public void finalize() throws Throwable {
        if(myUSB != null) {
            // the USB connection is shared: stop and close it only while this instance holds it
            if (ppmDataImage.isConnected()) myUSB.stopStream();
            dataPoll.setSuspended(true);
            dataPoll.terminate();
            if (ppmDataImage.isConnected()) disconnect();
        }
    }
    
    
    /**
     * \brief List connected PPM devices
     *
     *  -# {@code ArrayList<String>}: A list of strings carrying the serial
     *  numbers of the detected PPM devices
     */
    public static ArrayList<String> listPPMs() {
        if(myUSB == null) {myUSB = new TorridonUSB();}
        ArrayList<String> PPMList = myUSB.listDevices();
        
        // filter for valid PPMs
        for (int i = PPMList.size() - 1; i >= 0; i--) {
            if (Arrays.asList(ValidPPMs).contains(PPMList.get(i).substring(0,7)) == false) {
                PPMList.remove(i);
            }
        }
        return PPMList;
    }
    
    private ChannelList ThisChannelList;
    private Calibration ThisCalibration;
        
    private String idnFamily = "";
    private String idnName = "";
    private String idnPartNo = "";
    private String idnProcessor = "";
    private String idnBootLoader = "";
    private String idnFPGA = "";
    
    /**
     * \brief Read IDN command for basic identity and firmware version information
     *  and store each field for later retrieval
     */
    
    public void FetchIDNInfo() {
        ArrayList<String> IDNInfo = myUSB.ExecuteMLRCommand("*idn?");
        
        // Expects at least six reply lines; fewer throws. Each value is the text after the first
        // ':', trimmed, or "Unk" when there is no colon.
        for (int i = 0; i < 6; i++) {
            int pos = IDNInfo.get(i).indexOf(':');
            String val;
            if (pos >= 0) {
                val = IDNInfo.get(i).substring(pos+1).trim();
            } else {
                val = "Unk";
            }
            
            switch (i) {
                case 0:
                    idnFamily = val;
                    break;
                    
                case 1:
                    idnName = val;
                    break;
                    
                case 2:
                    idnPartNo = val;
                    break;
                    
                case 3:
                    idnProcessor = val;
                    break;
                    
                case 4:
                    idnBootLoader = val;
                    break;
                    
                case 5:
                    idnFPGA = val;
                    break;
            }
        }        
    }
    
    
    
    /**
     * \brief Return Stored IDN strings
     *  -# {@code ArrayList<String>} containing the IDN information . . . in order that
     *    they are returned by the MLR *idn? query
     *   @see FetchIDNInfo()
     */
    public ArrayList<String> GetIDNStrings()
    {
        ArrayList<String>  idnStrings = new ArrayList<String>();
        idnStrings.add(idnFamily);
        idnStrings.add(idnName);
        idnStrings.add(idnPartNo);
        idnStrings.add(idnProcessor);
        idnStrings.add(idnBootLoader);
        idnStrings.add(idnFPGA);
        return idnStrings;
    }
    
    /**
     * \brief Return Stored IDN strings, prefixed with a human readable description.
     *  -# {@code ArrayList<String>} containing titled IDN information
     *   @see FetchIDNInfo()
     */
    public ArrayList<String> getTitledIDNStrings()
    {
        ArrayList<String>  idnStrings = new ArrayList<String>();
        idnStrings.add("Family: " + idnFamily);
        idnStrings.add("Name: " + idnName);
        idnStrings.add("Part#: " + idnPartNo);
        idnStrings.add("Processor: " + idnProcessor);
        idnStrings.add("Bootloader: " +idnBootLoader);
        idnStrings.add("FPGA 1: " + idnFPGA);
        return idnStrings;
    }
    
    
    /**
     * \brief XL only processor for receiving bytes
     * Method for processing single byte of incoming stream
     * \param b byte to be processed
     */
    private void XLCProcessByte(byte b)
    {
        // Stream bytes 1 to 4 are header bytes; slices start with byte 5. Byte 2 is never stored.
        if (BytesReceived > 4)
        {
            switch (ByteIndex)
            {
                // insert byte into correct field of 'slice'
                case 0:
                    // XLC voltage is 14 bits, high byte first. For example 0x12 then 0x34 gives
                    // 0x1234 = 4660.
                    V5_voltage = (b & 0x3F) << 8;
                    ByteIndex++;
                    break;
                case 1:
                    V5_voltage += b & 0xFF;
                    ByteIndex++;
                    break;
                case 2:
                    // XLC current is 24 bits built from four bytes, high parts first. For example
                    // 0x0A 0xBC 0x0D 0xEF gives 0xABCDEF.
                    V5_current = (b & 0x0F) << 20;
                    ByteIndex++;
                    break;
                case 3:
                    V5_current += (b & 0xFF) << 12;
                    ByteIndex++;
                    break;
                case 4:
                    V5_current += (b & 0x0F) << 8;
                    ByteIndex++;
                    break;
                case 5:
                    V5_current += (b & 0xFF);
                    ByteIndex++;
                    break;
                case 6:
                    V12_voltage = (b & 0x3F) << 8;
                    ByteIndex++;
                    break;
                case 7:
                    V12_voltage += b & 0xFF;
                    ByteIndex++;
                    break;
                case 8:
                    V12_current = (b & 0x0F) << 20;
                    ByteIndex++;
                    break;
                case 9:
                    V12_current += (b & 0xFF) << 12;
                    ByteIndex++;
                    break;
                case 10:
                    V12_current += (b & 0x0F) << 8;
                    ByteIndex++;
                    break;
                case 11:
                    V12_current += (b & 0xFF);
                    // A slice is 12 bytes. Resetting ByteIndex here keeps the next byte aligned to
                    // the start of the next slice.
                    ByteIndex = 0;
                    // notify that packet is ready
                    DataBuffer.add(new int[] {V5_voltage,V5_current,V12_voltage,V12_current});
                    streamStatus = 1;
                    // Fire the torridon event listener
                    fireMyEvent(new TorridonEvent(this));                    
                    break;
                }
            }
            else
            {
                switch ((int) BytesReceived)
                {
                    case 1:
                        streamHeaderId = b;
                        break;
                    case 3:
                        streamMeasure = b;
                        break;
                    case 4:
                        streamAverage = b;
                        break;
                }
            }        
    }
    
    /**
     * \brief HD only processor for receiving bytes
     * Method for processing single byte of incoming stream
     * \param b byte to be processed
     */
    private void HDppmProcessByte(byte b)
    {
        if (BytesReceived > 4)
        {
            // Keeps the raw bytes of the current slice so the once-a-second debug dump can print
            // the exact bytes that produced the decoded values.
            debugBytes[ByteIndex] = b;
            switch (ByteIndex)
            {
                // insert byte into correct field of 'slice'
                case 0:
                    // HD words arrive low byte first, with the high byte masked to 6 bits. For
                    // example 0x34 then 0x12 gives 0x1234.
                    V5_voltage = (b & 0xFF);
                    ByteIndex++;
                    break;
                case 1:
                    V5_voltage += (b & 0x3F) << 8 ;
                    ByteIndex++;
                    if (ByteIndex > 100 && b != 0xCA)
                    {
                        DebugUtil.debugMsgln("Debug: Voltage error");
                    }
                    break;
                case 2:
                    // HD current is two words. The first word supplies the high part, the second
                    // the low part. With bytes 0xBC 0x0A 0xEF 0x0D the result is 0xABC000 + 0xDEF
                    // = 0xABCDEF.
                    V5_current = (b & 0xFF) << 12;
                    ByteIndex++;
                    break;
                case 3:
                    V5_current += (b & 0x3F) << 20;
                    ByteIndex++;
                    break;
                case 4:
                    V5_current += (b & 0xFF);
                    ByteIndex++;
                    break;
                case 5:
                    V5_current += (b & 0x3F) << 8;
                    ByteIndex++;
                    break;
                case 6:
                    V12_voltage = (b & 0xFF);
                    ByteIndex++;
                    break;
                case 7:
                    V12_voltage += (b & 0x3F) << 8;
                    ByteIndex++;
                    break;
                case 8:
                    V12_current = (b & 0xFF) << 12;
                    ByteIndex++;
                    break;
                case 9:
                    V12_current += (b & 0x3F) << 20;
                    ByteIndex++;
                    break;
                case 10:
                    V12_current += (b & 0xFF);
                    ByteIndex++;
                    break;
                case 11:
                    V12_current += (b & 0x3F) << 8;
                    ByteIndex = 0;
                    // notify that packet is ready
                    DataBuffer.add(new int[] {V5_voltage,V5_current,V12_voltage,V12_current});
                    streamStatus = 1;
                    // Fire the torridon event listener
                    fireMyEvent(new TorridonEvent(this));
                    // simple raw output, at most once per second
                        if ( (System.currentTimeMillis() - debugStartTime) > 1000)
                        {
                            DebugUtil.debugMsgln(V5_voltage + "," + V5_current + "," + V12_voltage + "," + V12_current);
                            DebugUtil.debugMsgln(String.format("%02X",debugBytes[0]) + " " + String.format("%02X",debugBytes[1]) + ","
                                    + String.format("%02X",debugBytes[2]) + " " + String.format("%02X",debugBytes[3])  + ","
                                    + String.format("%02X",debugBytes[4]) + " " + String.format("%02X",debugBytes[5])  + ","
                                    + String.format("%02X",debugBytes[6]) + " " + String.format("%02X",debugBytes[7])  + ","
                                    + String.format("%02X",debugBytes[8]) + " " + String.format("%02X",debugBytes[9])  + ","
                                    + String.format("%02X",debugBytes[10]) + " " + String.format("%02X",debugBytes[11])  + ",");
                            debugStartTime = System.currentTimeMillis();
                        }
                    break;
            }
        }
        else
        {
            switch ((int) BytesReceived)
            {
                case 1:
                    streamHeaderId = b;
                    break;
                case 3:
                    streamMeasure = b;
                    break;
                case 4:
                    streamAverage = b;
                    break;
            }
        }        
    }   
    
    /**
     * \brief Method for processing single byte of incoming stream
     * \param b byte to be processed
     */
    private void PPMProcessByte(byte b)
    {
        if (BytesReceived == 1)
        {
            // A CalPPM stream must start with a header whose low nibble is 3. Any other first byte
            // is rejected, and Enabled and the calibration are then left unset for this stream.
            if ((b & 0x0F) != 0x03) 
            { 
                System.err.println("incorrect header value received");
                return; 
            } // report an error if the header ID is incorrect
            
            streamHeaderId = b;
            ThisCalibration = new Calibration();                            // determine calibration type
            Enabled = new boolean[4];                                       // Clear enable flags
        }
        else
        {
            // Stream byte 2 is not used by this decoder.
            if (BytesReceived == 2) {}                                      // 2nd byte of a word, unused here
                else
                {
                    if (BytesReceived == 3)
                    {
                        streamMeasure = b;
                        // Bits 0 to 3 of the measure byte enable channels 0 to 3. For example 0x05
                        // enables V5Voltage and V12Voltage.
                        Enabled[0] = getBitAt(b,0);
                        Enabled[1] = getBitAt(b,1);
                        Enabled[2] = getBitAt(b,2);
                        Enabled[3] = getBitAt(b,3);
                    }
                    else
                    {
                        if (BytesReceived == 4)
                        {
                            streamAverage = b;
                            // The sample period is 4 µs doubled per step of the low nibble, so an
                            // average byte with low nibble 3 gives 4 * 8 = 32 µs; the high nibble
                            // is ignored.
                            SamplePeriodUs = 4 * (1 << (b & 0x0F));
                        }
                        else
                        {
                            // Stream bytes 5 to 64 are the 60-byte calibration block: six points
                            // of one short and two floats, 10 bytes each, which exactly fills
                            // CalBuffer. Slice data only starts at byte 65.
                            if (4L < BytesReceived && BytesReceived <= 64L)
                            {
                                if (BytesReceived == 5)                         //New calibration - create it
                                {
                                    ThisCalibration = new Calibration();
                                }
                                
                                // CalBuffer holds exactly 60 bytes, so it must be cleared between
                                // streams; stopStream does this. Without that, the next stream's
                                // first put would overflow the buffer.
                                CalBuffer.put(b);

                                if (BytesReceived == 64)
                                { 
                                    // Rewinding before reading is required because put() advanced
                                    // the position to 60. The first three points are for 12 V and
                                    // the last three for 5 V, so the read order must stay as it
                                    // is.
                                    CalBuffer.rewind();
                                    CalBuffer.order(ByteOrder.LITTLE_ENDIAN);            // Switch byte order to match input
                                    ThisCalibration.add12VCalPoint(CalBuffer.getShort(),CalBuffer.getFloat(),CalBuffer.getFloat());
                                    ThisCalibration.add12VCalPoint(CalBuffer.getShort(),CalBuffer.getFloat(),CalBuffer.getFloat());
                                    ThisCalibration.add12VCalPoint(CalBuffer.getShort(),CalBuffer.getFloat(),CalBuffer.getFloat());
                                    ThisCalibration.add5VCalPoint(CalBuffer.getShort(),CalBuffer.getFloat(),CalBuffer.getFloat());
                                    ThisCalibration.add5VCalPoint(CalBuffer.getShort(),CalBuffer.getFloat(),CalBuffer.getFloat());
                                    ThisCalibration.add5VCalPoint(CalBuffer.getShort(),CalBuffer.getFloat(),CalBuffer.getFloat());                      
                                }
                            }
                            else
                            {
                                // insert byte into correct field of 'slice'
                                switch (ByteIndex)
                                {
                                    // Voltage MSbyte
                                    case 0:
                                        V5_voltage = (b & 0x0F) << 8;
                                        ByteIndex++;
                                        break;
                                    // Voltage LSbyte
                                    case 1:
                                        V5_voltage += b & 0xFF;
                                        // Raw 12-bit voltage is scaled to the reported unit, for
                                        // example raw 1000 becomes (int) 3538.305666 = 3538. The
                                        // cast truncates.
                                        V5_voltage = (int) (V5_voltage * 3.538305666);
                                        ByteIndex++;
                                        break;
                                    // Current MSbyte    
                                    case 2:
                                        V5_current = (b & 0x0F) << 8;
                                        ByteIndex++;
                                        break;
                                    // Current LSbyte
                                    case 3:
                                        V5_current += b & 0xFF;
                                        // The raw 12-bit current is replaced by its calibrated
                                        // value here. The calibration points must already have
                                        // been loaded from bytes 5 to 64 of this stream.
                                        V5_current = ThisCalibration.get5VCurrentCaluAResult(V5_current);
                                        ByteIndex++;
                                        break;
                                    // Voltage MSbyte    
                                    case 4:
                                        V12_voltage = (b & 0x0F) << 8;
                                        ByteIndex++;
                                        break;
                                    // Voltage LSbyte
                                    case 5:
                                        V12_voltage += b & 0xFF;
                                        V12_voltage = (int) (V12_voltage * 3.538305666);
                                        ByteIndex++;
                                        break;
                                    // Current MSbyte     
                                    case 6:
                                        V12_current = (b & 0x0F) << 8;
                                        ByteIndex++;
                                        break;
                                    // Current LSbyte
                                    case 7:
                                        V12_current += b & 0xFF;
                                        V12_current = ThisCalibration.get12VCurrentCaluAResult(V12_current);
                                        // all datapoints received, process into buffer
                                        ByteIndex = 0;
                                        // notify that packet is ready
                                        DataBuffer.add(new int[] {V5_voltage,V5_current,V12_voltage,V12_current});
                                        streamStatus = 1;        
                                        // Fire the torridon event listener
                                        fireMyEvent(new TorridonEvent(this));
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    
    /**
     * \brief Method for consuming contents of {@code myUSB.DataBuffer}
     *  Reads from {@code DataBuffer} and processes into variables for each channel. This method is called to whenever new data is detected.
     *  A processed packet is then added to {@code DataBuffer}
     *  If there are no packets left in {@code myUSB.DataBuffer} a stream status of 2 is reported to listeners
     */
    private void processStream() {
        byte[] thesebytes;

        // An event that finds the USB queue already empty is taken as end of stream and reported
        // with status 2. Otherwise every queued buffer is drained in one call.
        if(myUSB.DataBuffer.isEmpty() != true) {
            while(myUSB.DataBuffer.isEmpty() != true) {
                thesebytes = myUSB.DataBuffer.poll();
                if(thesebytes != null) {
                    for (int i = 0; i < thesebytes.length; i++) {
                        // BytesReceived counts from 1 since startStream and drives header parsing.
                        // If it wraps to 0, the next byte is counted as byte 1 and parsed as a
                        // header again.
                        if(BytesReceived == Long.MAX_VALUE) {
                            BytesReceived = 0;
                            BytesOverflowCount += 1;
                            System.err.println("Error: Byte Count Overflow");
                        }
                        
                        BytesReceived++;
                        // Any type other than XLC or CalPPM goes to the HD decoder, including a
                        // null ppmType before connect().
                        if(ppmType == PPMTypes.XLC) {
                                XLCProcessByte(thesebytes[i]);
                        }
                        else
                        {
                            if ( ppmType == PPMTypes.CalPPM )
                            {
                                PPMProcessByte(thesebytes[i]);  
                            }
                            else
                            {
                                HDppmProcessByte(thesebytes[i]);  
                            }
                        }                        
                    }
                }
                else System.err.println("Error: NULL buffer in processStream");
            }
        }
        else {
            streamStatus = 2;
            // Alert listeners that stream has ended
            fireMyEvent(new TorridonEvent(this));
        }    
    }    
    
    /**
     * \brief Set trigger mode
     *
     * Specifies how the PPM will determine whether a trigger has occurred for the purpose of evaluating pre and post trigger samples.
     *  @see getData()
     *  -# {@code true}  on success.
     *  -# {@code false} on undefined or unsuccessful static state.
     */    
    public boolean setTrigger(EnumPPMTrigger thisTrigger) {
        switch (thisTrigger){
            case MANUAL:
                // Only a reply of OK counts as success; any enum value not listed returns false
                // without sending.
                if (!myUSB.ExecuteCommand("RECord:TRIGger:MODE MANUAL","OK")) { return false; } break;
            case POWER:
                if (!myUSB.ExecuteCommand("RECord:TRIGger:MODE POWER","OK")) { return false; } break;
            case PATTERN:
                if (!myUSB.ExecuteCommand("RECord:TRIGger:MODE PATTERN","OK")) { return false; } break;
            case EXTERNAL:
                if (!myUSB.ExecuteCommand("RECord:TRIGger:MODE EXTERNAL","OK")) { return false; } break;
            case THRESHOLD:
                if (!myUSB.ExecuteCommand("RECord:TRIGger:MODE THRESHOLD","OK")) { return false; } break;
            default:
                return false;
        }
        return true;
    }
    
    /**
     * \brief Set averaging mode
     *
     * Sets the device's sampling rate to the given argument.
     *  @see getData()
     *  -# {@code true}  Good reply and update of averaging state.
     *  -# {@code false} on undefined or unsuccessful static state..
     */       
    public boolean setAveraging(EnumPPMAverage thisAverage) {
        // The enum's toString() text is sent to the device as the averaging value.
        if (!myUSB.ExecuteCommand("RECord:AVEraging " + thisAverage.toString(),"OK")) { return false; } else { return true; } 
    }
        
    public boolean startStream() {
        // Steps run in order: power up, manual trigger, start streaming. The first command that
        // fails returns false, and the driver stream is then never started.
        myUSB.prepForStream();
        if(!setPowerState(true)) { return false; }
        if(!setTrigger(EnumPPMTrigger.MANUAL)) { return false; }
        if(!myUSB.ExecuteCommand("rec:stream","OK")) { return false; }
        // Clear buffered elements
        ByteIndex = 0;
        BytesReceived = 0;
        if(ppmType == PPMTypes.XLC || ppmType == PPMTypes.HDPPM) {
            // XLC and HD use stream mode 1, CalPPM mode 0.
            myUSB.startStream(1);
        }
        else
        {
            if ( ppmType == PPMTypes.CalPPM )                   // PPM SMU
            {
                myUSB.startStream(0);
            }
        } 
        return true;
    }
    
    
    
    /**
     * \brief Stop streaming.
     * Sends a command to the PPM to stop recording and then tells the driver to stop streaming.
     *
     *  -# {@code true}  always.
     */     
    public boolean stopStream() {
        stopRecord();
        myUSB.stopStream();
        // Resets CalBuffer so the next CalPPM stream can store its 60 calibration bytes again.
        CalBuffer.clear();
        return true;
    }
    
    /**
     * \brief Starts the acquisition of data, use getData to view the data that has been acquired
     *
     *  -# {@code true}  on good reply from PPM.
     *  -# {@code false} on bad reply from PPM.
     */
    public boolean startRecord() {
        return myUSB.ExecuteCommand("RECord RUN","OK");
    }    
    
    
    public boolean stopRecord() {
        boolean done = false;
        String s = "";
        int loopCount = 10;
        boolean goodReply = false;
        myUSB.queueCmd(internalCmdReplyQ, "", "RECord STOP");
        // Loop waiting for reply, or error
        do {
            if (done)
            {
                return goodReply;
            }
            if (internalCmdReplyQ != null) {
                try {
                    s = internalCmdReplyQ.poll(100, TimeUnit.MILLISECONDS);  // Wait for response
                } catch (InterruptedException e) {
                    // Interruption ends the wait on the next round, returning whatever reply
                    // status was seen so far.
                    done = true;    // ensure that we drop out
                }

                if (s != null)
                {
                    if ( s.startsWith("OK") ) {
                        goodReply = true;
                    }
                    if (s.charAt(1) == '}') {   // check for end of reply
                        done = true;
                    }
                }
            }
        } while( loopCount-- >= 0 );
        return false;
    }
            
    
    /**
     * \brief Method for executing an MLR command and returning the result as a string
     *  just concatenates the result of {@code QuarchPPM.myUSB.ExecuteMLRCommand(cmd)}
     *  -# { string of reply or empty string}
     */  
    public String ExecuteCommand(String cmd) {
        ArrayList<String> cmdLines = myUSB.ExecuteMLRCommand(cmd);
        String retVal = "";
        for (String line : cmdLines) {
            // Every line is preceded by a newline, so a non-empty result starts with '\n'. An
            // empty reply gives "".
            retVal = retVal + '\n' + line;
        }
        return retVal;
    }
    
    /**
     * \brief Returns a {@code DataSet} of captured data
     *
     *  -# {@code DataSet} Class which stores captured data.
     */  
    public DataSet getData() {
        Enabled = new boolean[4];
        ByteBuffer dump = myUSB.getBulkData("RECord:DUMP 0 2000000ms BIN");
        
        // A dump of 4 bytes or fewer leaves every channel disabled and keeps the previous
        // SamplePeriodUs.
        if(dump.limit() > 4) {
            Enabled[0] = getBitAt(dump.get(0),0);
            Enabled[1] = getBitAt(dump.get(0),1);
            Enabled[2] = getBitAt(dump.get(0),2);
            Enabled[3] = getBitAt(dump.get(0),3);
            // Dump bytes 1 to 4 are the sample period as a little-endian 32-bit value. For example
            // E8 03 00 00 gives 1000 µs. Byte 0 is the channel enable mask.
            SamplePeriodUs = dump.get(1) & 0xFF;
            SamplePeriodUs += ((dump.get(2) & 0xFF) << 8);
            SamplePeriodUs += ((dump.get(3) & 0xFF) << 16);
            SamplePeriodUs += ((dump.get(4) & 0xFF) << 24);
        }

        // A CalPPM dump carries its calibration in bytes 5 to 67: two 0xFF markers, a format byte,
        // then 60 bytes of points. Samples therefore start at 68, otherwise at 5. The position is
        // set whether or not the markers were found.
        if (ppmType == PPMTypes.CalPPM) {
            getCalibration(dump);
            dump.position(68);
        }
        else {
            dump.position(5);
        }
        
        // Output buffers are indexed by Channel.id, so the ids in ChannelList must run 0 to n-1.
        IntBuffer[] outputBuffer = new IntBuffer[ThisChannelList.getSize()];
        
        for (int i=0; i<outputBuffer.length; i++) {
            // Each buffer is sized to the number of whole strips left. When no channel is enabled,
            // stripSize() is 0, the buffers are empty, and the division is avoided.
            outputBuffer[i] = IntBuffer.allocate(stripSize() > 0 ? dump.remaining()/stripSize() : 0);
        }
        
        // Stops before a trailing partial strip, so a truncated dump never reads past its end.
        while(stripSize() > 0 && dump.remaining() >= stripSize()) {
            for (Channel c:ThisChannelList) {
                outputBuffer[c.id].put(getSample(c,dump).value);
            }
        }
        // Channel buffers are returned without flip(), so each limit equals its allocated size,
        // the number of strips.
        return new DataSet(outputBuffer, Enabled, ThisChannelList.getNames(), SamplePeriodUs);
    }
    
    private boolean getBitAt(byte ThisByte, int ThisPosition) {
        // Tests one bit, with 0 as the least significant. For example 0x05 at position 2 gives
        // true.
        if ((ThisByte >> ThisPosition & 1) == 1){
            return true;
        }
        else {
            return false;
        }
    }
    
    private boolean getBitAt(char ThisWord, int ThisPosition) {
        if ((ThisWord >> ThisPosition & 1) == 1){
            return true;
        }
        else {
            return false;
        }
    }
    
    private void getCalibration(ByteBuffer ThisBuffer) {
        ThisCalibration = new Calibration();
        // Bytes 5 and 6 both 0xFF mark a calibration block; byte 7 selects its format. Without the
        // markers the new Calibration keeps no points.
        if (((ThisBuffer.get(5) & 0xFF) == 255) && ((ThisBuffer.get(6) & 0xFF) == 255)) {
            if ((ThisBuffer.get(7) & 0xFF) == 0x01) {         // New format calibration data included
                // The byte order change stays on the dump buffer. Later sample reads use
                // single-byte get() calls and are unaffected.
                ThisBuffer.order(ByteOrder.LITTLE_ENDIAN);            // Switch byte order to match input
                ThisBuffer.position(8);
                ThisCalibration.add12VCalPoint(ThisBuffer.getShort(),ThisBuffer.getFloat(),ThisBuffer.getFloat());
                ThisCalibration.add12VCalPoint(ThisBuffer.getShort(),ThisBuffer.getFloat(),ThisBuffer.getFloat());
                ThisCalibration.add12VCalPoint(ThisBuffer.getShort(),ThisBuffer.getFloat(),ThisBuffer.getFloat());
                ThisCalibration.add5VCalPoint(ThisBuffer.getShort(),ThisBuffer.getFloat(),ThisBuffer.getFloat());
                ThisCalibration.add5VCalPoint(ThisBuffer.getShort(),ThisBuffer.getFloat(),ThisBuffer.getFloat());
                ThisCalibration.add5VCalPoint(ThisBuffer.getShort(),ThisBuffer.getFloat(),ThisBuffer.getFloat());                
            }
            else
            {         // Old resistor based calibration detected
                // The old format has no stored points, so one fixed point is used for each rail.
                ThisCalibration.add12VCalPoint(4096,(float)165.35829,(float)1.9170);
                ThisCalibration.add5VCalPoint(4096,(float)165.35829,(float)1.9170);
            }
        }
        else {
            System.err.println("error during calibration retrieval");
        }
    }
    
    private Sample getSample(Channel ThisChannel, ByteBuffer ThisBuffer) {
        
        char ThisWord;
        Sample ThisSample = new Sample();
        // A disabled channel takes no bytes from the buffer and yields value 0, invalid, not
        // triggered. This keeps the read position in step with stripSize().
        if (Enabled[ThisChannel.id]) {
            // Each word is little-endian. Bit 15 marks a valid sample, bit 14 the trigger input,
            // and the rest is data.
            ThisWord = (char) (ThisBuffer.get() & 0xFF);                                // Low byte
            ThisWord += (char) ((ThisBuffer.get() & 0xFF) << 8);      // High byte
            ThisSample.valid = getBitAt(ThisWord,15);
            ThisSample.trigger = getBitAt(ThisWord,14);
            switch (ThisChannel.name){
                case "V5Voltage":
                    // Voltage uses the low 14 bits of the word. CalPPM voltages are scaled as in
                    // the stream decoder.
                    ThisSample.value = ThisWord & 0x3FFF;
                    if(ppmType == PPMTypes.CalPPM) {
                        // correct scaling for PPMs
                        ThisSample.value = (int) (ThisSample.value * 3.538305666);
                    }
                    break;
                case "V12Voltage":
                    ThisSample.value = ThisWord & 0x3FFF;
                    if(ppmType == PPMTypes.CalPPM) {
                        // correct scaling for PPMs
                        ThisSample.value = (int) (ThisSample.value * 3.538305666);
                    }
                    break;
                case "V5Current":
                    if (ppmType == PPMTypes.XLC || ppmType == PPMTypes.HDPPM)
                    {
                        // XLC and HD currents take two words, 12 bits each, high word first. For
                        // example 0x0ABC and 0x0DEF give 0xABCDEF.
                        ThisSample.value = (ThisWord & 0x0FFF) << 12;
                        ThisWord = (char) (ThisBuffer.get() & 0xFF);                                // Low byte
                        ThisWord += (char) ((ThisBuffer.get() & 0xFF) << 8);      // High byte
                        ThisSample.value += (ThisWord & 0x0FFF);
                    }
                    else
                    {
                        // CalPPM current is one 12-bit word, passed through the loaded calibration
                        // and multiplied by 1000.
                        ThisSample.value = ThisWord & 0x0FFF;
                        ThisSample.value = ThisCalibration.get5VCurrentCalResult(ThisSample.value) * 1000;
                    }
                    break;
                case "V12Current":
                    if (ppmType == PPMTypes.XLC || ppmType == PPMTypes.HDPPM)
                    {
                        ThisSample.value = (ThisWord & 0x0FFF) << 12;
                        ThisWord = (char) (ThisBuffer.get() & 0xFF);                                // Low byte
                        ThisWord += (char) ((ThisBuffer.get() & 0xFF) << 8);      // High byte
                        ThisSample.value += (ThisWord & 0x0FFF);
                    }
                    else
                    {
                        ThisSample.value = ThisWord & 0x0FFF;
                        ThisSample.value = ThisCalibration.get12VCurrentCalResult(ThisSample.value) * 1000;
                    }
                    break;
            }
        }
        else {
            ThisSample.value = 0;
            ThisSample.valid = false;
            ThisSample.trigger = false;
        }
        return ThisSample;
    }
    
    /**
     * Bytes per strip for the enabled channels. For example all four XLC or HD channels give
     * 2+4+2+4 = 12, and CalPPM gives 8. Needs both Enabled and ThisChannelList to be set.
     */
    private int stripSize () {
        int stripSize = 0;
        for (Channel c:ThisChannelList) {
            if (Enabled[c.id])
                stripSize += c.bytes;
        }
        return stripSize;
    }
    
    
    
    public boolean setPowerState(boolean power) {
        if (power) {
            return myUSB.ExecuteCommand("RUN:POWER UP","OK");
        }
        else {
            return myUSB.ExecuteCommand("RUN:POWER DOWN","OK");
        }
    } 
    
    private BlockingQueue<String> internalCmdReplyQ = new LinkedBlockingDeque<String>();
    
    
    
    public int getV5VoltageSetting() {
        // All characters except digits and '.' are removed before parsing. A reply that still
        // holds a '.' or has no digits throws NumberFormatException.
        return Integer.parseInt(myUSB.ExecuteCommand("SIGnal:5V:VOLTage?").replaceAll("[^\\d.]", ""));     
    }
    
    public int getV12VoltageSetting() {
        return Integer.parseInt(myUSB.ExecuteCommand("SIGnal:12V:VOLTage?").replaceAll("[^\\d.]", ""));      
    }
    
    
    public boolean setV5VoltageSetting(int voltage) {
        return myUSB.ExecuteCommand("SIGnal:5V:VOLTage " + Integer.toString(voltage),"OK");  
    }
    
    public boolean setV12VoltageSetting(int voltage) {
        return myUSB.ExecuteCommand("SIGnal:12V:VOLTage " + Integer.toString(voltage),"OK");  
    }

    public boolean getPowerState() {
        // Only an exact "ON" reply counts as powered; any other text gives false.
        if (myUSB.ExecuteCommand("RUN:POWer?").equals("ON"))
            return true; 
        else
            return false;
    }
    
    public EnumPPMAverage getAveraging() {
        String averages = myUSB.ExecuteCommand("RECord:AVEraging?");
        // Drops everything from the first ':' along with any whitespace before it, then matches
        // enum names case-insensitively. Returns null when nothing matches.
        averages = averages.replaceAll("\\s*\\:.*","");     // read only to first ':'
        averages = averages.toUpperCase();
        for (EnumPPMAverage thisAverage : EnumPPMAverage.values()) {
            if (averages.equals(thisAverage.toString()))                
                return thisAverage;
            }
        return null;
    }
    
    public String getSerial() {
        return ppmDataImage.getSerialNumber();
    }
    
    public String getStreamHeaderIdStr() {
        // The header byte is signed, so 0x83 is shown as "-125".
        return Integer.toString(streamHeaderId);
    }

    public String getStreamMeasureStr() {
        return Integer.toString(streamMeasure);
    }

    public String getStreamAverageStr() {
        return Integer.toString(streamAverage);
    }

    class DataPoll extends Thread {
        
        // Private class to hold command details
        class PollCmd{
            int tag;
            String cmd;
            public PollCmd (int tag, String cmd){
                this.tag = tag;
                this.cmd = new String(cmd);
            }
        }
        
        private List<PollCmd> pollCommands;    //List of commands for polling
        protected volatile boolean suspended;
        protected volatile boolean terminate;
        private BlockingQueue<String> cmdReplyQ = new LinkedBlockingDeque <String>();
        private ReplyThread replyThread;
        public volatile boolean cmdInFlight;
        
        /**
         * Changing the suspend state also clears cmdInFlight, so a wait in progress ends at once.
         */
        public void setSuspended(boolean suspend) {
            if (suspended != suspend){
                suspended = suspend;
                cmdInFlight = false;
            }
        }
         
        public void terminate() {
            setSuspended(true);
            terminate = true;
        }
        
        //Explicit no-arg constructor
        public DataPoll() {
            pollCommands = new ArrayList<PollCmd>();
            suspended = true;
            terminate = false;
            // The reply thread starts here, but the polling loop itself only runs once start() is
            // called on this thread.
            cmdInFlight = false;     //Only allow one command at a time
            replyThread = new ReplyThread (cmdReplyQ);   //start a reply thread
            replyThread.start();     
            suspended = false;
        }
        
        // main run loop for polling data
        public void run() {
            try {
                sleep(2000);    // 2s delay to let initial stuff pass
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            
            while(terminate == false) {
                try {
                    if(suspended || ppmDataImage == null) { sleep(200); continue;}
                    if(ppmDataImage.isConnected() == false) {sleep(200);continue;}
                    // Waits up to 1 s before each polling pass, in 100 ms steps, and stops early
                    // once suspended.
                    for(int i=0;(i<10) && (suspended == false); i++) {      // wait up to 1s, stop early if suspended
                        sleep(100);
                    }
                    // Roll through our list of polling commands
                    // . . . at this point we're connected and not suspended
                    for (PollCmd pcmd: pollCommands){
                        if(suspended==false) {
                            // Only one command is in flight at a time. cmdInFlight is set after
                            // queuing and cleared by the reply thread on the end-of-reply marker.
                            myUSB.queueCmd(cmdReplyQ, Integer.toString(pcmd.tag), pcmd.cmd);
                            cmdInFlight = true;
                            sleep(300);           // delay for actual processing
                        }
                        // sit and wait until active command has been processed or timed out
                        int i = 0;
                        // Waits at most 50 × 300 ms = 15 s for the reply before the flag is forced
                        // clear, so a lost reply cannot block later commands.
                        while( (cmdInFlight) && (i++ < 50) && (suspended == false) ) { 
                            sleep(300);         //sleep for up to 15s or until transaction is complete
                        }
                        // reset time-out condition
                        if (cmdInFlight){
                            cmdInFlight = false;
                        }
                    }
                } 
                catch (Exception e) {e.printStackTrace();}
            }   // end of thread loop
            DebugUtil.debugMsgln("Reply Thread: Run Exit");
        }

        class ReplyThread extends Thread {
            private String s = "";
            private BlockingQueue<String> cmdReplyQ = null;
            public ReplyThread (BlockingQueue<String> Q){
                cmdReplyQ = Q;
            }
            
            @Override
            public void run() {
                List<String> replyData = new ArrayList<String>();
                int tag = -1;
                while (terminate == false){
                    try {
                        s = cmdReplyQ.poll(100, TimeUnit.MILLISECONDS);   // Wait up to 100ms for data on stack, then look at terminate again
                        if(s != null) {
                            // Lines starting with '\2' are control packets: '{' followed by a tag
                            // starts a reply, and '}' ends it. All other lines are reply data.
                            if (s.length() > 1 && s.charAt(0) == '\2'){
                                // control packet: '{' starts a reply, '}' ends it
                                if (s.charAt(1) == '{'){
                                    // A non-numeric tag throws NumberFormatException, which the
                                    // catch below reports while the loop keeps running.
                                    tag = Integer.parseInt(s.substring(2));
                                    replyData.clear();      // new packet -> clear stored data
                                }                          
                                if (s.charAt(1) == '}'){
                                    cmdInFlight = false;
                                }
                            }
                            else{   
                                replyData.add(s);
                            }
                        }
                    } 
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }   //end of loop
                DebugUtil.debugMsgln("Reply Thread: Thread Exit");
            }   //end of thread         
        }   //End of internal ReplyThread class
    }   //end of class

    class TorridonUSBEventListenerClass implements TorridonUSBEventListener {
        
        public void TorridonEventOccured(TorridonEvent evt) {
            Object source = evt.getSource();
            if (source instanceof TorridonUSB.StreamProcessor) {    // This is a stream event
                TorridonUSB.StreamProcessor streamProcessor = (TorridonUSB.StreamProcessor) source;
                // Status 1 means data is queued and is decoded on this event call. Positive codes
                // other than 1 are ignored.
                if(streamProcessor.statusCode == 1) {      // got data. . . process it 
                    processStream();
                }
                else if(streamProcessor.statusCode == -4){         // connection lost, propagate and immediately disconnect
                    streamStatus = streamProcessor.statusCode;
                    fireMyEvent(new TorridonEvent(streamProcessor));
                    disconnect();
                }
                else if(streamProcessor.statusCode <= 0) {      // returned stop, err, lost link.
                    streamStatus = streamProcessor.statusCode;
                    fireMyEvent(new TorridonEvent(streamProcessor));
                }
            }
       }
    }

}
