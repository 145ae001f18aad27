package src.com.quarch.beEthernet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import properties.AppProperties;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.deviceInterface.QuarchDeviceInfo;
import src.com.quarch.devices.DeviceDataBuffer;
import src.com.quarch.utils.DebugUtil;

public class TCPInterface extends EthernetCommonInterface
{
	
    public final static String interfaceOptionStr = "tcp";
	
	
	
	static private int tcpPort = 9760;
	
	/*
	 * TCP device handle
	 * @see src.com.quarch.deviceInterface.QuarchDeviceInfo
	 */
    public TCPInfoBlock infoBlock = null;	//the device handle

	
    /*
     * a background thread periodically checks the devices
     * for a pending delayed close
     */
 	private final static int delaySleep = 500;
 	/**
 	 * 120 checks at 500 ms apart is a delayed close after about 60 seconds.
 	 */
 	protected final static int closeTimeoutCount = 120;		//close timeout [half seconds]
 	
 	private static Thread delayedCloseThread = null;

	//TCP comms goes via the socket pool
	private SocketPool socketPool = new SocketPool();
     
	/*
	 * the backend TCP interface constructor
	 */
	public TCPInterface()
	{
		// One background thread serves every instance. It wakes every 500 ms and advances each
		// listed device's delayed close timer.
		if(delayedCloseThread == null)
		{
         	//start a thread to check of delayed close events
         	delayedCloseThread = new Thread(new Runnable()
		                                    {
			                                   @Override
			                                   public void run()
			                                   {
				                                   while(true) try
				                                   {
					                                   Thread.sleep(delaySleep);
					                                   delayedCloseCheck();
				                                   }
				                                   catch (InterruptedException e)
				                                   {e.printStackTrace();}
			                                   }
		                                    } );
     
         	delayedCloseThread.start();
		}
	}
	
    
	
	@Override
	/*
	 * return a device handle built on a EthLocatedInfo instance
	 * supplied from the discover request
	 */
	public QuarchDeviceInfo setInfo(EthLocatedInfo ethLInfo)
	{
		// A device already listed with the same serial number is returned as is. Otherwise each
		// interface builds its own block once and returns it on every later call.
		TCPInfoBlock retVal =  isInList(ethLInfo);
		if(retVal!=null)
		{
			DebugUtil.debugMsgln("setInfo: skipped "+ethLInfo.idnInfo.serialNo);
			return retVal;
		}
		if(infoBlock==null)
		{
			infoBlock = new TCPInfoBlock();
		    infoBlock.setInfo(ethLInfo);
		}
		return infoBlock;
	}

	public QuarchDeviceInfo setInfoByIPAddress(EthLocatedInfo ethLInfo)
	{
		TCPInfoBlock retVal =  isInList(ethLInfo);
		if(retVal!=null)
		{
			DebugUtil.debugMsgln("setInfo: skipped "+ethLInfo.idnInfo.serialNo);
			return retVal;
		}
		if(infoBlock==null)
		{
			infoBlock = new TCPInfoBlock();
		    infoBlock.setInfo(ethLInfo);
		}
		return infoBlock;
	}

	private static List<TCPInfoBlock> localDeviceList = new CopyOnWriteArrayList<TCPInfoBlock>();	// walked by the close thread while any instance changes it
	
	/**
	 * check the device list to see is this device has been accessed before
	 */
	protected boolean isInList(TCPInfoBlock dev)
	{
		return localDeviceList.contains(dev);
	}

	protected TCPInfoBlock isInList(EthLocatedInfo ethLInfo)
	{
		TCPInfoBlock retVal = null;
		for(TCPInfoBlock dev: localDeviceList)
		{
			if(dev.idnSerialNo==null) continue;
			// Only TCP entries with a serial number can match.
			if(dev.interfaceName.equals(interfaceOptionStr) && dev.idnSerialNo.equals(ethLInfo.idnInfo.serialNo))
			{
				retVal = dev;
				break;
			}
		}
		return retVal;
	}

	
	/**
	 * add a device handle to the list of valid devices
	 */
	protected synchronized void addToDeviceList(TCPInfoBlock dev)
	{
		if(!isInList(dev))
		{
			localDeviceList.add(dev);
		} 
		else DebugUtil.debugMsgln("addToDeviceList: skipped "+dev.getSerialNumberStr());
	}
	
	
	/**
	 * remove a device handle from the list of valid devices
	 */
	protected synchronized void removeFromDeviceList(TCPInfoBlock dev)
	{
		if(isInList(dev))
		{
			// A streaming device stays in the list and keeps its socket.
			if(dev.isStreaming())
			{
				DebugUtil.debugMsgln("removeFromDeviceList: skipped "+dev.getSerialNumberStr());
				return;
			}
			dev.forceClose();
			localDeviceList.remove(dev);
		}
	}
	
	
	protected synchronized void delayedCloseCheck()
	{
		for(TCPInfoBlock dev: localDeviceList)
		{
			dev.delayedClose();
		}
	}
	
	
	/**
     * This class stores TCP endpoint info, such as serial number's and IP address's
     */
	private class TCPInfoBlock extends QuarchDeviceInfo
	{

		
		/**
		 * -1 means no delayed close is pending. From 0 it counts background checks up to
		 * closeTimeoutCount.
		 */
		private volatile int delayCloseTimer = -1;
		
		public TCPInfoBlock()
		{
			super();
		}

		public QuarchDeviceInfo setInfo( EthLocatedInfo ethLInfo)
		{
			// This writes through the enclosing infoBlock field, which is this block when called
			// from the enclosing setInfo.
			infoBlock.interfaceName = interfaceOptionStr; 
			infoBlock.MACAddress =  ethLInfo.macAddr;
			infoBlock.ipAddress =  ethLInfo.ipAddr;
			infoBlock.port =  ethLInfo.port;
			infoBlock.setSerialNumberStr(ethLInfo.idnInfo.serialNo);
			
			infoBlock.nbiosName = ethLInfo.nbiosName;
			infoBlock.idnBootloader = ethLInfo.idnInfo.bootLoader;
			infoBlock.idnFPGA1 = ethLInfo.idnInfo.fpga;
			infoBlock.idnName = ethLInfo.idnInfo.prodString;
			infoBlock.idnProcessor = ethLInfo.idnInfo.fw;
			infoBlock.enclosureNumber = ethLInfo.idnInfo.enclosureSerialNo;
			infoBlock.positionNumber = ethLInfo.idnInfo.enclosurePosition;

			boolean isValid = false;
			// A device reporting noSerial stays invalid but is still added to the device list.
			if(!infoBlock.getSerialNumberStr().equalsIgnoreCase(noSerial))
			{
				//POD Enclosure MUST have an ALT serial number, so stash it
				if(ethLInfo.idnInfo.enclosureSerialNo != null)
				{
					//Link to Enclosure by using QTL prefix
					String QTLPrefix = ethLInfo.idnInfo.enclosureSerialNo.startsWith("QTL") ? "" : "QTL";
					if(ethLInfo.idnInfo.enclosurePosition.isEmpty() == false && ethLInfo.idnInfo.needsPositionInfo())
					{
						//Multi-Position capable module
						infoBlock.setAltSerialNo(QTLPrefix + ethLInfo.idnInfo.enclosureSerialNo+"-"+ ethLInfo.idnInfo.enclosurePosition);
					}
					else
					{
						//Brick
						infoBlock.setAltSerialNo(QTLPrefix + ethLInfo.idnInfo.enclosureSerialNo);
					}
				}
				isValid = true;
			}
				 
			infoBlock.isValid =  isValid;
			addToDeviceList(this);
			return infoBlock;
		}
		
		
		protected void delayedClose()
		{
			if(getDelayCloseTimer() >=0)
			{
				// With no socket there is nothing to close, so the pending close is cancelled.
				if(streamSocket == null) setDelayCloseTimer(-1);
				
				else
				{
					incrementDelayedCloseTimer();
					if(getDelayCloseTimer()>=closeTimeoutCount)
					{
						try
						{
							disableDelayedClose();
							__closeSocket();
						}
						catch (IOException e)
						{e.printStackTrace();}
					}
				}
			}
		}
		
        
        @Override
        protected void finalize() throws Throwable
        {
       	 try
            {
       		 // Freeing the device takes it out of the shared list and closes its socket, unless it
       		 // is streaming.
       		 freeDevice();
            }
            finally
            {
                super.finalize();
            }
         }

		@Override
		public void freeDevice()
		{
			removeFromDeviceList(this);	
		}

	    private volatile PooledSocket streamSocket = null;
	    private InetAddress streamAddress;
	    private int devicePort;
	    private  int deviceTimeout;
	    
	    //device rx buffering
	    private DeviceDataBuffer tcpDataBuffer = null;
	    private DeviceDataBuffer tcpIncompleteDataBuffer = null;
	    
	    
	    private volatile boolean isStreaming;
	    private boolean wasOpen;
	    
	 @Override
	 public void holdOpen()
	 {
        try
		{
			openSocket();
			isHeldOpen = true;
		}
		catch (IOException e)
		{
			isHeldOpen = false;
			e.printStackTrace();
		}
	 }	
	 
	 @Override
	 public void forceClose()
	 {
        try
		{
			closeSocket();
			isHeldOpen = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		 
	 }	
	 
	 /**
	  * check whether the socket is open
	  */
	 private boolean socketIsOpen()
	 {
		if(streamSocket != null && !streamSocket.isClosed()) return true;
		return false;
	 }
	 
	 /**
	  * check to see if we need to open the socket, do it if needed
	  * @throws IOException
	  */
	 private void openSocket() throws IOException
	 {
		 int retryCount = 2;
		 boolean openFail = false;
		 
		 //already open - so we don't need to do anything
		 if(socketIsOpen())
		 {
			 return;
		 }
		 while(retryCount > 0)
		 {
			 try
			 {
				 --retryCount;
				
				 DebugUtil.debugMsgln("Opening");
					//open the connection to the device
					devicePort = overridePort;
					if(devicePort ==-1) devicePort = port;
					if(devicePort ==-1) devicePort = tcpPort;
					
					//not set via enumeration - get the global default
					deviceTimeout  = overrideTimeout;
					if(deviceTimeout==-1) deviceTimeout = timeout;
					if(deviceTimeout==-1) deviceTimeout = AppProperties.getInstance().getDefaultTCPTimeout();
					
					streamAddress = InetAddress.getByName(ipAddress);
					DebugUtil.debugMsgln(" "+ipAddress);
					
					// The pool is given ten times the device timeout to hand over a connected
					// socket.
					streamSocket = socketPool.acquireSocket(new InetSocketAddress(streamAddress, devicePort), deviceTimeout*10);
					
					/*
					 * use the device timeout as a socket timeout for all traffic
					 */
					streamSocket.setSoTimeout(deviceTimeout);
					streamSocket.setReuseAddress(true);
					// Framing state from any earlier socket is dropped, so leftover bytes are not
					// parsed as part of a frame on this one.
					tcpDataBuffer = null;
					tcpIncompleteDataBuffer = null;
				 openFail = false;
				 // Setting -1 ends the loop after a success. At most two open attempts are made
				 // before the IOException is thrown.
				 retryCount = -1;	//abort the retry loop, we opened OK

			 }
			 catch(IOException e)
			 {
				 /*
				  * open failed
				  * keep cycling until we have no retries, then throw IO exception
				  */
				 openFail = true;
				 // A half-opened socket is closed and cleared before the retry, so socketIsOpen
				 // never reports it.
				 if(streamSocket != null&& !streamSocket.isClosed())
						 streamSocket.close();
				 streamSocket = null;
			 }
		 }
		 if(openFail) throw new IOException("TCP: Socket Open Timeout");
		 
	 }
	 

	 private synchronized void enableDelayedClose()
	 {
		 setDelayCloseTimer(0);
	 }
	 
	 private synchronized void disableDelayedClose()
	 {
		 setDelayCloseTimer(-1);
	 }
	 
	 private synchronized void incrementDelayedCloseTimer()
	 {
		 setDelayCloseTimer(getDelayCloseTimer()+1);
	 }
	 
	 private void __closeSocket() throws IOException
	 {
		 // A held-open socket is never closed by the timer. Only forceClose clears isHeldOpen.
		 if(isHeldOpen) return;
		 streamSocket.releaseOrClose();
		 
	 }
	 private void  closeSocket() throws IOException
	 {
		 
		 // While streaming, closes are ignored so the stream socket stays open.
		 if(isStreaming())
		 {
			 DebugUtil.debugMsgln("Delayed Close blocked by stream");
			 return;
		 }
		 // releaseOrClose returns the value streamSocket should hold afterwards.
		 if(streamSocket!=null) streamSocket = streamSocket.releaseOrClose();
		 
	 }
	 
	 /**
	  * write a buffer to the TCP socket
	  */
	 private void writeTCP(byte[] buff) throws IOException
	 {
		 // Frames go out as a two-byte little endian length followed by the payload. Only the low
		 // 16 bits of the length are sent, so payloads must stay under 65536 bytes.
		 byte []wrtBuff = new byte[buff.length+2];
		 int len = buff.length;
		 System.arraycopy(buff, 0, wrtBuff, 2, len);
		 wrtBuff[0] = (byte)(len&0xFF);
		 wrtBuff[1] = (byte)((len>>8)&0xFF);
		 streamSocket.getOutputStream().write(wrtBuff);
	 }
	 
	 private void flushLocalRXBuffer() throws IOException
	 {
		 if(streamSocket.getInputStream().available() > 0)
			 streamSocket.getInputStream().skip(streamSocket.getInputStream().available());	//clear down rx buffer
	 }
	 
	 
	 final byte[] tcpDataReadBuffer = new byte[1024];
	 final byte[] forceAckPacket = new byte[]{(byte)0xFF, (byte)0xFF};
	 
	 /*
	  * single read of the socket, followed by a forced ACK
	  */
	 private byte[] NEWreadTCP() throws IOException
	 {
		 byte[] retVal = null;
		 boolean forceAckNeeded = false;
		 
		 int readLen = streamSocket.getInputStream().read(tcpDataReadBuffer, 0, tcpDataReadBuffer.length);
		 
		 if(readLen>0)
		 {
			 int lenDevicePacket = tcpDataReadBuffer[0] & 0xFF;
			 lenDevicePacket += ((tcpDataReadBuffer[1] & 0xFF) << 8);
			 
			 forceAckNeeded = true;
			 retVal = Arrays.copyOfRange(tcpDataReadBuffer, 2, readLen);

		 }
		 
		if(forceAckNeeded) writeTCP(forceAckPacket);
		return retVal;
	 }
	 
	 
	 
	 
	 private byte[] readTCP() throws IOException
	 {
		 int approxLen = 0;
		 byte[] retVal = null;
		 boolean forceAckNeeded = false;

		 
		 /*
		  * read from the socket into a local buffer
		  * when the buffer is empty, fetch fresh data from the socket
		  */
		 // a single byte left over is the first half of a length header: it goes in front of the fresh data
		 int kept = (tcpDataBuffer != null && tcpIncompleteDataBuffer == null && tcpDataBuffer.idx == tcpDataBuffer.len-1) ? 1 : 0;
		 // A new buffer is read when none is cached, or when only one byte is left. For example,
		 // with len 10 and idx 9, that byte is kept at index 0 and the fresh data lands behind it,
		 // so the two-byte length header is rebuilt whole.
		 if(tcpDataBuffer==null || kept == 1)
		 {
			approxLen = streamSocket.getInputStream().available();
			// available() may report 0 even when data is on the way, so the read asks for up to
			// 4096 bytes and blocks until the socket timeout.
			if(approxLen ==0) approxLen = 4096;	//or a suitably large value so reads are more effective
			byte keptByte = (kept == 1) ? tcpDataBuffer.buffer[tcpDataBuffer.idx] : 0;
			tcpDataBuffer = new DeviceDataBuffer();
			tcpDataBuffer.buffer = new byte[approxLen + kept];
			tcpDataBuffer.buffer[0] = keptByte;
			tcpDataBuffer.len = kept + streamSocket.getInputStream().read(tcpDataBuffer.buffer, kept, approxLen);		//read the fixed size of the buffer
			
			/*
			 * a fresh read must be acknowledged
			 * with an ACK sent back down the wire
			 */
			forceAckNeeded = true;
		 } 
		 
		 /*
		  * see has got anything buffered and use the cached data
		  * otherwise throw a read timeout out
		  */
		 if(tcpDataBuffer!=null)
		 {
			if(tcpDataBuffer.idx >= tcpDataBuffer.len)
			{
				 //no data left, so flush the buffer and fall through to throw
				 tcpDataBuffer = null;
				 throw new IOException("TCPInterface: read timeout and no buffered data");
			}
			else if(tcpIncompleteDataBuffer == null && tcpDataBuffer.idx == tcpDataBuffer.len-1)
			{
				 //half a length header: the next call reads the rest behind it
				 if(forceAckNeeded) writeTCP(forceAckPacket);
				 return null;
			}
			else
			{
				if(tcpIncompleteDataBuffer != null)
				{
					// This fills the rest of a split message from the fresh read. It stops at
					// whichever runs out first, the message or the buffer.
					while(tcpIncompleteDataBuffer.idx < tcpIncompleteDataBuffer.len && tcpDataBuffer.idx < tcpDataBuffer.len)
					{
						tcpIncompleteDataBuffer.buffer[tcpIncompleteDataBuffer.idx++] = tcpDataBuffer.buffer[tcpDataBuffer.idx++];
					}
					if(tcpIncompleteDataBuffer.idx < tcpIncompleteDataBuffer.len)
					{
						//still waiting for the rest of the message
						tcpDataBuffer = null;
						if(forceAckNeeded)
						{
							writeTCP(forceAckPacket);
						}
						return null;
					}
					retVal = Arrays.copyOfRange(tcpIncompleteDataBuffer.buffer, 0, tcpIncompleteDataBuffer.len);
					tcpIncompleteDataBuffer = null;
				}
				else
				{
					// The frame header is little endian. Bytes 0x10 then 0x02 give 0x0210, which
					// is 528 payload bytes.
					int lenDevicePacket = tcpDataBuffer.buffer[tcpDataBuffer.idx++] & 0xFF;
					lenDevicePacket += ((tcpDataBuffer.buffer[tcpDataBuffer.idx++] & 0xFF) << 8);
					if(tcpDataBuffer.idx + lenDevicePacket > tcpDataBuffer.len)
					{
						/*
						 * we don't have the full message in the buffer
						 * so place a temporary read block and then force a read again for more data
						 */
						
						tcpIncompleteDataBuffer = new DeviceDataBuffer();
						// The device said the message is lenDevicePacket bytes long, but only part
						// of it is here. copyOfRange pads the missing tail with zeros, and idx
						// records how many real bytes were copied. For example, with len 100, idx
						// 90 after the header and a 30 byte message, the 10 bytes present are
						// copied, idx becomes 10 and len 30.
						tcpIncompleteDataBuffer.buffer = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx, tcpDataBuffer.idx+lenDevicePacket);
						tcpIncompleteDataBuffer.idx = tcpDataBuffer.len-tcpDataBuffer.idx;
						tcpIncompleteDataBuffer.len = lenDevicePacket;
						/*
						 * mark the data exhausted and return null;
						 * the next call completes the message
						 */
						tcpDataBuffer = null;
						if(forceAckNeeded)
						{
							writeTCP(forceAckPacket);
						}
						
						return null;
					}
					else
					{
						retVal = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx, tcpDataBuffer.idx + lenDevicePacket);
						tcpDataBuffer.idx = tcpDataBuffer.idx + lenDevicePacket;
						 
						 //buffer is exhausted, so dump it
						 if(tcpDataBuffer.idx >= tcpDataBuffer.len)
						 {
							 tcpDataBuffer = null;
						 }
					}
				}
				
				
			}
		 }
		 /*
		  * we read a new large packet of data
		  * an ACK must be forced back down the wire
		  */
		 if(forceAckNeeded)
		 {
			 writeTCP(forceAckPacket);
		 }
		 return retVal;
	 }
	 
	 
	 @Override
	 public void executeCommand(CmdStruct cmd)
	 {
		 cmd.response.clear();
		 cmd.backEndDeviceHandler = interfaceOptionStr;
		 try
		 {
			 // Commands on one device run one at a time. A caller that waits a second without
			 // getting the lock gets a failure reply and no I/O happens.
			 if(!cmdLock.tryAcquire(1,TimeUnit.SECONDS))
			 {
				 DebugUtil.debugMsgln("Semaphore Timeout: executeCommand");
				 cmd.addReplyStr("Send Packet Fail (Semaphore Timeout)\n\r");
				 cmd.addReplyStr(">");
				 return;
			 }
			 
			 try
			 {
				 if(!socketIsOpen())
				 {
					 openSocket();
					 // wasOpen tells doTextIO whether this call opened the socket. Only then does
					 // it close it afterwards, which leaves held-open sockets alone.
					 wasOpen = false;
				 }
				 else wasOpen = true;
				 try
				 {
					 doTextIO(cmd);
				 }
				 catch(IOException e)
				 {
					 DebugUtil.debugMsgln("Send Packet Fail");
					 cmd.addReplyStr("Send Packet Fail ("+e.getMessage()+")\n\r");	//return the exception to the GUI...
					 cmd.addReplyStr(">");
					 
					//drop the socket from the pool
					if(streamSocket != null)
					{
						// After an I/O failure the socket is deleted from the pool rather than
						// released, so a connection in an unknown state is not reused.
						SocketPool.deleteSocket(streamSocket);
						streamSocket = null;
					}
					 
				 }
				 
			 } 
			 catch (IOException e1)
			 {
				 cmd.addReplyStr("Send Packet Fail ("+e1.getMessage()+")\n\r");
				 cmd.addReplyStr(">");
			 }
			 finally
			 {
				cmdLock.release();
			 }
		 }
		 catch (InterruptedException e1)
		 {e1.printStackTrace();}
	 }
	 
	 @Override
	 public void executeBulkDataCommand(CmdStruct cmd)
	 {
		 cmd.backEndDeviceHandler = interfaceOptionStr;
		
		 cmdLock.acquireUninterruptibly();
		 try
		 {
			 openSocket();
			 try
			 {
				 doBBufferIO(cmd);
			 }
			 catch(IOException e)
			 {
				 DebugUtil.debugMsgln("Send Packet Fail");
				 cmd.addReplyStr("Send Packet Fail\n\r");
				 cmd.addReplyStr(">");
			 }
		 } 
		 catch (IOException e1)
		 {
			 cmd.addReplyStr("Send Packet Fail ("+e1.getMessage()+")\n\r");
			 cmd.addReplyStr(">");
		 }
		 finally
		 {
			cmdLock.release();
		 }
	 }
	 
	 private void doBBufferIO(CmdStruct cmd) throws IOException
	 {
		 byte[] buf = null;
		 String command;
		 
		 //add the carriage return
		 command = cmd.command.replaceAll("(\\r|\\n)", "");
		 command = command +"\r\n";
		 
		 ByteArrayOutputStream data = new ByteArrayOutputStream();
		 
		 writeTCP(command.getBytes());
		 
		 boolean replyDone = false;
		 
		 int packetLen = 0;
		 do
		 {
			 try
			 {
				 
					 buf = readTCP();
				 
				 if( buf != null)
				 {
					 // Each bulk payload has its own little endian length in its first two bytes,
					 // and that length includes those two bytes. A value of 100 means 98 data
					 // bytes. Values below 2 or past the payload end are rejected.
					 packetLen = (0xFF & buf[1]);
					 packetLen = (packetLen << 8) + (0xFF & buf[0]);
					 if(packetLen < 2 || packetLen > buf.length)
					 {
						 throw new IOException("TCPInterface: invalid packet length");
					 }
					 data.write(buf, 2, packetLen-2);
				 }
			 }
			 catch(IOException e)
			 {
				 /******************************************
				  * exception thrown by read so clear out 
				  ******************************************/
				 replyDone = true;
			 }
			 
			 //a packet shorter than a full block ends the reply
			 if(!replyDone && buf != null)
			 {
				// 512 is a full block, so more blocks follow. Any other length, or a read error,
				// ends the data.
				if(packetLen != 512)
				{
					replyDone = true;
				}
			 }
		}while(!replyDone);
		 
		// This drains the remaining frames until one whose payload starts with the '>' prompt, or
		// until a read gives no whole frame.
		do
		{
			buf = readTCP();
		}while(buf != null && buf[0] != '>');
		 
		/**
		 * we can safely close the socket down here 
		 */
		closeSocket();
		
		cmd.bBuffer = ByteBuffer.wrap(data.toByteArray());
		
			
	 }
	 
	 private void doTextIO(CmdStruct cmd) throws IOException
	 {
		 // Fifty reads in a row with no complete frame end the reply. Any frame received resets
		 // the count.
		 int nullReplyCountReset = 50;	 
		 int nullReplyCount = nullReplyCountReset;	//timeout counter
		 String replyStr = null;
		 
		 
		 //add the carriage return
		 String command = cmd.command.replaceAll("(\\r|\\n)", "");
		 command = command +"\r\n";

		 String partialResponseStr = null;
	 
		 boolean debugSkipRead = false;
	 
		 
		 /*
		  * dump any stale data left in the rx buffer
		  */
		 flushLocalRXBuffer();
		 writeTCP(command.getBytes());
		 
		if(debugSkipRead) return;
		
		boolean replyDone = false;
		 do
		 {
			 /**************************************************
			  * read a batch of data from the input buffer
			  * it may be a partial record, so keep them in memory
			  *************************************************/
			try
			{
				 byte[] buf = readTCP();
				 if(buf!=null)
				 {
					 replyStr = new String(buf, 0, buf.length);
					 nullReplyCount = nullReplyCountReset; //restore the timeout count
				 }
				 else
				 {
					 /*
					  * no complete packet was read
					  * count down until the reply is treated as done
					  */
					 replyStr = null;
					 if(--nullReplyCount ==0)
					 {
						 replyDone = true;
					 }
				 }
			}
			catch(IOException e)
			{
				/******************************************
				 * exception thrown by read so clear out 
				 ******************************************/
				cmd.response.clear();
				cmd.addReplyStr("Read Response Fail (Message Timeout of "+this.deviceTimeout+" exceeded)\n\r");
				cmd.addReplyStr(">");
				replyDone = true;
				if(streamSocket != null)
				{
					SocketPool.deleteSocket(streamSocket);
					streamSocket = null;
				}
			}
			 
			 

			 
			/*************************************************
			 * sytnchronise the records to CR/LF pairs
			 * remove zero length records caused by multple CRLF agglomerations
			 *************************************************/
			if(replyDone || replyStr==null) continue;//no change to process
				// split drops trailing empty strings, so a reply made only of line breaks gives
				// length 0 and ends the reply.
				String[] textStr = replyStr.split("\\r\\n|\\n|\\r");
				if(textStr.length !=0)
				{
					/************************************************
                     * recombine a record that was partially read from the input stream
					 ************************************************/
					if(partialResponseStr != null)
					{
						textStr[0] =partialResponseStr+textStr[0];  
						partialResponseStr = null; 
					}
					/*************************************
					 * if a split occurs, the left hand side is copied across
					 * the rhs is cached for writing later
					 *************************************/
					if(!replyStr.endsWith("\r\n"))
					{
						partialResponseStr = textStr[textStr.length - 1];
						 /************************************
						  * Ignore the trailing prompt, its a record pattern on its own
						  ***********************************/
						 if(partialResponseStr.equals(">")) partialResponseStr=null;
						 else textStr[textStr.length - 1] = "";             // we are half way through a record                                  
					}

					/*************************************
					 * pass the lines on to the command reply
					 *************************************/
					 for(String s: textStr)
					 {
						 if(!s.equals("")) cmd.addReplyStr(s); 
						 // The prompt line is added to the reply and ends reading. Any lines after
						 // it in the same frame are dropped.
						 if(s.equals(">"))
						 {
							 replyDone=true;
							 break;
						 }
					 }
				}
				else replyDone = true;	//nothing left to process, so we are done
		 }while(!replyDone);
		
		/*************************************************************************
		 * we can safely close the socket down here 
		 * if the socket was already open before this command, then don't close it here
		 *************************************************************************/
		 if(!wasOpen) closeSocket();
	}

	 
	@Override
	public boolean openForStream()
	{
		boolean retVal = true;
		devicePort = port;
		if(devicePort ==-1) devicePort = tcpPort;
		// Streaming is flagged before opening so no close can run in between. The pending delayed
		// close is also cancelled. If the open fails, the flag is cleared again.
		setStreaming(true);
		
		disableDelayedClose();
		if(!socketIsOpen()) try
		{openSocket();}
		catch (IOException e)
		{e.printStackTrace();retVal = false; setStreaming(false);}
		
		/*
	     * dump a continuify request down the wire
	     */
	    if(isStreaming())
	    {
	    	sendStreamContinue();
	    	retVal = true;
	    }
		
	    
		return retVal;
	}
	
	@Override
	public void closeStream()
	{
		setStreaming(false);
	 	if(streamSocket != null) try
	 	{closeSocket();}
	 	catch (IOException e)
	 	{e.printStackTrace();}
	}

	@Override
	public DeviceDataBuffer readStream()
	{
		byte[] buf = null;
		int bytesRead =0;
		int approxLen = 0;
		
		DeviceDataBuffer ddBuff = new DeviceDataBuffer();
		boolean dataRead = false;
		try
		{
			// Any read error or timeout, and a read that gives no whole frame, all return null. A
			// frame is returned as a copy of its payload.
			buf = readTCP();
			if(buf!=null && buf.length>0)
			{
				dataRead = true;
				bytesRead = buf.length;
			}
		}
		catch(SocketTimeoutException e)
		{
			/***********************************
			 * socket blocked for read so return null for a timeout
			 ***********************************/
			dataRead = approxLen > 0;
		}
		catch(IOException e)
		{
		}
		 if(dataRead)
		 {
			 ddBuff.len = bytesRead;
			 if(ddBuff.len >0)
			 {
				 ddBuff.buffer = Arrays.copyOf(buf, buf.length);
				 return ddBuff;
			 }
			 else return null;
		 }
		 
		return null;
	}

	@Override
	public void sendSyncAck()
	{
		try
		{
			writeTCP(new byte[]{(byte)0xFF, (byte)(0x01)});
		}
		catch (IOException e)
		{e.printStackTrace();}
	}

	@Override
	public void sendStreamContinue()
	{
	}

	private int getDelayCloseTimer()
	{
		return delayCloseTimer;
	}

	private void setDelayCloseTimer(int delayCloseTimer)
	{
		this.delayCloseTimer = delayCloseTimer;
	}

	@Override
	public boolean isStreaming()
	{
		return isStreaming;
	}

	private void setStreaming(boolean isStreaming)
	{
		this.isStreaming = isStreaming;
	}
	
	/*
	 * Set a flag to force the socket to close rather than being pooled
	 */
	@Override
	public void setForceCloseFlag()
	{
		if(streamSocket!=null)
		{
			streamSocket.setForceSocketClose(true);
		}
	}
	} //END OF INFOBLOCK CLASS







}
