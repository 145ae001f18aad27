/*
 * Drives a streaming power-measurement device: enableStreamReceive opens the stream and takes the
 * command lock, and each received packet then arrives at streamEvent. The first valid packet is a
 * 4-byte header whose format bits build an ordered list of word decoders in setDecodeParameters.
 * processData then runs that list over 2-byte words to fill fixed-length stripes, adds computed
 * power slots, and pushes each stripe into the striped buffer. internalCommand serves text and
 * binary reads of buffered stripes, status queries and header/resample settings. A one-byte status
 * at the end of an odd-length packet can stop the stream, which releases the lock, or start a sync
 * handshake that re-acquires it.
 */
package src.com.quarch.devicePPM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.beStream.StreamBufferStriped;
import src.com.quarch.beStream.StreamDataReadyListener;
import src.com.quarch.beStream.StreamEventListener;
import src.com.quarch.beStream.StreamFactory;
import src.com.quarch.beStream.StreamStatusCodes;
import src.com.quarch.beStreamData.StreamRawData;
import src.com.quarch.deviceInterface.DeviceListEntry;
import src.com.quarch.devices.BaseStreamDevicePPM;
import src.com.quarch.devices.DeviceDataBuffer;
import src.com.quarch.utils.DebugUtil;

public class HDPPM extends BaseStreamDevicePPM implements StreamEventListener {

	private static final int bihDataHeaderSize = 4;						// header size: 4 words in "stream bin" replies, 4 bytes in the stream

	private final StreamRawData instanceRawData = new StreamRawData(0L,false,null);
	private byte [] dataArray = new byte[1];
	/**
	 * Four-word header of a binary reply, written little-endian at offset 0: [0] data start in
	 * words, [1] words per record, [2] record count, [3] record number of the first stripe.
	 */
	private final int [] firstRecord = new int[4];
	
	/**
	 * Read position in streamData; each decoded word advances it by two bytes.
	 */
	private int streamDataIdx;
	private byte [] streamData = null;
	
	StreamHeader streamHeader;
	
	/**
	 * Number of ints per decoded stripe: one per enabled channel plus any power slots added in
	 * setDecodeParameters.
	 */
	private int sliceLength; 
	
	/**
	 * Position in decodeBufferFunctions. It is kept across packets, so a stripe may begin in one
	 * packet and end in the next.
	 */
	private int decodeBufferFunctionsIdx;
	private List<DecodeBufferFunction> decodeBufferFunctions = new ArrayList<>();
	
	private int decodedStripeIdx;
	private int [] decodedStripe;
	/**
	 * ORed from every voltage and current-high word of a stripe, and cleared before the first word
	 * of the next one.
	 */
	private boolean stripeTrigger = false;
	
	private boolean syncPacketActive = false;
	private boolean waitPacketAfterSync = false;
	
	private boolean running = false;
	
	/**
	 * Number of 0x63 status bytes tolerated before the stream is stopped as a comms failure.
	 */
	private final int syncRetryCountReset = 10;
	private int syncRetryCount = syncRetryCountReset;

	private int debugSkipCount = 0;
	
	public HDPPM (DeviceListEntry dle) 
	{
		myDle = dle;

		setHasREST (true);
		setHasSerial (false);
		setHasStream (true);
		setHasTelnet (false);
		setHasUDP (true);
		setHasUSB (true);

		myDle.deviceInfo.cmdBufferSize = 512;

		myDle.deviceInfo.streamBufferSize = 512;
		streamStatusCode = StreamStatusCodes.STOPPED;
		
		streamBuffer = new StreamBufferStriped();
		
		getDeviceOptions().put ("Conf:Out:Mode", null);

		// vMax = 2^14 = 16384 and cMax = 2^24 = 16777216, so pMax = 2^38 / 1000 = 274877906 after
		// long division, and the total-power maximum is twice that, 549755812.
		long vMax = (int)Math.pow(2, 14);
		long cMax = (int)Math.pow(2, 24);
		long pMax = vMax * cMax / 1000;
		setTheoreticalPPMMaximums ( vMax, cMax, vMax, cMax, pMax, pMax, pMax+pMax);
	}


	@Override
	public void enableStreamReceive() {
		
		boolean startOkay = false;
		
		// If the stream cannot be opened, nothing is started and no state changes.
		if (myDle.deviceInfo.openForStream())
		{
			try
			{
				// The command lock stays held for the life of the stream and is released only on a
				// stop status, a sync status, or a failed start.
				myDle.deviceInfo.cmdLock.acquireUninterruptibly();

				streamBase = StreamFactory.getInstance().createNewStream(myDle);
				streamBase.streamEventInitiater.addListener(this);

				streamThread = new Thread (streamBase);
				
				// Reset so that the first packet from the new stream is parsed as a header, not as
				// data.
				streamState = StreamState.waitHeader;
				streamBuffer.clear();
				streamHeader = null;
				streamThread.start();
				running = true;
				startOkay = true;
			}
			finally
			{
				// There is no catch, so an exception still propagates, but only after the stream
				// has been closed and the lock released.
				if (!startOkay) 
				{
					myDle.deviceInfo.closeStream();
					myDle.deviceInfo.cmdLock.release();
				}
				else
				{
					streamStatusCode = StreamStatusCodes.RUNNING;
				}
			}
		}
	}

	@Override
	public void disableStreamReceive() 
	{
		// The code is set to STOPPED only when it was RUNNING, so a specific stop reason set
		// earlier is kept. Listeners get one final event before streamBase is dropped.
		myDle.deviceInfo.closeStream();

		if (streamStatusCode == StreamStatusCodes.RUNNING)
		{
			streamStatusCode = StreamStatusCodes.STOPPED;
		}

		streamBase.fireDataReadyEvent(streamStatusCode, streamBuffer.size());
		streamBase.stop();
		streamBase = null;
		
		running = false;
	}

	@Override
	public boolean internalCommand(CmdStruct cmd) {
		
		// Caps the number of stripes a single text or binary read may return.
		final int maxReadStripes	= 3072;
		// Line breaks are removed and matching is done on the lower-cased text, so the command
		// keywords are case-insensitive.
		String sCmd = cmd.command.replaceAll("(\\r|\\n)", "");

		if (sCmd.toLowerCase().equals("stream?")) {	
			cmdStreamQuery(cmd);
		}
		else if (sCmd.toLowerCase().startsWith("stream text")) {
			cmdStreamText(cmd, maxReadStripes);
		}
		else if (sCmd.toLowerCase().startsWith("stream bin")) {
			cmdStreamBin(cmd, maxReadStripes);
		}
		else if (modePowerCmd(sCmd, cmd)) {
			// handled by modePowerCmd
		}
		else if (sCmd.toLowerCase().startsWith("stream mode header v3")) {
			basePPM.headerVersion = PPMHeaderVersion.V3;
			cmd.response.add("OK");
			cmd.response.add(">");
			cmd.action = 333;
		}
		else if (sCmd.toLowerCase().startsWith("stream mode header v2")) {
			basePPM.headerVersion = PPMHeaderVersion.V2;
			cmd.response.add("OK");
			cmd.response.add(">");
			cmd.action = 333;
		}
		else if (sCmd.toLowerCase().startsWith("stream mode header v1")) {
			basePPM.headerVersion = PPMHeaderVersion.V1;
			cmd.response.add("OK");
			cmd.response.add(">");
			cmd.action = 333;
		}
		else if (sCmd.toLowerCase().startsWith("stream mode header?")) {
			cmd.response.add(basePPM.headerVersion.getCode()); 
			cmd.response.add(">");
			cmd.action = 333;
		}
		else if (sCmd.toLowerCase().startsWith("stream mode resample?")) {
			cmd.response.add(basePPM.getRequestedResample()); 
			cmd.response.add(">");
			cmd.action = 333;
		}
		else if (sCmd.toLowerCase().startsWith("stream mode resample")) {
			if (running) {
				cmd.response.add("FAIL: Cannot Change While Stream Running");
			}
			else 
			{
				String nStr=sCmd.trim();				
				// Takes the last space-separated token as the value, for example "stream mode
				// resample 10" gives "10". If the last space lies inside the prefix, there is no
				// argument and the value becomes empty, which then goes through validation.
				int pos = nStr.lastIndexOf(" ");
				if (pos < "stream mode resample".length())
					nStr = "";
				else
					nStr = nStr.substring(pos+1);
				if (nStr.toLowerCase().equals("off")) {
					basePPM.setRequestedResample("off");
					cmd.response.add("OK"); 
				}
				else if (basePPM.setValidatedRequestedResample (nStr))
					cmd.response.add("OK");
				else {
					cmd.response.add("FAIL: Bad Value ("+nStr+")");
				}
			}
			cmd.response.add(">");
			cmd.action = 333;
		}
	

		// Only branches that set action 333 count as handled; any other command returns false.
		if (cmd.action == 333) 
			return true;
		else
			return false;
	}	

	/**
	 * Reports the status label, then the buffered-stripe count against the buffer's capacity, then
	 * the prompt.
	 */
	private void cmdStreamQuery(CmdStruct cmd)
	{
		switch (streamStatusCode)
		{
			case STOPPED:
			{
				cmd.response.add("Stopped:");

				break;
			}
			case RUNNING:
			{
				cmd.response.add("Running");

				break;
			}
			case StoppedUser:
			{
				cmd.response.add("Stopped: User");

				break;
			}
			case StoppedOverrun:
			{
				cmd.response.add("Stopped: Overrun");

				break;
			}
			case StoppedOverTemp:
			{
				cmd.response.add("Stopped: Over Temperature");

				break;
			}
			case StoppedCommsFailure:
			{
				cmd.response.add("Stopped: Comms Failure");

				break;
			}
			default: break;
		}

		if ( streamBuffer != null)
		{
			cmd.response.add("Stripes Buffered: " + Integer.toString(streamBuffer.size()) + " of " + Integer.toString(streamBuffer.getMaxRamStripes()));
		}
		else
		{
			cmd.response.add("Stripes Buffered: 0");
		}
		cmd.response.add(">");

		cmd.action = 333;
	}

	/**
	 * Returns each array's length, not its contents; for example [[1,2],[3]] gives [2,1].
	 */
	public static int[] convertIntegers(List<int[]> dataList)
	{
		int[] ret = new int[dataList.size()];
		
		for(int i=0;i < ret.length;i++)
		{
			ret[i] = dataList.get(i).length;
		}

		return ret;
	}

	/**
	 * Writes each int as four little-endian bytes. The caller must leave room for ints.length*4
	 * bytes from startIdx.
	 */
	private void intAtoByteA (int [] ints, byte[] bytes, int startIdx)
	{
		for (int i = 0; i < ints.length; i++)
		{
			bytes[startIdx++] = (byte) (ints[i]       & 0x00ff);
			bytes[startIdx++] = (byte) ((ints[i]>> 8) & 0x00ff);
			bytes[startIdx++] = (byte) ((ints[i]>>16) & 0x00ff);
			bytes[startIdx++] = (byte) ((ints[i]>>24) & 0x00ff);
		}
	}
	
	private void cmdStreamBin(CmdStruct cmd, int maxReadStripes)
	{
		// The command text is not parsed here; the binary read drains up to maxReadStripes
		// stripes.
		int maxStripes = maxReadStripes;
		
		// Sized for up to 8 words per stripe: (4 + 3072*8) * 4 = 98320 bytes. The array is
		// reallocated only if its length differs.
		int requiredArrayLength = (bihDataHeaderSize + maxReadStripes * (2+4+2) ) * 4;	//'x' words, each of 4 bytes 
		if (dataArray.length != requiredArrayLength)
		{
			dataArray = new byte[requiredArrayLength];
		}

		int dataArrayIdx = bihDataHeaderSize*4;
		
		firstRecord[3] = 0;		// rec no
		firstRecord[2] = 0;		// record count
		firstRecord[1] = 0;		// words per record
		firstRecord[0] = bihDataHeaderSize;		// data start

		if (maxStripes > 0 && maxStripes <= maxReadStripes)
		{
			StreamRawData rawData = streamBuffer.getOldestStripe(instanceRawData);
			
			if (rawData != null)
			{
				// Sized from the first stripe; every later stripe is written with this same word
				// count.
				int [] raw = new int [rawData.sizeOfToArrayMinusRecNo()];

				while (maxStripes > 0 && rawData != null)
				{
					// The post-increment is zero only for the first stripe, so record [3] holds
					// that stripe's number.
					if (firstRecord[2]++ == 0) firstRecord[3] = rawData.getRecNo();
					
					rawData.toArrayMinusRecNo(raw);
					firstRecord[1] = raw.length;

					intAtoByteA(raw, dataArray, dataArrayIdx);
					
					dataArrayIdx += (raw.length*4);
					--maxStripes;

					rawData = streamBuffer.getOldestStripe(instanceRawData);
				}
			}
			
			// The response list is cleared so the reply is the byte array alone. Its length is 16
			// + stripes*words*4; for example, 2 stripes of 6 words give 64 bytes.
			cmd.response.clear();
			
			intAtoByteA(firstRecord, dataArray, 0);

			cmd.bArray = Arrays.copyOf(dataArray, dataArrayIdx);
		}
		else
		{
			cmd.response.add ("Valid Range: 1 to " + Integer.toString(maxReadStripes));
			cmd.response.add(">");
		}

		cmd.action = 333;
	}

	private void cmdStreamText(CmdStruct cmd, int maxReadStripes)
	{
		int maxStripes = -1;

		// substring(11) drops the 11-character "stream text" prefix. "header", "all", a number, or
		// anything unparsable (which becomes -1 and so the range message) selects the reply.
		if (cmd.command.substring(11).trim().startsWith("header"))
		{
			getStreamHeader(cmd);
			cmd.response.add(">");
		}
		else
		{
			cmd.debugFilterLongReply = true;

			if (cmd.command.substring(11).trim().startsWith("all"))
			{
				maxStripes = maxReadStripes;
			}
			else
			{
				try
				{
					maxStripes = Integer.parseInt(cmd.command.substring(11).trim());
				}
				catch (NumberFormatException e)
				{
					maxStripes = -1;
				}
				catch(StringIndexOutOfBoundsException e1)
				{
					maxStripes = -1;
				}
			}

			if (maxStripes > 0 && maxStripes <= maxReadStripes)
			{
				cmd.stringBuilder = null;

				cmd.response.add(">");

				StringBuilder sb = new StringBuilder();

				// Each stripe goes both into the response list and into the builder. If the buffer
				// empties early, "eof" is added and the loop stops.
				while (maxStripes > 0)
				{
					StreamRawData rawData = streamBuffer.getOldestStripe();

					if (rawData == null)
					{
						sb.append("eof\r\n");

						break;
					}
					else
					{
						cmd.response.add(rawData.asText());
						rawData.toSB(sb);
					}

					sb.append("\r\n");


					--maxStripes;
				}

				sb.append(">");

				cmd.stringBuilder = sb;
			}
			else
			{
				cmd.response.add ("Valid Range: 1 to " + Integer.toString(maxReadStripes));
				cmd.response.add(">");
			}
		}

		cmd.action = 333;
	}

	@Override
	public int getStreamData(byte[] outBuffer, int maxLen) 
	{
		// Always returns 0 and leaves outBuffer untouched.
		return 0;
	}

	@Override
	public boolean getStreamHeader(CmdStruct cmd) {
		// Fails until streamEvent has parsed a header and marked it valid.
		if (streamHeader == null || streamHeader.isValid == false)
		{
			cmd.response.add ("Header Not Available");
				
			return false;
		}
		else
		{
			ArrayList<String> sList = getStreamHeaderStrings();
			for(String s :sList)
			{
				cmd.response.add(s);
			}
		}	
		return true;
	}

	@Override
	public ArrayList<String> getStreamHeaderStrings() {
		ArrayList<String> headerStrs = new ArrayList<String>();

		// Legacy lines are added only for header versions V1 and V2; the extended lines are always
		// added. streamHeader must be non-null here.
		if (basePPM.headerVersion == PPMHeaderVersion.V1 || basePPM.headerVersion == PPMHeaderVersion.V2) {
			basePPM.getLegacyHeaderStrings (headerStrs, streamHeader.version, streamHeader.format, streamHeader.average);
		}

		basePPM.getExtendedHeaderStrings (headerStrs, streamHeader.version, streamHeader.format, streamHeader.average);

		return headerStrs;
	}
	
	private boolean isHeaderValid()
	{
		boolean retVal = false;
		
		// Accepts a packet of at least two bytes whose first byte is 0x05.
		if (streamData.length > 1 && streamData[0] == (byte)0x05)
		{
			retVal = true;
		}
		
		return retVal;
	}
	
	@Override
	public void streamEvent(DeviceDataBuffer ddBuff) {
		
		streamData = ddBuff.buffer;
		
		switch (streamState)
		{
			case waitHeader:
			{
				// An invalid or short header leaves the state at waitHeader, and the packet is
				// dropped.
				if (isHeaderValid())
				{
					if (processHeader())
					{
						setDecodeParameters();
						basePPM.sanityCheckResample();
						// The stripe length passed here includes the computed power slots.
						streamBuffer.configureResampling(basePPM.isResamplingActive(), basePPM.devicePerioduS, basePPM.requestedResampleuS, decodedStripe.length);
						streamState = StreamState.waitData;
						streamHeader.isValid = true;
					}
				}
				
				// After a header is accepted, any bytes past the 4-byte header fall through into
				// waitData and are decoded as data from the same packet. A header-only packet
				// stops at break.
				if (streamState == StreamState.waitData && streamData.length > bihDataHeaderSize)
				{
					streamData=Arrays.copyOfRange(ddBuff.buffer, bihDataHeaderSize, ddBuff.buffer.length);
				}
				else
				{
					break;
				}
			}
			
			// The interlocking cases are deliberate
			
			case waitData:
			{
				processData ();
				
				break;
			}
			
			default:
			{	
				break;
			}		
		}
	}
	
	private boolean processHeader()
	{
		// The StreamHeader constructor reads bytes 0, 2 and 3, so at least four bytes are needed.
		if (streamData.length >= bihDataHeaderSize)
		{
			streamHeader = new StreamHeader (streamData);
		}
		else
		{
			streamHeader = null;
		}
		
		if (streamHeader != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Little-endian word whose high byte keeps only its low 6 bits. For example, bytes 0x34, 0x52
	 * give 0x34 + (0x12 << 8) = 0x1234, so values range from 0 to 16383.
	 */
	private int decodeStreamWord()
	{
		int retVal;
		
		retVal = streamData[streamDataIdx] & 0x00ff;
		
		streamDataIdx++;	
		
		int tmp = streamData[streamDataIdx] & 0x003f;
		retVal += tmp << 8;
		
		streamDataIdx++;
		
		return retVal;
	}

	/**
	 * Reads bit 0x40 of the word's high byte before decodeStreamWord advances the index, so it
	 * must be called first.
	 */
	private void testAndSetStripeTrigger()
	{
		stripeTrigger |= (streamData[streamDataIdx + 1] & 0x40) != 0;
	}
	
	private void decodeVoltageWord()
	{
		testAndSetStripeTrigger();
		
		decodedStripe[decodedStripeIdx] = decodeStreamWord();
		
		decodedStripeIdx++;
	}
	
	/**
	 * Stores the word times 4096 without advancing the slot; the following low-word step adds to
	 * the same slot. For example, hi 3 and lo 100 give 12288 + 100 = 12388.
	 */
	private void decodeCurrentHiWord()
	{
		testAndSetStripeTrigger();
		
		decodedStripe[decodedStripeIdx] = decodeStreamWord() << 12;
	}
	
	private void decodeCurrentLowWord()
	{
		decodedStripe[decodedStripeIdx] = decodedStripe[decodedStripeIdx] + decodeStreamWord();
		
		decodedStripeIdx++;
	}
	
	private void setDecodeParameters()
	{
		basePPM.voltUnits 			= "mV";
		basePPM.currentUnits 		= "uA";
		basePPM.powerUnits			= "uW";
		// Period is 4 µs times 2^average; for example, average 3 gives 32.
		basePPM.devicePerioduS		= (int)Math.pow(2, streamHeader.average) * 4;
		basePPM.have5vV				= -1;
		basePPM.have5vA				= -1;
		basePPM.have12vV			= -1;
		basePPM.have12vA			= -1;
		basePPM.v5Power  			= null;
		basePPM.v12Power 			= null;
		basePPM.totalPowerData		= null;
		
		// Decoding restarts at a stripe boundary for the new header.
		streamDataIdx 				= 0;
		decodeBufferFunctionsIdx 	= 0;
		decodedStripeIdx 			= 0;
		sliceLength 				= 0;
		
		decodeBufferFunctions.clear();
		
		// Bits 0x08, 0x04, 0x02 and 0x01 add slots in that fixed order. With format 0x0F, slots
		// 0–3 are channels and there are six decode steps (V, Ahi, Alo, V, Ahi, Alo). If power
		// calculation is on, slots 4 and 5 hold per-rail power and slot 6 holds the total, giving
		// sliceLength 7.
		if ((streamHeader.format & 0x0008) != 0)
		{
			basePPM.have5vV = sliceLength;
			++sliceLength;
			decodeBufferFunctions.add(new DecodeBufferFunction()
			{
				@Override public void decode()	{ decodeVoltageWord(); }
			});
		}
		
		if ((streamHeader.format & 0x0004) != 0)
		{
			basePPM.have5vA = sliceLength;
			++sliceLength;
			decodeBufferFunctions.add(new DecodeBufferFunction()
			{
				@Override public void decode()	{ decodeCurrentHiWord(); }
			});
			decodeBufferFunctions.add(new DecodeBufferFunction()
			{
				@Override public void decode()	{ decodeCurrentLowWord(); }
			});
		}
		
		if ((streamHeader.format & 0x0002) != 0)
		{
			basePPM.have12vV = sliceLength;
			++sliceLength;
			decodeBufferFunctions.add(new DecodeBufferFunction()
			{
				@Override public void decode()	{ decodeVoltageWord(); }
			});
		}
		
		if ((streamHeader.format & 0x0001) != 0)
		{
			basePPM.have12vA = sliceLength;
			++sliceLength;
			decodeBufferFunctions.add(new DecodeBufferFunction()
			{
				@Override public void decode()	{ decodeCurrentHiWord(); }
			});
			decodeBufferFunctions.add(new DecodeBufferFunction()
			{
				@Override public void decode()	{ decodeCurrentLowWord(); }
			});
		}
		
		if (basePPM.enablePowerCalc)
		{
			int v5powerIdx = -1;
			int v12powerIdx = -1;
			
			if (basePPM.have5vV >= 0 && basePPM.have5vA >= 0)
			{
				v5powerIdx = sliceLength++;
				basePPM.v5Power = new PowerData (basePPM.have5vV, basePPM.have5vA, v5powerIdx);
			}
			
			if (basePPM.have12vV >= 0 && basePPM.have12vA >= 0)
			{
				v12powerIdx = sliceLength++;
				basePPM.v12Power = new PowerData (basePPM.have12vV, basePPM.have12vA, v12powerIdx);
			}
			
			if (basePPM.v5Power != null && basePPM.v12Power != null)
			{
				basePPM.totalPowerData = new TotalPowerData(new int[] {v5powerIdx, v12powerIdx}, sliceLength++);
			}
		}
		
		decodedStripe = new int[sliceLength];
	}

	private void handleOneByteStatus (byte b)
	{
		switch (b)
		{
			// Codes 0x00–0x02 stop the stream and release the command lock taken at start.
			case 0x00:
			{
				streamStatusCode = StreamStatusCodes.StoppedUser;
				disableStreamReceive();
				myDle.deviceInfo.cmdLock.release();
				running = false;

				DebugUtil.debugMsgln("User Exit");

				break;
			}
			
			case 0x01:
			{
				streamStatusCode = StreamStatusCodes.StoppedOverrun;
				disableStreamReceive();
				myDle.deviceInfo.cmdLock.release();
				running = false;

				DebugUtil.debugMsgln("Overrrun");

				break;
			}
			
			case 0x02:
			{
				streamStatusCode = StreamStatusCodes.StoppedOverTemp;
				disableStreamReceive();
				myDle.deviceInfo.cmdLock.release();
                running = false;

                DebugUtil.debugMsgln("Over Temperature");
                
				break;
			}
			
			case 0x03:
			{
				DebugUtil.debugMsgln("No Valid Data");
				
				break;
			}
			
			// The lock is released here and re-acquired in processData, which then sends the sync
			// after decoding the packet.
			case 0x07:
			{
				syncRetryCount = syncRetryCountReset;
				myDle.deviceInfo.cmdLock.release();
				DebugUtil.debugMsg("7");
				syncPacketActive = true;
				break;
			}
			
			case (byte)0x63:
			{
				// The count starts at 10, so nine consecutive 0x63 codes retry the sync. The tenth
				// stops the stream, unless a 0x07 resets the count in between.
				if (--syncRetryCount > 0)
				{
					if (waitPacketAfterSync)
					{
						myDle.deviceInfo.cmdLock.release();
						
						CmdStruct frigCmd = new CmdStruct();
						frigCmd.command = "hello";
						myDle.deviceInfo.executeCommand(frigCmd);
						System.out.println ("sync unblock " +(frigCmd.response.size() > 0 ? frigCmd.response.get(0) : "no response"));

						myDle.deviceInfo.cmdLock.acquireUninterruptibly();
						System.out.println("lock acquired");
					}

					sendSync();

					try
					{
						Thread.sleep(10);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					syncRetryCount = syncRetryCountReset;
					DebugUtil.debugMsg("99");
					streamStatusCode = StreamStatusCodes.StoppedCommsFailure;
					disableStreamReceive();
					myDle.deviceInfo.cmdLock.release();
				}

				break;
			}
			
			default:
				break;	
		}
	}
	
	private void processData()
	{
		int	dataLen = streamData.length;
		
		streamDataIdx = 0;
		
		boolean dataReady = false;

		if (waitPacketAfterSync && dataLen > 0) waitPacketAfterSync = false;
		
		// an odd length means the packet ends with a one-byte status code
		
		if ((streamData.length&0x01) != 0)
		{	
			// Every byte of the packet is logged as a signed decimal value when debugging is on.
			if (DebugUtil.isEnableDebug())
			{
				String s = "";
				for (byte b : streamData)
				{
					s += (Byte.toString(b)+ " ");
				}
				DebugUtil.debugMsgln(s);
			}
			
			handleOneByteStatus(streamData[streamData.length - 1]);
			
			// The status byte is excluded so the decode loop sees only whole 2-byte words.
			dataLen--;
			
			dataReady = true;
		}

		// process the data
		
		if (dataLen > 0)
		{
			while (streamDataIdx < dataLen)
			{
				// Each decode step consumes one 2-byte word; once the last step of the list runs,
				// the stripe is complete.
				if (decodeBufferFunctionsIdx == 0) stripeTrigger = false;
				decodeBufferFunctions.get(decodeBufferFunctionsIdx).decode();

				decodeBufferFunctionsIdx++;
				if (decodeBufferFunctionsIdx >= decodeBufferFunctions.size())
				{
					decodeBufferFunctionsIdx = 0;
					decodedStripeIdx = 0;

					// Per-rail power is computed with scale 0.001 and the total with 1.0, both
					// from slots already filled in this stripe.
					if (basePPM.v5Power != null) basePPM.v5Power.calcPower( decodedStripe, 0.001 );
					if (basePPM.v12Power != null) basePPM.v12Power.calcPower( decodedStripe, 0.001 );
					if (basePPM.totalPowerData != null) basePPM.totalPowerData.calcPower( decodedStripe , 1.0);
					
					streamBuffer.add(stripeTrigger, decodedStripe);
				}
			}
			
			dataReady = true;
		}
		
		// send sync?
		
		if (syncPacketActive)
		{
			// Takes back the lock released by the 0x07 status. waitPacketAfterSync stays set until
			// the next non-empty packet arrives.
			myDle.deviceInfo.cmdLock.acquireUninterruptibly();
			
			sendSync();
			
			waitPacketAfterSync = true;
		}
		else if (dataReady && running)
		{
			sendStreamContinue();
		}

		// service listeners
		
		if (streamBase != null)
		{
			streamBase.fireDataReadyEvent(streamStatusCode, streamBuffer.size());
		}
	}
	
	@Override
	public void addDataReadyListener(StreamDataReadyListener toAdd) 
	{
		// Needs a running stream, since streamBase is created in enableStreamReceive.
		streamBase.addDataReadyListener(toAdd);
	}
	
	private void sendStreamContinue()
	{
		myDle.deviceInfo.sendStreamContinue();
	}
	
	private void sendSync()
	{
		DebugUtil.debugMsg ("Send SyncReset ");
		
		// Clearing syncPacketActive afterwards means each 0x07 causes one sync from processData.
		myDle.deviceInfo.sendSyncAck();
		
		DebugUtil.debugMsgln("Ack");
		
		syncPacketActive = false;
	}

	private class StreamHeader
	{
		int  version;
		int  average;
		int  format;
		
		boolean isValid = false;
		
		public static final int  expectedBufferSize = 4;
		
		public StreamHeader(int version, int average, int format)
		{
			this.version = version;
			this.average = average;
			this.format = format;
		}
		
		/**
		 * Bytes are copied as signed values, and byte 1 is not read.
		 */
		public StreamHeader(byte[] data)
		{
			version = data[0];
			format  = data[2];
			average = data[3];
		}
	}

	/**
	 * One step of the per-stripe decode sequence, each consuming one 2-byte stream word.
	 */
	interface DecodeBufferFunction
	{
		void decode();
	}
}
