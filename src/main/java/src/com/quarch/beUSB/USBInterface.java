/*
 * Finds USB devices with vendor ID 0x16d0 by polling libusb from a background thread, and exposes
 * each one as a USBInfoBlock that carries commands and stream reads. The constructor starts one
 * static thread that calls _scan every 200 ms. _scan compares the bus with the previous poll by
 * address and port path, probes new devices in setInfoBlock, keys them by serial number in
 * currentDevices and reports the result through updateListeners. Each info block opens its device
 * when needed, claims interface 0 and sends a lock message. It then exchanges text or bulk data on
 * its command endpoint, and unlocks and closes again unless it is held open.
 */
package src.com.quarch.beUSB;

import appBase.AppLogging;

import commandProcessor.CmdProcessorSingleton;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.deviceInterface.QuarchDeviceInfo;
import src.com.quarch.deviceInterface.QuarchDeviceInterface;
import src.com.quarch.devices.DeviceDataBuffer;
import src.com.quarch.utils.DebugUtil;

public class USBInterface extends QuarchDeviceInterface {

	
	/**
	 * Only devices whose descriptor idVendor equals this value are picked up by _scan.
	 */
	static final int QuarchVendorID = 0x16d0;
	
	/**
	 * Chooses which message lockUSBDevice sends; setDeviceLockMode sets it from the serial number
	 * prefix.
	 */
	private enum LockString {
		NoLock,
		OldLock,
		StreamLock,
		Unknown
	};
	
	static Logger logger = AppLogging.getClassLogger(CmdProcessorSingleton.class.getName());

	public static final String interfaceNameStr = "usb";
	
	private Context USBcontext;
	
	/**
	 * Per-device connection state and I/O; one instance is made for each newly seen device in
	 * _scan and stored in currentDevices under its serial number.
	 */
	private class USBInfoBlock extends QuarchDeviceInfo {
		public USBInfoBlock(){
			
			//set the commands for streaming lock
			LOCK_USBSTREAM_COMMAND[0] = 2;
			LOCK_USBSTREAM_COMMAND[3] = 1;
			LOCK_USBSTREAM_COMMAND[4] = 4;
			LOCK_USBSTREAM_COMMAND[5] = 1;   //streaming mode lock

			
			//set the commands for the standard lock and unlock
			LOCK_USB_COMMAND[0]=2;
			LOCK_USB_COMMAND[3]=1;
			LOCK_USB_COMMAND[4]=4;
			
			UNLOCK_USB_COMMAND[0]=2;
			UNLOCK_USB_COMMAND[3]=1;
			UNLOCK_USB_COMMAND[4]=3;
			
			dummy = BufferUtils.allocateByteBuffer(endpointSize);
			dummyTransferred = BufferUtils.allocateIntBuffer();
			
			usbMessageDelay = 0;

			usbDevice = null;
			interfaceName = interfaceNameStr;
			cmdEP = 0x01;
			streamEP = 0x01;
			// Default packet size; setInfoBlock replaces it with the wMaxPacketSize of the chosen
			// OUT endpoint when one is found.
			endpointSize = 512;
			usbDeviceHandle = null;
			
			
		}
		
		public Device usbDevice;
		
		public boolean isInUse = false;
		
		public ScannedUSBDevice scannedUsbDevice;
		
		/**
		 * Null means closed; every I/O path checks it and opens on demand, and it is written from
		 * both the scan thread and command threads.
		 */
		public volatile DeviceHandle usbDeviceHandle; 
	
		/**
		 * Milliseconds allowed for each command write and reply read.
		 */
		private int timeout = 300;
		
		public LockString useLockString = LockString.Unknown;
		
		private final byte[] LOCK_USB_COMMAND=new byte[64];
		private final byte[] LOCK_USBSTREAM_COMMAND=new byte[64];
		private final byte[] UNLOCK_USB_COMMAND=new byte[64];
	
		public byte streamEP;
		public byte cmdEP;
		public int endpointSize;
		
		
		ByteBuffer dummy;
		IntBuffer dummyTransferred;
		private boolean isStreaming;		
		
		private final long usbMessageDelay;
	
		
		@Override
		public void executeCommand(CmdStruct cmd) {
			
			boolean wasClosed = false;
			
			// Commands on one device are serialised, so open, write, read until the prompt, and
			// close run as one unit.
			cmdLock.acquireUninterruptibly();
			
			try {
				cmd.response.clear();				
				cmd.backEndDeviceHandler = interfaceNameStr;

				
				try {
					if (usbDeviceHandle == null) {
						wasClosed = true;
						// A handle opened here is closed again after the command, which also sends
						// the unlock message; a device already open (held or streaming) is left
						// open.
						openUSB(); 
					}
					
					if(usbDeviceHandle != null) { //open usb worked
						doTextIO(cmd);
						
						if(wasClosed) closeUSB();					
					}

				}
				catch(IllegalArgumentException e){
					//silent
					//usually this means the device was physically pulled out during an operation
					//so device handle will be invalid and can cause JVM crash
					//just treat as closed and don't close usb as that will crash
					usbDeviceHandle = null;
				}				
			}
			
			finally {
				cmdLock.release();
			}
			
		}
		
		@Override
		public void executeBulkDataCommand(CmdStruct cmd) {
			boolean wasClosed = false;
			
			cmdLock.acquireUninterruptibly();
			try {
				cmd.backEndDeviceHandler = interfaceNameStr;

				if (usbDeviceHandle == null) {
					wasClosed = true;
					openUSB(); 
				}
				
				if(usbDeviceHandle != null) { //open usb worked
				
					doBBufferIO(cmd);
					
					if(wasClosed) closeUSB();
				}
			}
			finally{
				cmdLock.release();
			}
		}
		
		
		private void doBBufferIO(CmdStruct cmd) {
			//read 512 byte blocks until byte block is incomplete
			//then read until receive prompt end of byteblock
			DeviceDataBuffer replyBuff=null;
			
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			
			int packetLen = 0;
			int packetOffset=0;
			
			
			// Line endings are stripped because the device treats the packet itself as the
			// command.
			if(writeUSB(cmd.command.replaceAll("(\\r|\\n)", "").getBytes(),timeout)) {
					
					do{ //fetch the main data block
						
						replyBuff = readUSBReply(timeout);
						if((replyBuff!=null) && (replyBuff.buffer!=null) && (replyBuff.len>0)){
							// With 512-byte packets the length is a two-byte little-endian header,
							// for example bytes 0x00 0x02 give 512. With smaller packets it is a
							// single byte. The length includes the header, so a 512-byte packet
							// adds 510 data bytes.
							if(endpointSize==512){

								packetLen = replyBuff.buffer[1] & 0xFF;
								packetLen = packetLen << 8;
								packetLen += (replyBuff.buffer[0] & 0xFF);
								packetOffset=2;
								
							} else{
								packetLen = replyBuff.buffer[0];
								packetOffset=1;							
							}
							
							try{
								// A length shorter than its header makes the count negative; the
								// resulting exception zeroes packetLen, which ends the loop.
								data.write(replyBuff.buffer, packetOffset, packetLen - packetOffset);
							}catch(IndexOutOfBoundsException e){								
								packetLen=0;
							}
						}
					}
					while((replyBuff!=null) && (packetLen==endpointSize));
					
			}			
			// Reads are drained until a packet starting with '>' arrives or reads fail, so the
			// prompt does not linger into the next command.
			do{ //fetch the end line

					replyBuff = readUSBReply(timeout);

			}while((replyBuff!=null) && ((replyBuff.len == 0) || (replyBuff.buffer[0] != (byte)'>')));
						
			
			cmd.bBuffer = ByteBuffer.wrap(data.toByteArray());
		
		}		
		
		private void doTextIO(CmdStruct cmd) {
		
			DeviceDataBuffer replyBuff; 
			
			boolean exitLoop = false;
			
			if(writeUSB(cmd.command.replaceAll("(\\r|\\n)", "").getBytes(),timeout)) {
					
					//read the data until the prompt character is recieved
					do{
						replyBuff = readUSBReply(timeout);
						try {
							if((replyBuff!=null) && (replyBuff.buffer!=null) && (replyBuff.len>0))
							cmd.addReplyStr((new String(replyBuff.buffer, "UTF-8")).trim());
						}
						catch (UnsupportedEncodingException e) {			
							DebugUtil.debugMsgln("error reading response: "+e);
						}

						if(replyBuff == null) {
							exitLoop = true;		
							// When reads stop without a prompt but some text arrived, a '>' is
							// appended so callers still see a terminated reply.
							if(cmd.response.size() > 0){
								cmd.addReplyStr(">");
							}
						}
						
						else if( (replyBuff.len > 0) && (replyBuff.buffer[0] == (byte)'>') ){
							exitLoop = true;
						}
									
					}while(!exitLoop);
				
			}
	
		}		


		
		
		@Override
		public DeviceDataBuffer readStream() {
			// Opens on demand but never closes, so the handle stays open for later stream reads
			// until closeStream.
			if (usbDeviceHandle == null) openUSB();
			return readUSB(streamEP,500);
		}




		@Override
		public void sendSyncAck() {
			
			boolean wasClosed = false;
			
			ByteBuffer buffer = BufferUtils.allocateByteBuffer(0);
			IntBuffer transferred = BufferUtils.allocateIntBuffer();

			if( usbDeviceHandle == null ){
				openUSB();
				wasClosed = true;
			}
			
			int result = (usbDeviceHandle == null) ? LibUsb.ERROR_NO_DEVICE :
			LibUsb.bulkTransfer(usbDeviceHandle, cmdEP, buffer, transferred, 300);
			if (result != LibUsb.SUCCESS)				
				DebugUtil.debugMsgln("...SyncAckSendFail...");
			
			if( wasClosed ){
				closeUSB();
			}
	
		}

		@Override
		public void sendStreamContinue() {
			
		}

		@Override
		public void holdOpen() {
			openUSB();
			// Set after opening so that closeUSB, which returns early while this flag is set,
			// keeps the handle for later commands.
			isHeldOpen = true;
			
		}

		@Override
		public void forceClose(){
			// Cleared first so the following closeUSB is not skipped.
			isHeldOpen = false;
			closeUSB();
		}

		
		/**
		 * Sends an unlock first and discards its reply, then sends the chosen lock. Success
		 * requires a reply of at least 4 bytes with byte 2 equal to 1. A failure is only logged
		 * and the device stays open.
		 */
		public void lockUSBDevice(){
			byte[] lockString = null;
			boolean connectOk = false;
			
			if( useLockString == LockString.NoLock ){
				return;
			}
			
			if( useLockString == LockString.OldLock ){
				lockString = LOCK_USB_COMMAND;
			} 
			
			if( useLockString == LockString.StreamLock ){
				lockString = LOCK_USBSTREAM_COMMAND;
			} 
			
			// Devices whose serial does not start with "qtl", and any block whose mode has not yet
			// been set, use the older lock.
			if( useLockString == LockString.Unknown ){
				lockString = LOCK_USB_COMMAND;
			} 
			

			
			if(writeUSB(UNLOCK_USB_COMMAND)){
				//discard newer lock messages
				DeviceDataBuffer ddb = readUSB(cmdEP,timeout);
				if(writeUSB(lockString)){
					
					ddb=readUSB(cmdEP,timeout);
					if(ddb != null){
						connectOk = (ddb.len >=4) && (ddb.buffer[2]==1);
					} else{
						connectOk=false;
					}

				}
				
			}
			
			if( !connectOk ){
				DebugUtil.debugMsgln("can't lock device into USB mode:" + getSerialNumberStr() );
			}
			
		}
		
		/**
		 * Skipped for NoLock devices; otherwise the unlock message is sent and its reply read so
		 * it does not remain queued on the endpoint.
		 */
		public void unlockUSBDevice(){
			
			DeviceDataBuffer ddb;
			
			boolean unlockOk=false;
			
			if( useLockString == LockString.NoLock ){
				return;
			}
						
			if(writeUSB(UNLOCK_USB_COMMAND)){
				ddb= readUSB(cmdEP,timeout);
				if(ddb != null){
					unlockOk = (ddb.len >=4) && (ddb.buffer[2]==1);
				}	
			}
		}
		
		
		/**
		 * Does nothing when already open. On success it detaches any kernel driver from interface
		 * 0, claims the interface, then locks the device; a failed open leaves the handle null,
		 * which callers treat as "device unavailable".
		 */
		private void openUSB(){
			boolean openFail = false;
			if (usbDeviceHandle != null) return;
			usbDeviceHandle = new DeviceHandle();
			
			int result =LibUsb.open(usbDevice, usbDeviceHandle);
			if(result != LibUsb.SUCCESS){
				usbDeviceHandle = null;
				openFail = true;
			}
			else{
	    		 if(LibUsb.kernelDriverActive(usbDeviceHandle, 0) == 1) {
	    			 DebugUtil.debugMsgln("Kernel Driver Active");
	    			 if( LibUsb.detachKernelDriver(usbDeviceHandle, 0) == 0){
	    				 DebugUtil.debugMsgln("Kernel Driver Detached!");
	    			 }
	            }
	    		 
	    		 int claimResult = LibUsb.claimInterface(usbDeviceHandle, 0);
	    		 if (claimResult < 0) {
	                 DebugUtil.debugMsgln("Cannot Claim Interface");
	                 closeUSB();
	                 openFail = true;
	             }
			}

			
			if( !openFail ){
				lockUSBDevice();
			}
			
		}
		
		private void closeUSB(){
			
			
			if( isHeldOpen ) return;
			
			if(usbDeviceHandle != null){
				// Unlocking happens while the handle is still valid, before libusb closes it.
				unlockUSBDevice();
				LibUsb.close(usbDeviceHandle);				
			}
			
			usbDeviceHandle = null;
			
		}

		@Override
		public boolean openForStream() {
			openUSB(); 
			
			// The streaming flag follows whether the open produced a handle.
			setStreaming(usbDeviceHandle != null);
			
			if(usbDeviceHandle != null){
				return true;
			}
			
			return false;
		}

		@Override
		public void closeStream() {
			closeUSB();
			setStreaming(false);
		}
		
		
	    private DeviceDataBuffer readUSB(byte endPoint, int timeout)
	    {
	        // The buffer is sized to one packet, so a read returns at most endpointSize bytes.
	        ByteBuffer buffer = BufferUtils.allocateByteBuffer(endpointSize);
	        IntBuffer transferred = BufferUtils.allocateIntBuffer();
	        int result = -1;
	        
	        if(usbDeviceHandle == null){
	        	System.out.println("NULL handle");
	        	return null;
	        }
	        
	        // Setting bit 7 turns the endpoint number into the matching IN address, for example
	        // 0x01 becomes 0x81.
	        result =LibUsb.bulkTransfer(usbDeviceHandle, (byte) (endPoint | LibUsb.ENDPOINT_IN), buffer, transferred, timeout);
	        
	        if (result != LibUsb.SUCCESS)				
	        {
	        	return null;
	        }
	        
	        	DeviceDataBuffer ddBuff = new DeviceDataBuffer();
				int rxLen = transferred.get();
				ddBuff.len = rxLen;
				// The reply is copied into an array exactly as long as the bytes received, so len
				// and buffer.length agree.
				ddBuff.buffer = new byte[rxLen];
				buffer.get(ddBuff.buffer, 0, rxLen);
				
				return ddBuff;
	    }
	    
	    
	    
	    private DeviceDataBuffer readUSBReply(int timeout)
	    {
	        DeviceDataBuffer retVal = readUSB(cmdEP, timeout);
	        if (retVal == null)
	        {
				// A failed read is retried once after clearing a halt on the command endpoint; a
				// second failure returns null.
				LibUsb.clearHalt(usbDeviceHandle, cmdEP);
	        	retVal = readUSB(cmdEP, timeout);
	        	System.out.println("experimental retry");
	        	logger.log(Level.INFO, "USB Timeout Retry");
	        }

	        return retVal;
	    }


	    private boolean writeUSB(byte[] thisData, int timeout)
	    {
	        // The data is copied into a direct buffer of one packet; data longer than endpointSize
	        // makes put throw BufferOverflowException.
	        ByteBuffer buffer = BufferUtils.allocateByteBuffer(endpointSize);
	        IntBuffer transferred = BufferUtils.allocateIntBuffer(); 
	        buffer.put(thisData);
	        
	        int result = LibUsb.bulkTransfer(usbDeviceHandle, cmdEP, buffer, transferred, timeout);
	        
	       if (result != LibUsb.SUCCESS)				
	        {
	        	   return false;
	        } 
	        
	        return true;
	        
	        }

	    
	    private boolean writeUSB(byte[] buffer)
	    {
	    	return writeUSB(buffer, timeout);
	    }
		


		/**
		 * Asks the device for its serial number over the command channel. It returns null unless
		 * the reply has exactly two entries, the serial line and the prompt.
		 */
		public String readSNo() {
			String sNo;
			CmdStruct cmd = new CmdStruct();
			
			cmd.command = "*serial?";
			executeCommand(cmd);
			
			sNo = null;
			
			if(cmd.response.size() == 2){
				sNo = cmd.response.get(0).replaceAll("(\\r|\\n)", "");
			}
			
			return sNo;
		}
		
		@Override
		public boolean isStreaming() {
			return isStreaming;
		}

		private void setStreaming(boolean isStreaming) {
			this.isStreaming = isStreaming;
		}

		@Override
		public void setForceCloseFlag() {	
		}

	}
	
	private USBEventHandlingThread usbHandlingThread = null;

	
	private static final int delaySleep = 200;
	private static Thread scanUSBThread = null;

	/**
	 * The scan thread is static and created once, so only the first instance's context and _scan
	 * are polled. It waits 500 ms before the first scan, then scans every 200 ms.
	 */
	public USBInterface(){
		USBcontext =  new Context();
		LibUsb.init(USBcontext);
		
		if (scanUSBThread == null)
		{
			scanUSBThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
					while (true)
					{
						try
						{
							Thread.sleep(delaySleep);
							_scan();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					
				}
			});			
			scanUSBThread.start();
		}
	}
	
	
	/**
	 * One device seen during a poll; identity is its bus address plus port path, not the libusb
	 * Device object.
	 */
	class ScannedUSBDevice
	{
		public int address;
		public int lenPortNumbers;
		/**
		 * Holds up to 8 port numbers; lenPortNumbers says how many are valid.
		 */
		public final ByteBuffer portNumbers = BufferUtils.allocateByteBuffer(8);
		public Device device;
		public DeviceDescriptor descriptor;
		public USBInfoBlock infoB;
		/**
		 * Equal only when the address and every valid port number match, so the same device
		 * replugged at a new address counts as a different device.
		 */
		public boolean isEqual(ScannedUSBDevice dev) {

			if (address == dev.address && lenPortNumbers==dev.lenPortNumbers){
				{
					for(int i=0;i<lenPortNumbers;i++){
						if(portNumbers.get(i) != dev.portNumbers.get(i)){
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Returns the entries of l1 that have no equal in l2. It returns an empty list when either of
	 * the scan list fields is empty, which is why _scan handles those cases separately.
	 */
	private List<ScannedUSBDevice> listNeDiff(List<ScannedUSBDevice> l1, List<ScannedUSBDevice> l2)
	{
		boolean found=false;
		List<ScannedUSBDevice> diffList = new ArrayList<ScannedUSBDevice>();
		if((prevScannedDevices.isEmpty()) || (scannedDevices.isEmpty())){return diffList;}
		
		for(ScannedUSBDevice l1Dev:l1)
		{
			found=false;
			for(ScannedUSBDevice l2Dev : l2)
			{
				if(l1Dev.isEqual(l2Dev)){found=true;break;}
			}
			if (!found) diffList.add(l1Dev);
		}
		
		return diffList;		
	}
	
	private List<ScannedUSBDevice> scannedDevices = new ArrayList<ScannedUSBDevice>();
	private List<ScannedUSBDevice> prevScannedDevices = null;

	/**
	 * Synchronized so that scan passes do not overlap, since each pass swaps scannedDevices and
	 * edits the shared device maps.
	 */
	private synchronized void _scan()
	{
		prevScannedDevices = scannedDevices;
		scannedDevices = new ArrayList<ScannedUSBDevice>();
		if(previousDevices == null) previousDevices = new TreeMap<String,QuarchDeviceInfo>();
		if(currentDevices == null) currentDevices = new TreeMap<String,QuarchDeviceInfo>();

		DeviceList scannedIFaceDevices = new DeviceList();
		int result = LibUsb.getDeviceList(USBcontext, scannedIFaceDevices);
		for(Device thisDevice:scannedIFaceDevices)
		{
			DeviceDescriptor thisDescriptor = new DeviceDescriptor();
			result = LibUsb.getDeviceDescriptor(thisDevice, thisDescriptor);
			if (thisDescriptor.idVendor() == QuarchVendorID)
			{
				ScannedUSBDevice scannedUSBDevice = new ScannedUSBDevice();
				scannedUSBDevice.device = thisDevice;
				scannedUSBDevice.descriptor = thisDescriptor;
				scannedUSBDevice.address = LibUsb.getDeviceAddress(thisDevice);
				scannedUSBDevice.lenPortNumbers = LibUsb.getPortNumbers(thisDevice,scannedUSBDevice.portNumbers);
				scannedDevices.add(scannedUSBDevice);
			}
		}
		
		List<ScannedUSBDevice> newDevices = null;
		List<ScannedUSBDevice> removedDevices = null;
		List<ScannedUSBDevice> invalidDevices = new ArrayList<ScannedUSBDevice>();
		
			
		// After an empty previous poll every device is new; after an empty current poll every
		// earlier device is removed.
		if(prevScannedDevices.isEmpty()){
			newDevices = scannedDevices;
			removedDevices = null;
		}else{
			if(scannedDevices.isEmpty()){
				newDevices = null;
				removedDevices = prevScannedDevices;
			}else{
				newDevices = listNeDiff(scannedDevices, prevScannedDevices);
				removedDevices = listNeDiff(prevScannedDevices, scannedDevices);				
			}				
		}
		if(!(((removedDevices != null) && (!removedDevices.isEmpty())) || ((newDevices != null) && (!newDevices.isEmpty())))){
			// When nothing changed, the device list is freed with unref set, and no listener is
			// notified.
			LibUsb.freeDeviceList(scannedIFaceDevices, true);
			return;
		}
			
		if((removedDevices != null) && (!removedDevices.isEmpty()))
		{
			
			// From here previousDevices holds only the removed devices, and this is what
			// updateListeners receives; without removals it still holds the copy made at the end
			// of the last changing scan.
			previousDevices.clear();
			for(ScannedUSBDevice scannedUSBDevice : removedDevices){
				String sNoToDelete = null;
				QuarchDeviceInfo qdInfo = null;
				for(String sNo : currentDevices.keySet()){
					qdInfo = currentDevices.get(sNo);
					if(scannedUSBDevice.isEqual(((USBInfoBlock)qdInfo).scannedUsbDevice)){
						sNoToDelete = sNo;
						break;
					}
				}
				
				if(sNoToDelete != null) {
					currentDevices.remove(sNoToDelete);
					previousDevices.put(qdInfo.getSerialNumberStr(),qdInfo);
								
				}
				
				DebugUtil.debugMsg("Removed " + Integer.toString(scannedUSBDevice.address));
				for(int i=0;i<scannedUSBDevice.lenPortNumbers;i++){
					DebugUtil.debugMsg(Integer.toString(scannedUSBDevice.portNumbers.get(i)));
				}
				DebugUtil.debugMsgln("");
	
			}
		}
		


		if((newDevices != null) && (!newDevices.isEmpty()))
		{
			for (ScannedUSBDevice scannedUSBDevice:newDevices)
			{
				scannedUSBDevice.infoB = new USBInfoBlock();
				setInfoBlock(scannedUSBDevice.device, scannedUSBDevice.descriptor, scannedUSBDevice.infoB);
				// Devices that could not be opened, or whose probe did not finish, are dropped
				// from scannedDevices below, so the next poll sees them as new and probes them
				// again.
				if ( ( scannedUSBDevice.infoB.isInUse ) || (!scannedUSBDevice.infoB.isValid))			
				{
					invalidDevices.add(scannedUSBDevice);
				}
				else 
				{
					scannedUSBDevice.infoB.scannedUsbDevice = scannedUSBDevice; 
					
					//get the extended info and trim of vendor devices 
					scannedUSBDevice.infoB.getExtendedInfo();
					// A device with no manufacturer string stays in scannedDevices but is never
					// added to currentDevices, so it is not probed again until it reappears.
					if((scannedUSBDevice.infoB.manufacturerStr != null) && !(scannedUSBDevice.infoB.manufacturerStr.equals("")) )
					{					
						currentDevices.put(scannedUSBDevice.infoB.getSerialNumberStr(), scannedUSBDevice.infoB);
							
						DebugUtil.debugMsg("New " + Integer.toString(scannedUSBDevice.address));
						
						for (int i = 0; i < scannedUSBDevice.lenPortNumbers; i++) {
							DebugUtil.debugMsg(Integer.toString(scannedUSBDevice.portNumbers.get(i)));
						}
						DebugUtil.debugMsgln("");
					}
				}
			}
		}

		for (ScannedUSBDevice scannedUSBDevice : invalidDevices )
		{
			scannedDevices.remove(scannedUSBDevice);
		}


		updateListeners(currentDevices, previousDevices);
		
		// The snapshot taken here is what the next change is compared against.
		previousDevices.clear();
		previousDevices.putAll(currentDevices);
		LibUsb.freeDeviceList(scannedIFaceDevices, true);
		
	}

	
	public synchronized void scan(){
		
	}
	
	/**
	 * Case-insensitive prefix check on the serial: a serial starting "QTL1944-" gets NoLock, any
	 * other "QTL" serial gets StreamLock, and everything else gets Unknown.
	 */
	void setDeviceLockMode(USBInfoBlock infoB) {
		
		if( !infoB.getSerialNumberStr().toLowerCase().startsWith("qtl")){
			infoB.useLockString = LockString.Unknown;
			return;
		}
		
		if( infoB.getSerialNumberStr().toLowerCase().startsWith("qtl1944-")       ){
			//don't disturb qtl1944
			infoB.useLockString = LockString.NoLock;
		
		}else{

			//use streaming lock for all modern modules
			//to avoid interfering with old-protocol-streaming
			infoB.useLockString = LockString.StreamLock;
		
		}
	}
	
	/**
	 * Opens the device with a temporary handle to read its strings, endpoints and serial number,
	 * then closes it. isInUse stays true until the probe completes, so any failure along the way
	 * marks the block as unusable in _scan.
	 */
	private void setInfoBlock(Device device, DeviceDescriptor descrip, USBInfoBlock infoB) {		
		DeviceHandle deviceHandle = new DeviceHandle();
		infoB.usbDevice = device;
		infoB.vendorID = descrip.idVendor();
		infoB.productID = descrip.idProduct();
		infoB.isInUse = true;
		infoB.port = LibUsb.getDeviceAddress(device);
		//claim the device
		int result = LibUsb.open(device, deviceHandle);
		if(result == LibUsb.SUCCESS) {
			if (LibUsb.kernelDriverActive(deviceHandle, 0) == 1) {
				DebugUtil.debugMsgln("USB: Kernel Driver Active");
				if (LibUsb.detachKernelDriver(deviceHandle, 0) == 0) {
					DebugUtil.debugMsgln("USB: Kernel Driver Detached!");
				}
			}
			int claimResult = LibUsb.claimInterface(deviceHandle, 0);
			if (claimResult < 0) {
				DebugUtil.debugMsgln("USB: Cannot Claim Interface");
				LibUsb.close(deviceHandle);
				result = -1;
			}
		}

		if(result == LibUsb.SUCCESS)
		{ //succeeded open
			infoB.isValid=true;				
			LibUsb.refDevice(device);	// the info block keeps the device after the scan's list is freed
			infoB.manufacturerStr = LibUsb.getStringDescriptor(deviceHandle, descrip.iManufacturer());
			infoB.productStr = LibUsb.getStringDescriptor(deviceHandle, descrip.iProduct());
			ConfigDescriptor config = new ConfigDescriptor();
			result = LibUsb.getConfigDescriptor(device, (byte)0, config);
			if (result == LibUsb.SUCCESS)
			{
				// Only the first interface and its first alternate setting are examined.
				Interface inter = config.iface()[0];
				InterfaceDescriptor interdesc = inter.altsetting()[0];
				infoB.cmdEP=1;
				infoB.streamEP=1;
				for(int k=0; k < interdesc.bNumEndpoints();k++)
				{
					EndpointDescriptor epdesc = interdesc.endpoint()[k];
					
					// OUT endpoint addresses have bit 7 clear, so they are below 128. For example,
					// OUT endpoints 0x01 and 0x02 give cmdEP 2, with endpointSize taken from
					// endpoint 0x02.
					if((epdesc.bEndpointAddress() < 128) & (epdesc.bEndpointAddress() >= infoB.cmdEP))
					{
						//use the highest-addressed OUT endpoint as the command endpoint
						infoB.endpointSize = epdesc.wMaxPacketSize();
						infoB.cmdEP = epdesc.bEndpointAddress();
					}
					
				}
				LibUsb.freeConfigDescriptor(config);
				
			String sNo = LibUsb.getStringDescriptor(deviceHandle, descrip.iSerialNumber());

			if(sNo == null) {
				// Without a serial descriptor, the temporary handle is closed so that readSNo can
				// open the device through the block and ask for the serial by command; the
				// temporary handle is then reopened.
				LibUsb.close(deviceHandle);
				sNo = infoB.readSNo();
				LibUsb.open(device, deviceHandle);
			}
			
			infoB.setSerialNumberStr( sNo );
			
			//set the USB lock mode for this device
			setDeviceLockMode(infoB);
			
			infoB.isInUse=false;
		}
			
			try{
				LibUsb.close(deviceHandle);
				deviceHandle = null;
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
		} else
			{infoB.isValid=false;infoB.isInUse=true;}
		
	}
	
}
