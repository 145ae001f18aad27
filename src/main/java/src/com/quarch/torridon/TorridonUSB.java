package src.com.quarch.torridon;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;
import org.usb4java.Transfer;
import org.usb4java.TransferCallback;

import src.com.quarch.utils.DebugUtil;

public class TorridonUSB implements Runnable{

	/**
	 * Fair and static, so every instance and thread shares one lock and waits in arrival order for
	 * USB command exchanges.
	 */
	static final Semaphore semaphoreUSB = new Semaphore(1, true);		// Use this to ensure mutually exclusive USB data transfers on the same Quarch device

	// Stream processor object handles the response from the device during a stream, and adds the data to a queue
	public class StreamProcessor extends Thread{
    	/**
    	 * 0 skips the first endpointSize bytes of the stream and then cycles 8-byte groups; 1
    	 * skips the first 4 bytes and then cycles 12-byte groups; other values only queue the raw
    	 * data.
    	 */
    	private int _streamMode;					// verbosity of the data reply from the device
    	public int statusCode;						// this reflects the status of the stream
    	
		public StreamProcessor(int streamMode) {
			_streamMode = streamMode;
			// -666 means no read has finished yet. Listeners see 1 while data flows, 0 to -5 when
			// the stream ends, and -3 when the device reports a FIFO wrap.
			statusCode = -666;
		}
		
		volatile boolean running = true;
		
		public void run() {
		
			byte[] response = new byte[endpointSize];
			int bytesRead, timeOut;
			
			// Attempt to read USB data from the Power Module
			int byteIndex = 0, byteID = 0;
			int[] thisBuffer = new int[12];
			
	        while(running) {
	        	do{
	        		timeOut = 500;
	        		bytesRead = -1;
						        		
	        		// Each read waits 1 ms, so the stream ends after about 500 consecutive empty
	        		// or failed reads.
	        		while((bytesRead == -1) && (timeOut-- > 0)){
	        			bytesRead = readUSB(STREAMING_ENDPOINT, response, 1);	        	
	        		}
				              		
	        		if(bytesRead == -1) {
	        			running = false;
	        			// forcedStop does not end the loop itself; it only selects -5 rather than
	        			// -4 once the reads run dry.
	        			if(forcedStop == true) {
	        				statusCode = -5;
	        			} else {
	        				statusCode = -4;
	        			}
	        			break;
	        		}
	        		
	        		// We _can_ end up here with an odd byte in the buffer - this is the module's status byte at the _end_ of the data buffer..
		            if((bytesRead & 1) != 0){
		            	DebugUtil.debugMsg("Odd Data Packet " + bytesRead + " " + response[bytesRead-1]);
		            	switch(response[bytesRead-1] & 0xFF){
			            	case 0: //Normal end of file
			            		running = false;
			            		statusCode = 0;
			            		break;
			            			
			            	case 1: //Stream stopped by user
			            		running = false;
			            		statusCode = -1;
			            		break;
			            			
			            	case 2: //Stream ended by software
			            		running = false;
			            		statusCode = -2;
			            		break;
			            	
			            	case 3: //FIFO wrapped
			            		statusCode = -3;
			            		break;
			            		
			            	case 7: // Update sync status
			            		// Runs at most one queued command on this stream thread while
			            		// streaming continues.
			            		sendSyncCommand();
			            		
			            		// A lone status byte carries no data, so it is reported as a wrap.
			            		if(bytesRead == 1){
			            			//sync-request command. Set status to say wrapped.
			            			statusCode = -3;
			            		}			            		
            		
			            		break;
			            	
			            	default:
			            		//Unknown
			            		break;			            		
		            	}
		            	
		            	bytesRead = bytesRead - 1;		// drop status byte
		            }
	        		
	        		// At this point any other buffer status bytes have been discarded
		            if(bytesRead > 0 && statusCode != -1) {
		            
		    		byte[] transferBuffer;
		            // A copy is queued because response is reused by the next read.
		            transferBuffer = new byte[bytesRead];
		            System.arraycopy(response, 0, transferBuffer, 0, bytesRead);
		           
		            // We've read some data. Add it and fire an event.
		    		DataBuffer.add(transferBuffer);	
		            statusCode = 1;
		    		
		    		if(_streamMode == 0){	    			
			            // Turn buffer into current value		    		
			            for(int i=0; i<bytesRead; i++){
			            	
			            	// Example: with endpointSize 64, the first 64 bytes of the stream are
			            	// skipped.
			            	if(byteIndex < endpointSize){
			            		byteIndex++;	            		
			            	} else {	            		
			            		thisBuffer[byteID] = response[i] & 255;
			            		if(byteID >= 7) {
			            			byteID = 0;
			            		} else {
			            			byteID++;
			            		}
			            	}
			            }
		    		}
		    		
		    		if(_streamMode == 1){ 
		    			for(int i=0; i<bytesRead; i++){		    				
		    				if(byteIndex < 4){
			            		byteIndex++;
			            	} else {	            		
			            		thisBuffer[byteID] = response[i] & 255;
			            		if(byteID >= 11) {
			            			byteID = 0;
			            		} else {
			            			byteID++;
			            		}
			            	}			            	
		    			}
		    		}
		    		
		            fireMyEvent(new TorridonEvent(this));		            
		            }
	        	}while(running == true);
	        	
	        	// Fires once more after the loop ends, so listeners see the final statusCode.
	        	// running is false by then, so the outer loop runs only once.
	        	fireMyEvent(new TorridonEvent(this));	
	        }
		}
		  
	}
	
	
    private StreamProcessor StreamProcessorThread = null;
	
    protected EventListenerList listenerList = new EventListenerList();
    private Context USBcontext;
    private DeviceHandle TorridonDeviceHandle;
    /**
     * Static, so every instance shares these endpoints, and OpenTorridonDevice overwrites them.
     */
    private static byte cmd_IN_ENDPOINT = (byte) 0x82;
    private static byte cmd_OUT_ENDPOINT = 0x02;
	private static byte STREAMING_ENDPOINT = (byte) 0x81;
	private static final int TIMEOUT = 5000;	
	private int endpointSize = 64;
	/**
	 * Exactly 64 bytes. writeUSB throws BufferOverflowException if a command is longer than
	 * endpointSize.
	 */
	static final byte[] LOCK_USBSTREAM_COMMAND = new byte[64];
	static final byte[] UNLOCK_USB_COMMAND = new byte[64];
	static {
		LOCK_USBSTREAM_COMMAND[0] = 0x02;
		LOCK_USBSTREAM_COMMAND[3] = 0x01;
		LOCK_USBSTREAM_COMMAND[4] = 0x04;
		LOCK_USBSTREAM_COMMAND[5] = 0x01;
		
		UNLOCK_USB_COMMAND[0] = 0x02;
		UNLOCK_USB_COMMAND[3] = 0x01;
		UNLOCK_USB_COMMAND[4] = 0x03;
	}
	private boolean streamUsesSync = false;							// When set, prepForStream() stops the command thread and stopStream() restarts it.
	public ConcurrentLinkedQueue<byte[]> DataBuffer;
	
	private Map<String, Device> CurrentDevices;
	
	
	public TorridonUSB(){
		this(false);
	}
	
	/**
	 * listDevices opens every new matching device here, before DataBuffer and cmdQueue exist and
	 * before the command thread starts.
	 */
	public TorridonUSB(boolean useSync){
		setStreamUsesSync(useSync);
		TorridonDeviceHandle = null;		
		initUSB();
		listDevices();
		DataBuffer = new ConcurrentLinkedQueue<byte[]>();	// Used to collect stream data
		cmdQueue = new LinkedBlockingDeque<cmdQueueEntry>();			// Commands waiting for the command thread
		new Thread(this).start();        		  
	}

	public void setStreamUsesSync(boolean useSync){
		streamUsesSync = useSync;
	}
	
	public void addTorridonEventListener(TorridonUSBEventListener torridonEventListener) {
	    listenerList.add(TorridonUSBEventListener.class, torridonEventListener);
	}
	
	public void removeMyEventListener(TorridonUSBEventListener listener) 
	{
		listenerList.remove(TorridonUSBEventListener.class, listener);
	}
	
	void fireMyEvent(TorridonEvent evt) 
	{
		Object[] listeners = listenerList.getListenerList();
	
		// loop through each listener and pass on the event if needed
		for (int i = 0; i < listeners.length; i+=2) 
		{
			if (listeners[i] == TorridonUSBEventListener.class) 
			{
				((TorridonUSBEventListener)listeners[i+1]).TorridonEventOccured(evt);
			 }         
		}
	}
	
    private void initUSB(){
    	int result;
    	
    	// Create a new context	
    	USBcontext = new Context();
		result = LibUsb.init(USBcontext);
		
        if (result != LibUsb.SUCCESS) throw new LibUsbException("Unable to initialize libusb.", result);
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        LibUsb.exit(USBcontext);
    }    
    
    private boolean isQuarchPPM(DeviceDescriptor thisDescriptor){    	    
    	// Accepts vendor 0x16D0 with product 0x0448 or 0x0449 only.
    	if(thisDescriptor.idVendor()==0x16D0 && (thisDescriptor.idProduct()==0x0449 || thisDescriptor.idProduct()==0x0448)){
    		return true;
    	}
		return false;    	
    }
    
    
    public ArrayList<String> listDevices(){    
    	    	      		    	
		int result;
		Map<String, Device> OldDevices;
		
		OldDevices = CurrentDevices;
		CurrentDevices = new HashMap<String, Device>();
		
    	DeviceList list = new DeviceList();
    	result = LibUsb.getDeviceList(USBcontext, list);
    	
        if (result < 0) throw new LibUsbException("Unable to get device list", result);
	    
        for (Device thisDevice : list)
        {
        	DeviceDescriptor thisDescriptor = new DeviceDescriptor();
        	result = LibUsb.getDeviceDescriptor(thisDevice, thisDescriptor);
        	if (result != LibUsb.SUCCESS) throw new LibUsbException("Unable to read device descriptor", result);
        	        	      	
        	if(isQuarchPPM(thisDescriptor)){        		      			
               	// Known devices are matched by Device and keep their old serial key, so they are
               	// not reopened on each scan.
               	if((OldDevices == null) || !OldDevices.containsValue(thisDevice)){
               		// Device is new! Open and get serial number
               		CurrentDevices.put(IdentifyTorridonDevice(thisDevice), LibUsb.refDevice(thisDevice));
               	} else {
               		// This device has already been checked - copy serial number across.
               		for(String thisKey: OldDevices.keySet()){
               			if(OldDevices.get(thisKey).equals(thisDevice)){
               				CurrentDevices.put(thisKey, thisDevice);
               			}
               		}
               	}
        	}
        }
        LibUsb.freeDeviceList(list, true);
       	
        return new ArrayList<String>(CurrentDevices.keySet());  	            	            	
    }
    
    public boolean OpenTorridonDevice(String SerialNumber){
    	return OpenTorridonDevice(CurrentDevices.get(SerialNumber));
    }
        
    public boolean CloseTorridonDevice(String SerialNumber){
    	return CloseTorridonDevice(CurrentDevices.get(SerialNumber));
    }
    
    private boolean OpenTorridonDevice(Device thisDevice){
    	boolean connectOk = false;
    	
		if(thisDevice == null) {
			System.err.println("USB Device is null");
			return false;
		}
		
		// This field is overwritten even when another device is open; IdentifyTorridonDevice
		// restores it.
		TorridonDeviceHandle = new DeviceHandle();
		
		if(LibUsb.open(thisDevice, TorridonDeviceHandle) != LibUsb.SUCCESS) {
			System.err.println("Cannot open device");
			TorridonDeviceHandle = null;
			return false;
		}
		
		try {
			semaphoreUSB.acquireUninterruptibly();

			// Add small delay before accessing the USB device
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int r;
			ConfigDescriptor config;
			EndpointDescriptor epdesc;
	
			// The kernel driver must be detached from interface 0, or claimInterface fails.
			if (LibUsb.kernelDriverActive(TorridonDeviceHandle, 0) == 1) {
				DebugUtil.debugMsgln("Kernel Driver Active");
				if (LibUsb.detachKernelDriver(TorridonDeviceHandle, 0) == 0) {
					DebugUtil.debugMsgln("Kernel Driver Detached!");
				}
			}
	
			int claimResult = LibUsb.claimInterface(TorridonDeviceHandle, 0);
			
			if (claimResult < 0) {
				DebugUtil.debugMsgln("Cannot Claim Interface");
				return false;
			}
			
			DeviceDescriptor desc = new DeviceDescriptor();
	
			//Gets vendor and product IDs, device class etc.
			r = LibUsb.getDeviceDescriptor(thisDevice, desc);
			if (r < 0) {
				System.err.println("failed to get device descriptor");
			}
	
			//Gets configuration description of configuration 0 (the first configuration).
			config = new ConfigDescriptor();
			LibUsb.getConfigDescriptor(thisDevice, (byte) 0, config);
			Interface inter = config.iface()[0];
			InterfaceDescriptor interdesc = inter.altsetting()[0];
			
			// Picks the highest-numbered OUT endpoint above 1 and pairs it with the IN endpoint of
			// the same number. If none exists, 0x01/0x81 remain and endpointSize is unchanged.
			cmd_OUT_ENDPOINT = 1;
			cmd_IN_ENDPOINT = (byte)0x81;			
			for (int k = 0; k < interdesc.bNumEndpoints(); k++) {
				epdesc = interdesc.endpoint()[k];
				if(epdesc.bEndpointAddress() < 128 ){
					if(epdesc.bEndpointAddress() > cmd_OUT_ENDPOINT ){
						endpointSize = epdesc.wMaxPacketSize();
						cmd_OUT_ENDPOINT = epdesc.bEndpointAddress();
						cmd_IN_ENDPOINT = (byte) (0x80 | epdesc.bEndpointAddress());				
					}
				}
			}
			
			LibUsb.freeConfigDescriptor(config);
			
			if(writeUSB(UNLOCK_USB_COMMAND)) {
				byte[] dummyResponse = new byte[endpointSize];
				// The reply must be drained, or it would be read as the reply to the lock command.
				readUSB(cmd_IN_ENDPOINT, dummyResponse); // Removes the echo from unlock
	
			    if(writeUSB(LOCK_USBSTREAM_COMMAND)){
			    	byte[] response = new byte[endpointSize];
			    	
			    	readUSB(cmd_IN_ENDPOINT, response); // Removes the echo from lock usb stream 

			        if(response.length >= 4){
			        	// A 1 in byte 2 of the lock reply means the device accepted USB mode.
			        	if((response[2] == 1)){
			        		// device is locked
			        		connectOk = true;
			        	}
			        }
			    }
			}
		    
		    if(connectOk){    	
		    	return true;
		    } else {
				DebugUtil.debugMsgln("can't lock device into USB mode");
		    	return false;
		    }
		} catch (Exception e) {
			DebugUtil.debugMsgln("Cannot Claim Interface");
			return false;
		} finally {
			// Any failure, including a failed claim, releases and closes the handle so it is not
			// left half-open.
			if (!connectOk) {
				LibUsb.releaseInterface(TorridonDeviceHandle, 0);
				LibUsb.close(TorridonDeviceHandle);
				TorridonDeviceHandle = null;
			}
			semaphoreUSB.release();
		}	

    }
  
    public boolean CloseTorridonDevice(Device thisDevice){
    	
		byte[] response = new byte[endpointSize];
			
		try {
			semaphoreUSB.acquireUninterruptibly();
			
			// Add small delay before accessing the USB device
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
												
			// If the write fails, response stays zeroed and the unlock warning is logged. The
			// method still returns true.
			if(writeUSB(UNLOCK_USB_COMMAND)) {
				readUSB(cmd_IN_ENDPOINT, response); // Cleans out response to unlock command
			}
			
		    if((response.length < 4) || (response[2] != 1)){
				DebugUtil.debugMsgln("can't unlock device from USB mode");
		    }
			
			if(TorridonDeviceHandle != null) {
				int releaseResult = LibUsb.releaseInterface(TorridonDeviceHandle, 0);
				if (releaseResult != 0) {
					DebugUtil.debugMsgln("Cannot Release Interface");
				}
			}
			
			if(TorridonDeviceHandle != null) {
				LibUsb.close(TorridonDeviceHandle);
			}
			
		} finally {
			semaphoreUSB.release();
		}
		
		TorridonDeviceHandle = null;
		
		return true;
	}
	
    /*********************************
     * Torridon USB commands
     */
    
    private boolean fromSyncRequest = false;
    class cmdQueueEntry {
    	String tag;
    	String cmd;
    	BlockingQueue<String> replyQ;
    }
    public BlockingQueue<cmdQueueEntry> cmdQueue;
			
	public ArrayList<String> ExecuteMLRCommand(String Command){
		ArrayList<String> returnStrings = new ArrayList<String>();
		byte[] response = new byte[endpointSize];
		int success = -1;
		// the semaphore is not taken for commands sent on a sync request from the stream
		boolean takesSemaphore = !(fromSyncRequest && Thread.currentThread() == StreamProcessorThread);
		
		try {
			
			if (takesSemaphore){
				semaphoreUSB.acquireUninterruptibly();
				// Add small delay before accessing the USB device
				try{
					Thread.sleep(100);			
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(writeUSB(Command.getBytes())){	
				//No error on call down, expecting reply from module
				do{
					// Reads until a packet starts with the '>' prompt or a read fails (5 s
					// timeout). Only packets starting with a letter or digit are kept as lines.
					success = readUSB(cmd_IN_ENDPOINT, response);
					// Exclude acknowledge
					if(response[0] !=  '>'){
						if(Character.isLetterOrDigit(response[0])){
							returnStrings.add(new String(response, "UTF-8").trim());
						}
					}
				}
				while((success >= 0) && (response[0] != '>'));
			}
		} catch (Exception e){		
			DebugUtil.debugMsgln("ExecuteMLRCommand Error: " + e);
		} finally {
			if (takesSemaphore){
				semaphoreUSB.release();
			}
		}
		
		return returnStrings;
	}    
    
	private volatile boolean SendCmdThreadDone = false;
	
	public void stopSendCmdThread() {
		this.SendCmdThreadDone = true;
	}
	/**
	 * Command thread. The 100 ms poll lets it notice stopSendCmdThread within about 100 ms.
	 * Entries that cannot run are removed without any reply.
	 */
	public void run() {
	// Main loop of the CmdSender thread.
	// Look for entries on cmdQueue and execute them, returning the results.
	// each queueCmdBlock entry has the return queue allocated.
		BlockingQueue<String> cmdReplyQ = null;
		this.SendCmdThreadDone = false;
		try { 
			while (this.SendCmdThreadDone == false){
								
				cmdQueueEntry cmdQE = cmdQueue.poll(100, TimeUnit.MILLISECONDS);
				if (cmdQE != null){
					cmdReplyQ = cmdQE.replyQ;
					if (cmdQE.cmd != null && cmdReplyQ != null && TorridonDeviceHandle != null){
						// send cmd
						ArrayList<String> returnStrings = ExecuteMLRCommand(cmdQE.cmd);
						// tack cmd and results onto replyQ
						cmdReplyQ.put("\002{"+cmdQE.tag); // 0x2 is the stx char
						cmdReplyQ.put(cmdQE.cmd);
						for (String s : returnStrings){
							cmdReplyQ.put(s);
						}
						cmdReplyQ.put("\002}");
					}				
				}
			}	
		}catch (Exception e){
		} finally {
			// Clearing the flag on exit is the signal prepForStream waits for.
			this.SendCmdThreadDone = false;
		}
		
	}
		
    public void sendSyncCommand(){
    	// runs one queued cmd and returns its results on the entry's replyQ, surrounded by STX '{' and STX '}' markers
    	BlockingQueue<String> cmdReplyQ = null;
		try {
			// Does not block: an empty queue runs nothing, but the zero-length end-of-sync
			// transfer is still sent.
			cmdQueueEntry cmdQE = cmdQueue.poll();			
			if (cmdQE != null) {
				cmdReplyQ = cmdQE.replyQ;
				if (cmdQE.cmd != null && cmdReplyQ != null && TorridonDeviceHandle != null) {
					fromSyncRequest = true;	
					ArrayList<String> returnStrings = ExecuteMLRCommand(cmdQE.cmd);
					// tack cmd and results onto replyQ
					cmdReplyQ.put("\002{"+cmdQE.tag); // '{' start of cmd response
					cmdReplyQ.put(cmdQE.cmd);
					for (String s : returnStrings){
						cmdReplyQ.put(s);
					}
					cmdReplyQ.put("\002}");// '}' end of cmd response
				}				
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			fromSyncRequest = false;
			if (TorridonDeviceHandle != null){
				// Issue a zero length bulk transfer on the out endpoint to end the sync
				ByteBuffer buffer = BufferUtils.allocateByteBuffer(0);
				IntBuffer transferred = BufferUtils.allocateIntBuffer();
				
				LibUsb.bulkTransfer(TorridonDeviceHandle, cmd_OUT_ENDPOINT, buffer, transferred, TorridonUSB.TIMEOUT);
				DebugUtil.debugMsg(" SyncEnd\r");     	    	 
			}
		}
    }

	
	public void queueCmd(BlockingQueue<String> replyQ, String tag, String cmd){
		// queue cmd for the command thread; results are returned on replyQ
		cmdQueueEntry cmdQE;
		try {
			// Without an open handle or a reply queue, the command is dropped silently.
			if ( replyQ != null && TorridonDeviceHandle != null && this.cmdQueue!= null){
				cmdQE = new cmdQueueEntry();
				cmdQE.replyQ = replyQ;
				cmdQE.tag = new String(tag);
				cmdQE.cmd = new String(cmd);
				cmdQueue.put(cmdQE);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    // Send command and expect reply - this version just concatenates all reply strings into a single string
	public String ExecuteCommand(String Command){
		
	  String returnString = "";
	  byte[] response = new byte[endpointSize];
	  int success = -1; 
	  
	  try{
		  semaphoreUSB.acquireUninterruptibly();
		  
		  // Add small delay before accessing the USB device
		  try{
			  Thread.sleep(100);			
		  } catch (InterruptedException e) {
			  e.printStackTrace();
		  }
		
		  if(writeUSB(Command.getBytes())){
				//No error on call down, expecting reply from module
			  	
				do{
					success = readUSB(cmd_IN_ENDPOINT, response);					
					try {
						if(response[0] != '>'){
							// Packets are trimmed and joined with no separator.
							returnString = returnString + new String(response, "UTF-8").trim();
						}
					} catch(UnsupportedEncodingException e) {
						DebugUtil.debugMsgln("error reading response: " + e);
					}
				}
				while((success >= 0) && (response[0] != '>'));
		  }	  
	  }
	  finally {
		semaphoreUSB.release();
	  }
	  
	  return returnString;
	}
	
	// Send command and expect specific reply - returns true/false
	public boolean ExecuteCommand(String Command, String Response) {

		String returnString = ExecuteCommand(Command);
		
		// Exact match against the concatenated, trimmed reply.
		if(returnString.equals(Response)){
			return true;			
		}
		else{
			System.err.println("{ExecuteCommand} Unexpected Response Received: [" + Command + "][" + returnString + "]");
			return false;
		}

	}
	
	// Send command and expect binary reply
		public ByteBuffer getBulkData(String Command){
			byte[] response = new byte[endpointSize];
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int success = -1;
						
			try {
				semaphoreUSB.acquireUninterruptibly();
			
				// Add small delay before accessing the USB device
				try{
					Thread.sleep(100);			
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(writeUSB(Command.getBytes())){							
					do{
						success = readUSB(cmd_IN_ENDPOINT, response);
						// Byte 0 is a length that includes itself. Example: 64 gives 63 payload
						// bytes and another read; 20 gives 19 bytes and ends the loop.
						if(response[0] != 0){
							data.write(response, 1, response[0]-1);
						}
					}
					while((success >= 0) && (response[0] == (byte) endpointSize));
					
					// Drains the remaining packets up to the '>' prompt so they do not leak into
					// the next command's reply.
					do{
						success = readUSB(cmd_IN_ENDPOINT, response);
					}
					while((success >= 0) && (response[0] != '>'));
				}
			}
			finally {
				semaphoreUSB.release();
			}			

			return ByteBuffer.wrap(data.toByteArray());
		}
		
	// Enter stream mode
	public void prepForStream(){
		if (streamUsesSync){
			this.stopSendCmdThread();
			// NB. We must not proceed - until we know the SendCmdThread has stopped.
			while (this.SendCmdThreadDone == true){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
		
	
	// Start the stream
	public void startStream(int streamMode){
		forcedStop = false;
		// A new thread on each start. forcedStop is cleared first so a previous stop does not mark
		// this stream.
		StreamProcessorThread = new StreamProcessor(streamMode);    	    	 
    	StreamProcessorThread.start();
	}
	
	
	// Stop the stream
	protected boolean forcedStop;
	public void stopStream(){
		if (StreamProcessorThread != null){
			if (streamUsesSync){
				// we must re-start the sendCmd thread
				new Thread(this).start();        		  
			}
			if (StreamProcessorThread.running == true){
				forcedStop = true; 
			}
		}
		
		return;        		  
	}

	private String IdentifyTorridonDevice(Device thisDevice){
		
		String returnString = "";
		// OpenTorridonDevice and CloseTorridonDevice overwrite and null the shared handle, so it
		// is saved and restored.
		DeviceHandle openHandle = TorridonDeviceHandle;		// the device already open stays open
		
		if(OpenTorridonDevice(thisDevice) == true){
			returnString = getSerialNumber();
	        CloseTorridonDevice(thisDevice);			
		}
		else{
			returnString = "device in use";
		}
		TorridonDeviceHandle = openHandle;
		
		return returnString;
	}
    
	private String getSerialNumber(){
		return "QTL" + ExecuteCommand("*serial?");
	}
	
    private boolean writeUSB(byte[] thisData){

    	// Create a blocking transfer
		final ByteBuffer buffer = BufferUtils.allocateByteBuffer(endpointSize).put(thisData);
		final IntBuffer transferred = BufferUtils.allocateIntBuffer();
		int result;
		if (this.TorridonDeviceHandle != null){
			result = LibUsb.bulkTransfer(this.TorridonDeviceHandle, cmd_OUT_ENDPOINT, buffer, transferred, TorridonUSB.TIMEOUT);
		}else {
			result = LibUsb.ERROR_NO_DEVICE;
		}
		if (result != LibUsb.SUCCESS){
			return false;
		} else {
			return true;						
		}
    }    
    
    /**
     * Returns the byte count, or -1 on any failure including timeout. The whole endpoint buffer is
     * copied, so thisData must be no longer than endpointSize.
     */
    private int readUSB(byte thisEndpoint, byte[] thisData, final int timeout){
    	 
    	final ByteBuffer buffer = BufferUtils.allocateByteBuffer(endpointSize);
		final IntBuffer transferred = BufferUtils.allocateIntBuffer();
		int result=-1;
		if (this.TorridonDeviceHandle != null){
			result = LibUsb.bulkTransfer(this.TorridonDeviceHandle, thisEndpoint, buffer, transferred, timeout);    		
		}else {
			result = LibUsb.ERROR_NO_DEVICE;
		}
    		
    	if (result != LibUsb.SUCCESS) {
    		return -1;
    	} else {
    		buffer.get(thisData);
    		return transferred.get();
    	}
    }
    
    
    private int readUSB(byte thisEndpoint, byte[] thisData){
    	return readUSB(thisEndpoint, thisData, TIMEOUT);
    }

    /**
     * Asynchronous and static. It uses the shared cmd_OUT_ENDPOINT, and the callback runs only
     * when libusb events are handled. It throws if submission fails.
     */
    public static void writeUSBWithCallback
    (
        final DeviceHandle handle
    ,   final byte[] data
    ,   final TransferCallback callback
    )
    {

        // Create a transfer for this single write

        final ByteBuffer buffer = BufferUtils.allocateByteBuffer(data.length);
        buffer.put(data);
        final Transfer transfer = LibUsb.allocTransfer();

        // Fill bulk control structure

        LibUsb.fillBulkTransfer(transfer, handle, cmd_OUT_ENDPOINT, buffer,
            callback, null, TorridonUSB.TIMEOUT);    

        // Start the transfer
        final int result = LibUsb.submitTransfer(transfer);
        if (result != LibUsb.SUCCESS) {
            throw new LibUsbException("Unable to submit transfer", result);
        }
        
    }
	
	/**
	 * Zero-pads each value to two hex digits. Example: 0x3 and 0xA give "030a"; values above 0xFF
	 * give more digits.
	 */
	private String rawData(int msb, int lsb){
		
		StringBuilder rawData = new StringBuilder();
		rawData.append(Integer.toHexString(msb));
		
		if(rawData.length() < 2) { 
			rawData.insert(0, '0');
		}
		
    	StringBuilder temphex = new StringBuilder();
    	temphex.append(Integer.toHexString(lsb));
    	if(temphex.length() < 2) {
    		temphex.insert(0, '0'); 
    	}
    	rawData.append(temphex.toString());
    	
    	return rawData.toString();
	}
	
}
