/*
 * Drives streaming for one device. It opens the stream and decodes a binary header that describes
 * the channels and their groups. It then unpacks bit-packed sample blocks into fixed-width values
 * on pages of a paged buffer, and serves those pages to 'stream' commands as binary pages or text
 * rows. streamEvent is the entry for every received block: it decodes the header first and then
 * routes each later block to processData, which handles a trailing status byte, swaps byte pairs,
 * walks the records and hands each group to its DataGenerator. The device command lock is taken
 * when streaming starts and is released and taken again around sync status packets.
 */
package src.com.quarch.deviceMOM;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.beStream.StreamBufferStriped;
import src.com.quarch.beStream.StreamDataReadyListener;
import src.com.quarch.beStream.StreamEventListener;
import src.com.quarch.beStream.StreamFactory;
import src.com.quarch.beStream.StreamStatusCodes;
import src.com.quarch.deviceInterface.DeviceListEntry;
import src.com.quarch.devices.BaseStreamDevicePPM;
import src.com.quarch.devices.BufferPage;
import src.com.quarch.devices.DeviceDataBuffer;
import src.com.quarch.devices.PagedBuffer;
import src.com.quarch.utils.DebugUtil;

/**
 * Registers itself as the event listener of each stream it creates, so received blocks arrive
 * through streamEvent.
 */
public class MOM extends BaseStreamDevicePPM implements StreamEventListener {
   
   
   // Do we use old buffer code, or
   // new buffer code
   private final boolean useOldBuffer = false;
   
   // Members associated with wiring up and handling
   // the streaming data
   private PagedBuffer pagedBuffer = new PagedBuffer();
   /**
    * Page currently being filled by processData. It stays null until the next group record needs a
    * page, and is set back to null once the page is queued as full.
    */
   private BufferPage binaryStreamDataBuffer = null;
   /**
    * Page currently being read by the text command. It survives between calls, so a page that is
    * only partly printed is resumed by the next 'stream text' request.
    */
   private BufferPage textStreamDataBuffer = null;
   StringBuilder stripeStringBuilder = new StringBuilder();
   /**
    * Read cursor into streamData while a block is decoded; it is also reported in the
    * corrupt-block message.
    */
   private int streamDataIdx;
   private byte[] streamData = null;
   private StreamHeader streamHeader;
   /**
    * One generator, holding buffer and int stripe per group id. All three lists are indexed by the
    * group id and are rebuilt together in setDecodeParameters.
    */
   private List<DataGenerator> dataGeneratorList = new ArrayList<DataGenerator>();
   private List<HoldingBuffer> holdingBufferList = new ArrayList<HoldingBuffer>();
   private List<int[]> dataStripeList = new ArrayList<int[]>();
   
   /**
    * Upper bound in bytes of one decoded group record on a page, taken as the largest over all
    * groups. processData closes a page when less than this remains.
    */
   private int largestGroupOutSizeBytes = -1;
   
   /**
    * waitHeader until a header block decodes, then waitData for every later block;
    * enableStreamReceive sets it back to waitHeader.
    */
   protected StreamState streamState;      
   private boolean running = false;
   private long recordCount = 0;
   /**
    * Set by a sync status byte (7). The end of processData then takes the command lock and sends
    * the sync acknowledgement, which clears it.
    */
   private boolean syncPacketActive = false;
   /**
    * Set after a sync acknowledgement is sent, and cleared when the next non-empty block arrives.
    */
   private boolean waitPacketAfterSync = false;
   // Set when a corrupt data block is received; a "rec stop"
   // is then issued on the next sync
   private boolean terminalException;
   
   
   private static final int bihDataHeaderSize = 4;

   /**
    * Allowance for retry status bytes (99), counted down since the last sync byte. The count is
    * decremented before it is tested, so nine retries are made and the tenth stops the stream with
    * a comms failure.
    */
   private final int syncRetryCountReset = 10;
   private int syncRetryCount = syncRetryCountReset;
 
   
   //constructor
   public MOM(DeviceListEntry myDeviceListEntry) {
      // base constructor
      super();
      
      //set our main Device List Entry
      this.myDle = myDeviceListEntry;
      
      //set our top level interface capabilities
      this.setHasREST(true);
      this.setHasSerial(false);
      this.setHasStream(true);
      this.setHasTelnet(false);
      this.setHasUDP(true);
      this.setHasUSB(true);
      
      // Set our basePPM's header version for
      // this product Stream Header
      basePPM.headerVersion = PPMHeaderVersion.V3;
      
      // Command and stream buffer sizes
      myDeviceListEntry.deviceInfo.cmdBufferSize = 512;
      myDeviceListEntry.deviceInfo.streamBufferSize = 512;
      
      // Need to Initialise some streaming related
      // properties out of the box
      streamStatusCode = StreamStatusCodes.STOPPED;
      
      // Using the StreamBufferStriped implementation to configre
      // this device
      streamBuffer = new StreamBufferStriped();       
   }
   
   
   
   /**
    * Opens the stream, creates and starts a stream thread, and resets all decode state so the next
    * block is treated as a header. It does nothing when openForStream fails. The command lock
    * taken here stays held while streaming and is handed back only on sync, on stop, or here if
    * setup does not finish.
    */
   @Override
   public void enableStreamReceive() {
      boolean startOkay = false;
      
      //Create a new Stream Object for this device
      if (myDle.deviceInfo.openForStream()) {
         try {
            // Acquired before the stream exists, so no command can interleave with the start of
            // streaming.
            myDle.deviceInfo.cmdLock.acquireUninterruptibly();
            streamBase = StreamFactory.getInstance().createNewStream(myDle);
            streamBase.streamEventInitiater.addListener(this);
            streamThread = new Thread(streamBase);
            // Decode state is reset before the thread starts, so the first block delivered is
            // parsed as a header and no page or header from an earlier run is reused.
            streamState = StreamState.waitHeader;
            streamBuffer.clear();
            pagedBuffer.clear();
            binaryStreamDataBuffer = null;
            this.terminalException = false;
            streamHeader = null;
            
            // launch the thread
            streamThread.start();
            
            //setup our internal flags
            running = true;
            recordCount = 0;
            
            startOkay = true;
            
         } finally {
            // startOkay is set only after every step has succeeded. An exception anywhere in the
            // try therefore reaches this branch, which closes the stream and gives the lock back.
            if (!startOkay) {
               // Still holding the cmdLock, but streaming failed
               // to start so clean up and raise the lock count again
               myDle.deviceInfo.closeStream();
               myDle.deviceInfo.cmdLock.release();               
            } else {
               //sucessfully popen'd the streaming socket
               streamStatusCode = StreamStatusCodes.RUNNING;
            }
         }
      }
   }

   /**
    * Closes the stream and turns RUNNING into STOPPED, keeping any more specific stop code already
    * set. It then fires a last data-ready event with the buffered stripe count, and stops and
    * drops the stream object. streamBase must be non-null, so this must follow a successful
    * enableStreamReceive.
    */
   @Override
   public void disableStreamReceive() {

      myDle.deviceInfo.closeStream();
      
      if (streamStatusCode == StreamStatusCodes.RUNNING) {
         streamStatusCode = StreamStatusCodes.STOPPED;
      }
      
      //fire the final listener event
      streamBase.fireDataReadyEvent(streamStatusCode, streamBuffer.size());
      
      //clean up the stream object
      streamBase.stop();
      // After this, streamBase is null. processData checks for that before firing its event, and
      // addDataReadyListener needs a stream to exist.
      streamBase = null;
      running = false;
   }
   
   
   /**
    * Handles the three 'stream mode power' settings and the query. 'total' sets both flags,
    * 'enable' sets only enablePowerCalc, and 'disable' clears both. The query reports Total,
    * Enabled or Disabled. For any other command it returns false and leaves cmd untouched.
    */
   @Override
   protected boolean modePowerCmd(String sCmd, CmdStruct cmd) {
      boolean retVal = true;
      
      //see if this is a enable, disable, of power outputs request
      if (sCmd.toLowerCase().startsWith("stream mode power total")) {
         // DataGenerator and StreamHeader.getAsXML read these flags live. The page-space bound in
         // setDecodeParameters uses only their values at the time the header was decoded.
         basePPM.enableTotalPowerCalc = true;
         basePPM.enablePowerCalc = true;
         cmd.response.add("OK");
         cmd.response.add(">");
         cmd.action = 333;
      } else if (sCmd.toLowerCase().startsWith("stream mode power enable")) {
         basePPM.enableTotalPowerCalc = false;
         basePPM.enablePowerCalc = true;
         cmd.response.add("OK");
         cmd.response.add(">");
         cmd.action = 333;
      } else if (sCmd.toLowerCase().startsWith("stream mode power disable")) {
         basePPM.enableTotalPowerCalc = false;
         basePPM.enablePowerCalc = false;
         cmd.response.add("OK");
         cmd.response.add(">");
         cmd.action = 333;
      } else if (sCmd.toLowerCase().startsWith("stream mode power?")) {
         if (basePPM.enablePowerCalc) {
            if (basePPM.enableTotalPowerCalc) {
               cmd.response.add("Total");
            } else {
               cmd.response.add("Enabled");            
            }
         } else {
            cmd.response.add("Disabled");            
         }
         cmd.response.add(">");
         cmd.action = 333;

      } else {
         //dont know the command, so set (or re-set) the returned value
         retVal = false;
      }
      return(retVal);
   }
 
      
   /**
    * Dispatches the 'stream' commands handled by this device, matching case-insensitively after CR
    * and LF are removed. Each handled branch sets cmd.action to 333, and the result is true
    * exactly when action is 333 at the end, so an unrecognised command returns false. Header v3 is
    * accepted; v1 and v2 get a FAIL reply but still count as handled.
    */
   @Override
   public boolean internalCommand(CmdStruct cmd) {
      // Largest stripe count one 'stream text' request may ask for; 'all' means this many.
      int maxReadStripes = 3072;
      String sCmd = cmd.command.replaceAll("(\\r|\\n)", "");
      if (sCmd.toLowerCase().equals("stream?")) {
         cmdStreamQuery(cmd);
      } else {      
         if (sCmd.toLowerCase().startsWith("stream text")) {
            cmdStreamText(cmd, maxReadStripes);
         } else if (sCmd.toLowerCase().startsWith("stream bin")) {
            cmdStreamBin(cmd, maxReadStripes);
         } else {
            // Dont know the command attempt to do something
            if (!modePowerCmd(sCmd, cmd)) {
               if (sCmd.toLowerCase().startsWith("stream mode header v3")) {
                  basePPM.headerVersion = PPMHeaderVersion.V3;
                  cmd.response.add("OK");
                  cmd.response.add(">");
                  cmd.action = 333;
               } else if (sCmd.toLowerCase().startsWith("stream mode header v2")) {
                  cmd.response.add("FAIL: Mode Not Supported");
                  cmd.response.add(">");
                  cmd.action = 333;
               } else if (sCmd.toLowerCase().startsWith("stream mode header v1")) {
                  cmd.response.add("FAIL: Mode Not Supported");
                  cmd.response.add(">");
                  cmd.action = 333;
               } else if (sCmd.toLowerCase().startsWith("stream mode header?")) {
                  cmd.response.add(basePPM.headerVersion.getCode());
                  cmd.response.add(">");
                  cmd.action = 333; 
               }
            }
         }
      }
      if (cmd.action == 333) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Replies with a line for the current stream status code, then the number of buffered stripes,
    * then the '>' end mark. A status code without a case adds no status line.
    */
   private void cmdStreamQuery(CmdStruct cmd) {
      switch (streamStatusCode) {
      case STOPPED:
         cmd.response.add("Stopped:");
         break;
      case RUNNING:
         cmd.response.add("Running");
         break;
      case  StoppedUser:
         cmd.response.add("Stopped: User");
         break;
      case StoppedOverrun:
         cmd.response.add("Stopped: Overrun");
         break;
      case StoppedOverTemp:
         cmd.response.add("Stopped: Over Temperature");
         break;
      case StopppedFixtureDisconnect:
         cmd.response.add("Stopped: Fixture Disconnect");
         break;
      case StoppedCommsFailure:
         cmd.response.add("Stopped: Comms Failure");
         break;
      default:
         break;
      }
   
      // The 'of' figure is the buffer's RAM stripe capacity.
      if (streamBuffer != null) {
         cmd.response.add("Stripes Buffered: " + Integer.toString(streamBuffer.size()) + 
               " of " + Integer.toString(streamBuffer.getMaxRamStripes()));
      } else {
         cmd.response.add("Stripes Buffered: 0");
      }
      
      //add to end mark
      cmd.response.add(">");
   
      //set the CMD action      
      cmd.action = 333;
   }

   /**
    * Returns the length of each array in the list, in list order, not the values themselves. For
    * example, [[1,2,3],[4]] gives [3,1], and an empty list gives an empty array.
    */
   public static int[] convertIntegers(List<int[]> dataList)
   {
       int[] ret = new int[dataList.size()];
       for (int i=0; i < ret.length; i++)
       {
           ret[i] = dataList.get(i).length;
       }
       return ret;
   }

   /**
    * Writes each int as four bytes, least significant first, starting at startIdx, so 0x01020304
    * becomes 04 03 02 01. bytes needs room for 4 * ints.length bytes from startIdx, or an
    * ArrayIndexOutOfBoundsException is thrown.
    */
   private void intAtoByteA(int[] ints, byte[] bytes, int startIdx) {
      for (int i = 0; i < ints.length; i++) {
         bytes[startIdx++] = (byte) (ints[i] & 0xFF);
         bytes[startIdx++] = (byte) ((ints[i] >> 8) & 0xFF);
         bytes[startIdx++] = (byte) ((ints[i] >> 16) & 0xFF);
         bytes[startIdx++] = (byte) ((ints[i] >> 24) & 0xFF);         
      }
   }
   
   /**
    * Hands the next full page to the command as its binary reply, rewound to its start. When no
    * full page is queued, it takes an empty page, writes the int 5 and the int 8, and limits the
    * page to those 8 bytes, so the reply carries only that pair. Exceptions are printed and leave
    * cmd.action as it was.
    */
   private void cmdStreamBin(CmdStruct cmd, int maxReadStripes) {
      try {
         // Dont need to worry about sizing the ByteBuffer here
         // as it is the job of the pagedBuffer to give us an
         // appropriately sized ByteBuffer to contain our headers
         // and our stripe content.
         BufferPage page = pagedBuffer.getFullBufferPage();
         if (page != null) {
            // Let's verify this is correct from the perspective this is
            // a straight binary command and the page is a BIH based page
            page.getData().rewind();
            int code = page.getData().getInt();
            if (code != 5) {
               page.getData().rewind();
            }
            page.getData().rewind();
            cmd.cmBuffer = page;
            
         } else {
            // We may have not Full pages, however if we have a DIH
            // we dont actually have any free space.  So grab a 
            // page, add our DIH and send it an empty data portion
            BufferPage empty = pagedBuffer.getEmptyBufferPage();
            // Pages filled by processData begin with the same int 5; there the second int is -1,
            // and per-group entry counts follow.
            empty.getData().putInt(5);
            empty.getData().putInt(8);
            empty.getData().limit(8);
            empty.getData().rewind();
            cmd.cmBuffer = empty;
            
         }
         cmd.action = 333;

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Adds the decoded header as XML lines, or 'Header Not Available' before a header has been
    * decoded. It returns true in both cases and adds no '>' mark; cmdStreamText adds that.
    */
   @Override
   public boolean getStreamHeader(CmdStruct cmd) {
      if (streamHeader != null && streamHeader.isValid) {
         List<String> sList = streamHeader.getAsXML();
         for (String s : sList) {
            cmd.response.add(s);
         }
      } else {
         cmd.response.add("Header Not Available");        
      }
      //setpart of the command reponse "correct"
      return true;
   }
   
   /**
    * Builds a header XML list from comma-separated channel lines, where field 0 is the name, field
    * 1 the units and field 3 the bit width. Units ending in V or A give the group voltage or
    * current; otherwise the units text itself is used as the group. Periods and legacy values are
    * written as fixed numbers.
    */
   private List<String> decodeRecChannelsResponse(List<String> cmdResponse) {
      List<String> headerStrs = new ArrayList<String>();
      
      headerStrs.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
      headerStrs.add("<header>");
      
      headerStrs.add("<version>V3</version>");
      String devicePeriod;
      if (basePPM.isResamplingActive()) {
         devicePeriod = Integer.toString(basePPM.requestedResampleuS) + "us";
      } else {
         devicePeriod = Integer.toString(basePPM.devicePerioduS) + "us";
      }
      headerStrs.add("<devicePerioduS>" + "131072" + "us" +"</devicePerioduS>");
      headerStrs.add("<mainPeriod>131072us</mainPeriod>");

      headerStrs.add("<legacyVersion>" + Integer.toString(99) + "</legacyVersion>");
      headerStrs.add("<legacyFormat>" + Integer.toString(99) + "</legacyFormat>");    
      headerStrs.add("<legacyAverage>" + Integer.toString(32768) + "</legacyAverage>");
      headerStrs.add("<channels>");
      
      int dataPosition = 1;
      for (String str : cmdResponse) {
         String [] parts = str.split(",");
         // Lines with fewer than four fields are skipped and take no data position.
         if (parts.length < 4) {
            continue;
         }
         
         String groupName;
         if (parts[1].endsWith("V")) {
            groupName = "voltage";
         } else if (parts[1].endsWith("A")) {
            groupName = "current";
         } else {
            groupName = parts[1];
         }
         
         try {
            int bitWidth = Integer.parseInt(parts[3]);
            // Signed range limit: a width of 16 gives 2^15 = 32768.
            long maxValue = (long) Math.pow(2, bitWidth - 1);

            basePPM.addChannelStrings(
                  headerStrs, 
                  parts[0],
                  groupName, 
                  parts[1], 
                  maxValue,
                  dataPosition++);
         } catch (Exception e) {
            // A width that does not parse skips the line. dataPosition is incremented only after a
            // successful parse, so positions stay consecutive.
            continue;
         }
      }
      
      headerStrs.add("</channels>");
      headerStrs.add("</header>");
      return(headerStrs);

   }

   
   /**
    * Serves 'stream text <n>', 'stream text all' and 'stream text header'; the argument is
    * whatever follows the first 11 characters, the length of 'stream text'. For a count, it emits
    * one line per stripe, 'recordCount groupId value value ...', reading pages from the full-page
    * queue. It stops when n stripes are written, or writes 'eof' when no page is left. The rows go
    * in cmd.stringBuilder ending with '>', while cmd.response holds only '>'.
    */
   private void cmdStreamText(CmdStruct cmd, int maxReadStripes) {
      int maxStripes = -1;
      if (cmd.command.substring(11).trim().startsWith("header")) {
         getStreamHeader(cmd);
         cmd.response.add(">");
      } else {
         //output suppression on
         cmd.debugFilterLongReply = true;
         if (cmd.command.substring(11).trim().startsWith("all")) {
            maxStripes = maxReadStripes;
         } else {
            try {
               maxStripes = Integer.parseInt(cmd.command.substring(11).trim());
            } catch (NumberFormatException e) {
               maxStripes = -1;
            } catch (StringIndexOutOfBoundsException e) {
               maxStripes = -1;
            }
         }
         
         // A missing or non-numeric argument becomes -1 and falls into this range message. 'stream
         // text 5000' is also refused, because 5000 > 3072.
         if (maxStripes <= 0 || maxStripes > maxReadStripes) {
            cmd.response.add("Valid Range: 1 to " + Integer.toString(maxReadStripes));
            cmd.response.add(">");
         } else {
            cmd.stringBuilder = null;
            cmd.response.add(">");
            

            StringBuilder sb = new StringBuilder();
            int stripeC = maxStripes;
            while (stripeC > 0) {
               
               // A new page starts with an int code and then the per-group entry counts. Both are
               // skipped so that the position lands on the first stripe record.
               if (textStreamDataBuffer == null) {
                  textStreamDataBuffer = pagedBuffer.getFullBufferPage();
                  
                  // If not null let's just skip over the entry counts
                  // for now as they are not required
                  if (textStreamDataBuffer != null) {
                     // The leading int code is read only to move past it.
                     int code = textStreamDataBuffer.getData().getInt();
                     textStreamDataBuffer.skipEntryCounts();
                  }
               }
               
               if (textStreamDataBuffer == null) {
                  sb.append("eof\r\n");
                  break;
               } 

               bufferStripeToStringBuilder(this.textStreamDataBuffer, sb);
               sb.append("\r\n");

               stripeC--;
               // recordCount numbers text rows across calls and is reset only in
               // enableStreamReceive.
               recordCount++;

               // A page is released once every byte up to its limit has been read; the next stripe
               // then pulls the next full page.
               if (!textStreamDataBuffer.getData().hasRemaining()) {
                  textStreamDataBuffer = null;
               }

            }
            sb.append(">");
            cmd.stringBuilder = sb;
            
         }
      }
      
      //set the CMD action      
      cmd.action = 333;
      
   }

   /**
    * Reads one stripe record from the page: a short group id followed by that group's values,
    * which its DataGenerator formats using the same per-channel sizes it used to write them. The
    * line starts with the running record count, so the thirteenth row, for group 0, begins '12 0'.
    */
   private void bufferStripeToStringBuilder(BufferPage textStreamDataBuffer, StringBuilder sb) {
      ByteBuffer data = textStreamDataBuffer.getData();
      sb.append(recordCount);
      int groupId = data.getShort();
      sb.append(" ");
      sb.append(groupId);
      dataGeneratorList.get(groupId).toStringBuilder(data, sb);
   }


   /**
    * Decodes streamData as a header. It returns false and leaves streamHeader null when decoding
    * throws, for example when an offset or string index points past the block. It does the same
    * when the byte span the header claims is negative or exceeds the block length.
    */
   private boolean processHeader() {
      
      // xfer temp stream header data to storage area
      try {
         streamHeader = new StreamHeader(this.streamData);
      } catch (RuntimeException e) {
         // Header offsets or counts point outside the received block
         streamHeader = null;
         return(false);
      }

      if (!streamHeader.isValid
            || streamHeader.getBytesConsumed() < 0
            || streamHeader.getBytesConsumed() > this.streamData.length) {
         streamHeader = null;
      }
      
      if (streamHeader != null) {         
         return(true);
      }
      
      return(false);
      
   }
   
   /**
    * Checks only the length: a single byte is a status byte, not a header.
    */
   private boolean isHeaderValid() {
      boolean retVal = false;

      // Anything longer than a single status byte is taken as a header
      if (this.streamData.length > 1) {
         retVal = true;
      }
      return retVal;
   }

   /**
    * Rebuilds one DataGenerator, HoldingBuffer and int stripe for each group id in the header, in
    * group-id order. List index therefore equals group id, as processData and the text reader
    * expect.
    */
   private void setDecodeParameters() {

      this.dataGeneratorList.clear();
      this.holdingBufferList.clear();
      this.dataStripeList.clear();      
      
      // Need to walk the group list and prepare each channel
      for (int i =0; i<streamHeader.getGroupIdCount(); i++) {
         
         DataGenerator dataGenerator = new DataGenerator((short) i, streamHeader.getChannelsList(i));
         HoldingBuffer holdingBuffer = new HoldingBuffer(dataGenerator.getRawDataBufferByteSize());
         int [] dataStripe = new int[dataGenerator.getDataElementCount()];
         
         this.dataGeneratorList.add(dataGenerator);
         this.holdingBufferList.add(holdingBuffer);
         this.dataStripeList.add(dataStripe);
         
         // Counts four bytes per channel regardless of the width actually stored, plus the 2-byte
         // group id. Power adds 12 bytes for three values and the total 4 more. Six channels with
         // both power flags set give 6*4 + 2 + 12 + 4 = 42 bytes.
         int groupOutSizeBytes = dataGenerator.getDataElementCount() * 4 + DataGenerator.byteSizeOfGroupId;
         if (basePPM.enablePowerCalc) {
            groupOutSizeBytes = groupOutSizeBytes + 12;
         }
         if (basePPM.enableTotalPowerCalc) {
            groupOutSizeBytes = groupOutSizeBytes + 4;
         }
         
         this.largestGroupOutSizeBytes = Math.max(groupOutSizeBytes, largestGroupOutSizeBytes);
         
      }
      
      
   }


   /**
    * Acts on a status byte found at the end of an odd-length block. Bytes 0, 1, 2 and 8 stop the
    * stream with the matching code, 3 is only logged, 7 is a sync, and 99 retries the sync
    * acknowledgement. Other values are ignored.
    */
   private void handleOneByteStatus(byte b) {
      switch (b) {
      case 0:
         this.stopStreamByStatusCode(StreamStatusCodes.StoppedUser);
         DebugUtil.debugMsgln("User Exit");
         break;
      case 1:
         this.stopStreamByStatusCode(StreamStatusCodes.StoppedOverrun);
         DebugUtil.debugMsgln("Overrrun");
         break;
      case 2:
         this.stopStreamByStatusCode(StreamStatusCodes.StoppedOverTemp);
         DebugUtil.debugMsgln("Over Temperature");
         break;
      case 3:
         DebugUtil.debugMsgln("No Valid Data");
         break;
      case 7:  // This is an SYNC when SYNC_MODE is enabled 
         // A sync restores the retry allowance and lets commands run by releasing the lock.
         // processData takes the lock back before acknowledging the sync.
         this.syncRetryCount = syncRetryCountReset;
         // Cannot send any more commands, release the command Lock
         myDle.deviceInfo.cmdLock.release();
         DebugUtil.debugMsg("7");
         // A corrupt block earlier set terminalException. The stop command is sent here, while the
         // lock is free.
         if (terminalException) {
            CmdStruct cmd = new CmdStruct();
            cmd.command = "rec stop";
            myDle.deviceInfo.executeCommand(cmd);
         }
         this.syncPacketActive = true;
         break;
      case 8:  // Fixture Disconnect
         this.stopStreamByStatusCode(StreamStatusCodes.StopppedFixtureDisconnect);
         DebugUtil.debugMsgln("Fixture Disconnect");
         break;
      case 99:  // If SYNC_MODE is enabled so should this
         // Counted since the last sync byte: the first nine 99 bytes resend the acknowledgement
         // and pause 10 ms, and the tenth stops the stream with StoppedCommsFailure.
         if (--syncRetryCount > 0) {
            // When waitPacketAfterSync is set, the lock is released so that a 'hello' command can
            // run, then taken again before the acknowledgement is resent.
            if (waitPacketAfterSync) {
               // Release the lock and send a dummy command to unblock the device
               myDle.deviceInfo.cmdLock.release();
               CmdStruct frigCmd = new CmdStruct();
               frigCmd.command = "hello";
               myDle.deviceInfo.executeCommand(frigCmd);
               System.out.println("sync unblock " + (frigCmd.response.size() > 0 ? frigCmd.response.get(0) : "no response"));
               myDle.deviceInfo.cmdLock.acquireUninterruptibly();
               System.out.println("lock acquired");
            }
            sendSync();
            try {
               Thread.sleep(10);      //sleep for 10ms after a sync
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         } else {
            // The status is set before disableStreamReceive runs, so it survives the
            // RUNNING-to-STOPPED change made there.
            syncRetryCount = syncRetryCountReset;
            DebugUtil.debugMsg("99");
            this.streamStatusCode = StreamStatusCodes.StoppedCommsFailure;
            this.disableStreamReceive();
            myDle.deviceInfo.cmdLock.release();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Stops streaming with a given code and hands back the command lock. The code is set first
    * because disableStreamReceive rewrites only RUNNING, so this code is kept and reported in the
    * final event. Clearing terminalException drops any pending 'rec stop'.
    */
   public void stopStreamByStatusCode(StreamStatusCodes sCode) {
      terminalException = false;
      streamStatusCode = sCode;
      this.disableStreamReceive();
      myDle.deviceInfo.cmdLock.release();
      running = false;      
   }
   

   /**
    * Decodes one data block. An odd length means the last byte is a status byte, which is handled
    * first. The remaining even-length part has each byte pair swapped and is then walked as
    * records: 0x04 group data, 0x08 padding, 0x0A event marker. Group records are unpacked onto
    * the current page. Afterwards it may queue a partial page on request, then either acknowledges
    * a pending sync or asks the device for the next transfer, and fires the data-ready event. Any
    * malformed record throws.
    */
   private void processData() throws Exception {
      
      byte streamItem;
      int dataLen = this.streamData.length;
      streamDataIdx = 0;
      boolean dataReady = false;
 
      // Any non-empty block, a status-only block included, counts as the packet after a sync.
      if (waitPacketAfterSync && dataLen > 0) {
         waitPacketAfterSync = false;
      }
      
      // First check if there is a single odd byte are tail so deal with
      if (((this.streamData.length) & 0x01) != 0) {
         // Status Packet
         if (DebugUtil.isEnableDebug()) {
            String s="";
            for (byte b : streamData) {
               s+=Byte.toString(b) + " ";
            }
            DebugUtil.debugMsgln(s);
         }
         // The status is handled before the terminalException check, so stop and sync bytes are
         // still acted on after a corrupt block.
         handleOneByteStatus(this.streamData[this.streamData.length-1]);
         DebugUtil.devDebugMsgln("One Byte " + this.streamData[this.streamData.length-1] + " Data Len " + this.streamData.length);
         if (this.streamData.length != 1) dataReady = true;
         
         // Drops the status byte from the length, so the data walk below sees an even count.
         dataLen--;
         
         // Short Status Codes will start a new data stripe so always set data Readyh`
         dataReady = true;
      }
      
      // If we have had a terminal exception in the structure of the data block
      // wait for the stream to become disabled and issue the rec stop command
      if (terminalException) {
         // After a corrupt block, no further data is decoded, no continue or sync acknowledgement
         // is sent here, and no event is fired.
         DebugUtil.devDebugMsgln("Terminal Exception, waiting to stop stream");
         return;
      }

      // if there was odd bytes left, process the ordinary structured data
      if (dataLen > 0) {
         
         // feedback attempt to reverse buffer if not activated in the driver
         for (int i=1; i< dataLen; i+=2) {
            // Swaps each byte pair, so bytes a b c d become b a d c. With dataLen even, every byte
            // is swapped exactly once.
            byte tmp = this.streamData[i];
            this.streamData[i] = this.streamData[i-1];
            this.streamData[i-1] = tmp;
         }
         
         while (streamDataIdx < dataLen) {
            
            streamItem = this.streamData[streamDataIdx];
            switch (streamItem){ 
            case 0x04:
               // Group Data
               if (streamDataIdx + 1 >= dataLen) {
                  throw new Exception(buildExceptionCorruptDataString());
               }
               // The group id byte is signed, so values from 0x80 up are negative. They are
               // rejected along with ids past the last generator.
               int groupId = this.streamData[streamDataIdx+1];
               if (groupId < 0 || groupId >= this.dataGeneratorList.size()) {
                  throw new Exception(buildExceptionCorruptDataString());
               }
               
               if (streamDataIdx+this.dataGeneratorList.get(groupId).getRawDataBufferByteSize() < dataLen) {
                  int spaceRequired = this.largestGroupOutSizeBytes;

                  
                  // Check the Group Id for this package, we have a generator and a 
                  // Holding Buffer for each Group Id
                  if (binaryStreamDataBuffer == null) {
                     // A new page starts with int 5, int -1 and one entry counter per group. With
                     // no free page, the block fails with 'Out of Buffer Space', which streamEvent
                     // treats like a corrupt block.
                     binaryStreamDataBuffer = pagedBuffer.getFreeBufferPage();
                     if (binaryStreamDataBuffer == null) {
                        DebugUtil.devDebugMsgln(System.currentTimeMillis() + " Out Of Space");
                        if (DebugUtil.isEnableDevDebug()) pagedBuffer.printDebugInfo();
                        throw new Exception("Out of Buffer Space");
                     }
                     binaryStreamDataBuffer.getData().putInt(5);
                     binaryStreamDataBuffer.getData().putInt(-1);
                     binaryStreamDataBuffer.createEntryCounts(this.dataGeneratorList.size());
                     DebugUtil.devDebugMsgln("n");
                  } 
                  
                  // Skips the 0x04 marker and the group id byte; the raw group bytes follow.
                  streamDataIdx += 2;
                  this.dataGeneratorList.get(groupId).getData(this.streamData, streamDataIdx, binaryStreamDataBuffer);
                  // Counts the records of each group on this page; the text reader skips these
                  // counts.
                  binaryStreamDataBuffer.incEntryCounter(groupId);
                  streamDataIdx += this.dataGeneratorList.get(groupId).getRawDataBufferByteSize();
               
                  // Closes the page as soon as it could not hold the largest possible record, so a
                  // record is never split across pages.
                  if (!this.binaryStreamDataBuffer.isSpaceFor(spaceRequired)) {
                     // There is not enough Free space in this buffer, so queue it for output and 
                     // create another
                     pagedBuffer.qFullBufferPage(binaryStreamDataBuffer);
                     binaryStreamDataBuffer.getData().rewind();
                     DebugUtil.devDebugMsgln(System.currentTimeMillis() + " Buffer to FullPageQ: " + binaryStreamDataBuffer.getData().getShort() + " " + binaryStreamDataBuffer.getData().getShort() + " I" + binaryStreamDataBuffer.getData().getInt() + " " + binaryStreamDataBuffer.getData().getShort());
                     binaryStreamDataBuffer = null;
                  }
               } else {
                  throw new Exception(buildExceptionCorruptDataString());
               }
               break;
            case 0x08:   // blank padding
               if (streamDataIdx + 1 >= dataLen) {
                  throw new Exception(buildExceptionCorruptDataString());
               }
               // The length byte is read unsigned, so up to 255 padding bytes plus the 2-byte
               // prefix are skipped; for example, 08 03 skips 5 bytes.
               int blankPayloadSize = this.streamData[streamDataIdx+1] & 0x00FF;
               streamDataIdx += 2 + blankPayloadSize;
               break;
            case 0x0A:  // Groups event marker
               // Event markers are two bytes long and carry nothing used here.
               streamDataIdx += 2;
               break;
            default:
               // Any other byte where a record should start means the block is misaligned, so the
               // whole block is reported with the cursor position.
               throw new Exception(buildExceptionCorruptDataString());
            }
         }
         // flag for output buffer available
         dataReady = true;
      }
      
      // deal with page request
      if (pagedBuffer.isFullPageRequested()) {
         DebugUtil.devDebugMsgln(System.currentTimeMillis() + " Page Requested");
         // When the reader asks for a page, a partly filled page is queued now instead of waiting
         // until it is full; a page with nothing in it is kept.
         if ((binaryStreamDataBuffer != null) && (!binaryStreamDataBuffer.isEmpty())) {
            pagedBuffer.qFullBufferPage(binaryStreamDataBuffer);
            if (DebugUtil.isEnableDevDebug()) {
               binaryStreamDataBuffer.getData().rewind();
            }
            DebugUtil.devDebugMsgln(System.currentTimeMillis() + " Page Requested : Queued: " + binaryStreamDataBuffer.getData().getShort() + " " + binaryStreamDataBuffer.getData().getShort() + " I" + binaryStreamDataBuffer.getData().getInt() + " " + binaryStreamDataBuffer.getData().getShort() + " " + binaryStreamDataBuffer.getData().getShort() + " " + binaryStreamDataBuffer.getData().getShort() + " " + binaryStreamDataBuffer.getData().getShort() + " " + binaryStreamDataBuffer.getData().getShort());
            binaryStreamDataBuffer = null;
         }
         DebugUtil.devDebugMsgln(System.currentTimeMillis() + " No Page Ready");
      }
      
      
      if (syncPacketActive) {
         // The lock released at the sync byte is taken back before the sync is acknowledged, and
         // waitPacketAfterSync marks that a reply block is now expected.
         myDle.deviceInfo.cmdLock.acquireUninterruptibly();
         this.sendSync();
         waitPacketAfterSync = true;
      } else {
         // if we have data ready, indicate to device
         // to start next trasnfer
         if (dataReady && running) {
            sendStreamContinue();
         }
      }
      
      // fire event listeners
      if (this.streamBase != null) streamBase.fireDataReadyEvent(streamStatusCode, this.streamBuffer.size());
      
      return;
   }

   /**
    * Builds a message with the cursor position and every byte of the block as an unsigned decimal,
    * comma separated. A block that has already been pair-swapped is shown in the swapped order.
    */
   private String buildExceptionCorruptDataString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Corrupt Block Received\n");
      sb.append("Index: " + this.streamDataIdx + "\n");
      for (byte b: this.streamData) {
         sb.append(Byte.toUnsignedInt(b));
         sb.append(",");
      }
      return sb.toString();
  }

   /**
    * Entry point for every received block. In waitHeader, the block must decode as a header; the
    * bytes after the header are then cut off, and the case falls through to waitData so they are
    * decoded as data in the same call. A block that fails as a header is dropped, and the next
    * block is tried as a header. An exception from processData sets terminalException, which halts
    * further decoding and leads to 'rec stop' at the next sync.
    */
   @Override
   public void streamEvent (DeviceDataBuffer ddBuff) {
      streamData = ddBuff.buffer;
      switch(streamState) {
      case waitHeader:
         if (isHeaderValid() && processHeader()){
            setDecodeParameters();
            streamState = StreamState.waitData;
            
            // flag the header as valid on the listener so it can be used to create the header details
            streamHeader.isValid = true;
         }
         
         // decide if we should transition to waiting for data
         if (streamState == StreamState.waitData && streamHeader.isValid) {
            // Copies from the first byte past the header's string table. If the header took the
            // whole block, this copy is empty and processData sends no continue request.
            streamData = Arrays.copyOfRange(ddBuff.buffer, streamHeader.getBytesConsumed(), ddBuff.buffer.length); 
        } else {
            return;
         }
         
      // Reached directly for later blocks, or by falling through from waitHeader with streamData
      // already trimmed.
      case waitData:         
         try {
            processData();
            return;
         } catch (Exception e) {
            this.terminalException = true;
            e.printStackTrace();
         }
         break;
      default:
         break;
      }
   }
   
   /**
    * Delegates to the stream object, so it works only while a stream exists, after
    * enableStreamReceive.
    */
   @Override
   public void addDataReadyListener(StreamDataReadyListener toAdd) {
      this.streamBase.addDataReadyListener(toAdd);
   }
   
   private void sendStreamContinue() {
      myDle.deviceInfo.sendStreamContinue();
   }
   
   private void sendSync() {
      // asynchronously respond with the sync reset;
      DebugUtil.debugMsg("Send SyncReset ");
      myDle.deviceInfo.sendSyncAck();
      DebugUtil.debugMsgln("Ack");
      // Clearing this ends the pending sync, so later blocks go back to sending continue requests.
      this.syncPacketActive = false;
   }   

   /**
    * Unpacks one group's bit-packed raw bytes into one value per channel. Channels sit back to
    * back with no padding, top bits first. The constructor gives each channel the number of bits
    * left in its starting byte, and the readers move the start byte by bitsConsumed / 8 for each
    * channel.
    */
   private class DataGenerator {
      /**
       * Bytes taken by the short group id written before each record on a page.
       */
      public final static int byteSizeOfGroupId = 2;
   
      
      public class ChannelData {
         /**
          * Entry n has the low n bits set, so indexing by the bits left in a byte masks off the
          * bits that belong to earlier channels.
          */
         private final byte [] bitOffsetMaskMap = {0,
               0b00000001, 
               0b00000011, 
               0b00000111, 
               0b00001111, 
               0b00011111, 
               0b00111111, 
               0b01111111, 
               (byte)0b11111111 };
            
         
         
         final static int byteWidth = Byte.SIZE;
         private final int dataWidth;
         private final int bitOffset;
         private final int msbMask;
         private final int msbShift;
         private int lsbMask;
         private final int lsbShift;
         private final int maxUnsignedValue;
         private final int signBitMask;

         /**
          * bitOffset is how many low bits of the first byte belong to this channel, 8 for a
          * byte-aligned start. For width 12 and bitOffset 8: orphan bits are |12-8| % 8 = 4,
          * msbMask is 0xFF, lsbShift is 8-4 = 4, maxUnsignedValue is 4096 and signBitMask is 2048.
          */
         public ChannelData(int width, int bitOffset) {
            
            this.dataWidth = width;
            this.bitOffset = bitOffset;
            final int orphanbits = Math.abs(dataWidth-bitOffset)%8;
             
              msbShift = Math.abs(dataWidth-bitOffset);
              msbMask = this.bitOffsetMaskMap[bitOffset];
             
             // With no orphan bits, the value ends on a byte boundary and needs no right shift.
             if (byteWidth-orphanbits >= byteWidth) {
                 lsbShift = 0;
             } else {
                 lsbShift = byteWidth-orphanbits;
             }

             maxUnsignedValue = (int) Math.pow(2, dataWidth);
             if (dataWidth == 1) {
                 signBitMask = 0; 
             } else {
                 signBitMask = maxUnsignedValue >>> 1; // width of data is one less than positve portion of num
             }
            }
         
         
         /**
          * Returns the channel value from the raw bytes starting at offset, the byte that holds
          * its top bits. One-bit channels, and channels that fit in the rest of the first byte,
          * are returned unsigned. Wider ones are gathered whole bytes at a time and sign-extended.
          * For width 12 from bytes FF F0, FFF0 shifted right 4 is 0xFFF; bit 11 is set, so the
          * result is 4095 - 4096 = -1.
          */
         protected int getData(final byte [] buffer, int offset) {
            long retVal=0;
            int bitsConsumed = 0;
            
            retVal = (buffer[offset++] & (msbMask & 0x00FF));
            
            // For example, bitOffset 8 gives msbShift 7, so the top bit of the byte is returned.
            if (dataWidth == 1) {
               retVal = retVal >> msbShift;
               retVal = retVal & bitOffsetMaskMap[dataWidth];
               return (int) retVal;
            }
             
            // Width 4 at bitOffset 8 returns the top nibble (byte >> 4); width 4 at bitOffset 4
            // returns the low nibble with no shift.
            if (dataWidth < byteWidth && byteWidth-dataWidth <= bitOffset) {
               // We can grab it all now and we are done                
                retVal = retVal >> msbShift;
                return (int) retVal;
            }
            
            // We have got a bigger fish can will consume bits over more bytes
            // so lets grab the remaining bits of this oritentation byte
            bitsConsumed = bitOffset;
            // Adds whole bytes until at least dataWidth bits are held. For width 12 at bitOffset
            // 4, one more byte is added (4 + 8 = 12 bits) and lsbShift is 0.
            while (dataWidth-bitsConsumed > 0) {
                retVal = retVal << byteWidth;
                retVal = retVal | (buffer[offset++] & 0x00FF);
                bitsConsumed += byteWidth;                
            }
            
            retVal = retVal >> lsbShift;
            
            if ((retVal & signBitMask) != 0) {
                retVal = retVal - maxUnsignedValue;
            };
            
            return (int) retVal;
          }
         
         public int getBitsConsumed() {
             return dataWidth;
         }

         /**
          * Chooses the storage size: widths 0-7 give 1 (a byte), 8-15 give 2 (a short), and 16 and
          * above give 3 or more (an int). getData and toStringBuilder both use it, so values are
          * read back in the size they were written.
          */
         public int getBytesConsumed() {
             return (dataWidth/byteWidth) +1;  //toDo test with modulo
         }
         
         /**
          * Writes the decoded value to the page in the size from getBytesConsumed, narrowing it
          * for short and byte slots.
          */
         public void getData(final byte[] buffer, int offset, ByteBuffer dataBB) {
            int dataValue = getData(buffer, offset);
            int bytesConsumed = getBytesConsumed();
            if (bytesConsumed > 2) {
               dataBB.putInt(dataValue);
            } else if (bytesConsumed > 1) {
               dataBB.putShort((short)dataValue);
            } else {
               dataBB.put((byte)dataValue);
            }
            
         }

         /**
          * Reads a value back in the same size getData wrote; shorts and bytes come back signed.
          */
         public void toStringBuilder(ByteBuffer dataBB, StringBuilder sb) {
            int bytesConsumed = getBytesConsumed();
            if (bytesConsumed > 2) {
               sb.append(dataBB.getInt());
            } else if (bytesConsumed > 1) {
               sb.append(dataBB.getShort());
            } else {
               sb.append(dataBB.get());
            }
         }
      }

      private final short groupId;
      private final int nChannels;
      private final List<ChannelData> channelDataList = new ArrayList<ChannelData>();
      private int rawDataBufferByteSize;
      
      public DataGenerator(short groupId, List<FixtureChannel> channelList) {
         
         // Save the groupId owner
         this.groupId = groupId;
         
         // Calculate the number of bits in this group
         this.nChannels = channelList.size();         
         // The first channel starts at a fresh byte, so all 8 bits of that byte are available.
         int bitOffset = ChannelData.byteWidth;
         int totalBitSize = 0;
         for (FixtureChannel channel : channelList) {
            channelDataList.add(new ChannelData(channel.dataWidth, bitOffset));
            totalBitSize += channel.dataWidth;
            // Bits left in the byte where the next channel starts: after a 12-bit channel, 8 - 12
            // % 8 = 4; after 16 bits, 8 - 0 = 8, a fresh byte.
            bitOffset = ChannelData.byteWidth - (totalBitSize % ChannelData.byteWidth);
         }
         
         // Raw size rounded up to whole bytes: two 12-bit channels are 24 bits, 3 bytes, and one
         // 12-bit channel is 2 bytes.
         if (totalBitSize % ChannelData.byteWidth > 0) {
            this.rawDataBufferByteSize = (totalBitSize / ChannelData.byteWidth) + 1;
         } else {
            this.rawDataBufferByteSize = (totalBitSize / ChannelData.byteWidth);
         }
      }

      /**
       * Formats one record's values, each preceded by a space. For group 0 with power enabled it
       * then adds the 3 power ints, or 4 with the total, matching what getData appended.
       */
      public void toStringBuilder(ByteBuffer data, StringBuilder sb) {
         for (ChannelData channelData : channelDataList) {
            sb.append(" ");
            channelData.toStringBuilder(data, sb);
         }
         for (int i = (this.groupId == 0 && basePPM.enablePowerCalc) ? (basePPM.enableTotalPowerCalc ? 4 : 3) : 0; i > 0; i--) {
            sb.append(" ").append(data.getInt());
         }

      }

      
      public int getRawDataBufferByteSize() {
         return this.rawDataBufferByteSize;
      }
      
      public int getDataElementCount() {
         return this.nChannels;
      }

      /**
       * Decodes a record into an int array, one entry per channel in channel order; data needs at
       * least nChannels entries.
       */
      public void getData(final byte [] buffer, int startOffset, final int[] data) {
         int bitsConsumed = 0;
         int i=0;
         for (ChannelData channelData : channelDataList) {
            // Each channel starts at the byte that holds bit bitsConsumed of the record; the
            // second 12-bit channel, for example, starts at byte 1.
            data[i++] = channelData.getData(buffer, startOffset+(bitsConsumed /ChannelData.byteWidth));
            bitsConsumed+=channelData.getBitsConsumed();
         }
      }
      
      /**
       * Writes one record to the page: the group id as a short, each channel value, and, for group
       * 0 with power enabled, the power products. The raw bytes are read from startOffset, just
       * after the marker and group id.
       */
      public void getData(final byte [] buffer, int startOffset, BufferPage dataBuffer) {
         ByteBuffer dataBB = dataBuffer.getData();
         int bitsConsumed = 0;
         
         
         dataBB.putShort(this.groupId);
         for (ChannelData channelData : channelDataList) {
            channelData.getData(buffer, startOffset+(bitsConsumed /ChannelData.byteWidth), dataBB);
            bitsConsumed+=channelData.getBitsConsumed();
         }
         
         // We will append the power calculations to the end of the output buffer
         // for Group Id 0 when power calculation is enabled
         if ((this.groupId == 0) && basePPM.enablePowerCalc) {
            
            // Reads back the six values just written as three pairs, 24 to 4 bytes before the
            // current position, and stores |first| * second / 1000 for each, truncated to int.
            // This relies on the last six channels of group 0 having been stored as 4-byte ints.
            // For the pair 2000 and 3300, the stored value is 6600.
            int pow3v3 = (int) (((double) Math.abs(dataBB.getInt(dataBB.position()-24)) * dataBB.getInt(dataBB.position()-20))  / 1000. );
            int pow12 = (int) (((double) Math.abs(dataBB.getInt(dataBB.position()-16)) * dataBB.getInt(dataBB.position()-12)) / 1000. );
            int pow3v3Aux = (int) (((double) Math.abs(dataBB.getInt(dataBB.position()-8)) * dataBB.getInt(dataBB.position()-4)) / 1000.);
          
            dataBB.putInt(pow3v3);
            dataBB.putInt(pow12);
            dataBB.putInt(pow3v3Aux);

            // The total is the sum of the three truncated products.
            if (basePPM.enableTotalPowerCalc) {
               dataBB.putInt(pow3v3 + pow12 + pow3v3Aux);
            }
         }
         
      }
   }
      
   /**
    * One entry of the header's channel table, 6 little-endian bytes. It gives the name and units
    * indexes into the string table, the data width in bits, and a byte whose top nibble is the
    * group id and whose low nibble is a signed precision.
    */
   private class FixtureChannel {
      private static final String DigitalUnitsSpecifierString = "(Digital)";
      public final static int channelSizeInBytes = 6;
      private final String name;
      private final String units;
      final String group;
      private final int position;
      private final int groupId;
      private final int rawDataPrecision;
      private final byte dataWidth;
      private final double dataPrecision;
      
      /**
       * Indexes are offsets from stringTableStartOffset. A negative units index, or units ending
       * in 'D', makes the channel digital with precision 0.
       */
      public FixtureChannel(final int position, final byte [] data, final int channelOffset, final int stringTableStartOffset) {
         // Extract the data in the buffer using the ByteBuffer helper class
         ByteBuffer bb = ByteBuffer.wrap(data, channelOffset, channelSizeInBytes);
         
         bb.order(ByteOrder.LITTLE_ENDIAN);

         this.position =position;
         final short nameIdx = bb.getShort();
         final short unitsIdx = bb.getShort();
         this.dataWidth = bb.get();
         byte tempByte = bb.get();
         this.name = getStringAt(data, stringTableStartOffset + nameIdx);
         // grab the top 4 bits, representing the group id
         this.groupId = (tempByte>>4) & 0x0F;
         
         // If we have the units field we are an analog else
         // just record the value?
         if (unitsIdx >= 0 && !getStringAt(data, stringTableStartOffset + unitsIdx).endsWith("D")) {
            // The group follows the last letter of the units: A gives current, V gives voltage,
            // and anything else gives NA.
            this.units = getStringAt(data, stringTableStartOffset + unitsIdx);
            if (this.units.endsWith("A")) {
               group = "current";
            } else if (this.units.endsWith("V")) {
               group = "voltage";
            } else {
               group = "NA";
            }
            
            // grab the bottom 4 bits, representing the precision
            tempByte = (byte) (tempByte & 0x0F);
            
            // Now transfer the binary 2s compliment rep of the signed precisionf
            if ((tempByte & 0x8) > 0) {
               // The low nibble is 4-bit two's complement: 0b1110 gives 6 - 8 = -2, and 0b0011
               // gives 3.
               this.rawDataPrecision = (tempByte & 0x07) - 8;
            } else {
               this.rawDataPrecision = tempByte & 0x07;
            }
            // 1000 raised to the precision; for example, -2 gives 1e-6.
            this.dataPrecision = Math.pow(1000.0, this.rawDataPrecision);
         } else {
            this.units = FixtureChannel.DigitalUnitsSpecifierString;
            this.group = "Digital";
            this.rawDataPrecision = 0;
            this.dataPrecision = 1;
         }
      }

      
      // Groab a NULL terminated String out of the buffer;
      private String getStringAt(final byte [] data, int startIdx) {
         // Reads bytes up to a zero byte, casting each one straight to a char. A string without a
         // terminator runs off the array and throws, which processHeader catches.
         StringBuilder sb = new StringBuilder();
         byte cbyte = data[startIdx++];
            
         while (cbyte != 0) {
            sb.append((char)cbyte);
            cbyte = data[startIdx++];
         }
         
         return sb.toString();
      }


      /**
       * XML lines for this channel, with the units prefixed by the SI prefix for the precision;
       * position is the 1-based place within the group.
       */
      public List<String> getAsXML(int position) {

         final List<String> retVal = new LinkedList<String>();
         
         retVal.add("<name>" + this.name + "</name>");
         retVal.add("<group>" + this.group + "</group>");
         if (this.units.equals("D")) {
             retVal.add("<units>" + getSIPrefix() + FixtureChannel.DigitalUnitsSpecifierString + "</units>");                          
         } else {
             retVal.add("<units>" + getSIPrefix() + this.units + "</units>");           
         }
         retVal.add("<maxTValue>" + getMaxTValue() + "</maxTValue>");
         retVal.add("<dataPosition>" + position  +"</dataPosition>");
         return retVal;
      }

      /**
       * 2^width - 1, e.g. 4095 for 12 bits.
       */
      private String getMaxTValue() {
         return Long.toString(Math.round(Math.pow(2, this.dataWidth)) -1);
      }

      private final String[]unitModifiers = { "p", "n", "u", "m", "", "k", "M", "G"};
      
      private String getSIPrefix() {
         // Precision -4 to 3 maps to p through G: 0 gives no prefix and -2 gives u. Anything
         // outside that range gives '?'.
         int idx = rawDataPrecision + 4;
         if (idx >= 0 && idx < unitModifiers.length) {
             return unitModifiers[idx];
         }
         
         return  "?";
      }

      protected int getGroupId() {
         return this.groupId;
      }
   }
      
   /**
    * Fixed-size byte buffer for one group's raw bytes, sized to the group's raw size, with a flag
    * for whether it holds a partial copy.
    */
   class HoldingBuffer {
      private final byte [] buffer;
      private boolean inUse = false;
      private int holdingLength;

      public HoldingBuffer(int sizeBytes) {
         this.buffer = new byte[sizeBytes];
      }
      
      /**
       * Copies len bytes from data, starting at startIdx, and marks the buffer in use; len must
       * not exceed the buffer size.
       */
      public void setBuffer(byte [] data, int startIdx, int len) {
         this.holdingLength = len;
         this.inUse = true;
         System.arraycopy(data, startIdx, this.buffer, 0, this.holdingLength);
      }

      // Resets the in use flag
      public byte [] getBuffer() {
         this.inUse= false;
         return this.buffer;
      }
      
      public boolean isInUse() {
         return this.inUse;
      }
      
      /**
       * Fills the rest of the buffer from the start of streamData and returns how many bytes were
       * copied; a 10-byte buffer holding 6 takes 4.
       */
      public int completeBuffer(byte [] streamData) {
         int retVal = this.buffer.length - holdingLength;
         System.arraycopy(streamData, 0, this.buffer, this.holdingLength, retVal);
         return retVal;
      }
      
   }
   
   /**
    * Decoded stream header: a 20-byte fixed part, then the channel table, then the string table.
    * Channels are sorted into per-group lists by their group id, and getBytesConsumed tells
    * streamEvent where data starts in the header block.
    */
   private class StreamHeader
   {
      /**
       * A byte version, a byte average and nine shorts: 1 + 1 + 9*2 = 20.
       */
      static final int fixedHeaderByteSize = 20;
      final int version;
      final int average;
      boolean isValid = false;
      
      private final short internalStatus;
      private final short fixturePartNo;
      private final short fixtureVersionNo;
      private final short headerVersion;
      private final short sampleRateBase;
      private final short sampleRateExponent;
      private final short channelCount;
      private final short channelTableSizeBytes;
      private final short stringTableSize;
      private final long timeBaseNS;
      private final double calcedSampleFrequency;
      private final int devicePerioduS;
      private final List<List<FixtureChannel>> channelsListList =  new ArrayList<List<FixtureChannel>>();
      private int bytesConsumed;
      
      public StreamHeader(byte [] data) {   
        ByteBuffer bb = ByteBuffer.wrap(data);
        // All multi-byte fields are little-endian. A block shorter than 20 bytes throws here,
        // which processHeader treats as no header.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        this.version = bb.get();
        this.average = bb.get();
        this.internalStatus = bb.getShort();
        this.fixturePartNo = bb.getShort();
        this.fixtureVersionNo = bb.getShort();
        this.headerVersion = bb.getShort();
        this.sampleRateBase = bb.getShort();
        this.sampleRateExponent = bb.getShort();
        this.channelCount = bb.getShort();
        this.channelTableSizeBytes = bb.getShort(); 
        this.stringTableSize = bb.getShort();
        
        // For example, base 4 and exponent 0 give timeBaseNS 4 and a calced frequency of 0.25;
        // with average 3, the period is 2^3 * 0.25 * 1000000 = 2000000.
        this.timeBaseNS = (long) (sampleRateBase * Math.pow(10, sampleRateExponent));
        this.calcedSampleFrequency = 1. / timeBaseNS;
        this.devicePerioduS = (int) (Math.pow(2, this.average) * (calcedSampleFrequency * 1000000));
        
        // Read the channel table, each channel is sorted into its group
        for (int i=0; i< this.channelCount; i++) {
           // Entry i sits at 20 + 6*i. Name and units indexes are relative to the string table,
           // which begins right after the channel table.
           addToChannelList(new FixtureChannel(i, data, fixedHeaderByteSize+(i * FixtureChannel.channelSizeInBytes), fixedHeaderByteSize + this.channelTableSizeBytes));
        }
        // Data that shares this block starts this many bytes in.
        this.bytesConsumed = fixedHeaderByteSize + this.channelTableSizeBytes + this.stringTableSize;
          
        this.isValid = true;
      }
      

      public List<List<FixtureChannel>> getChannelsListList() {
         return this.channelsListList;
      }
      
      public int getGroupIdCount() {
         return this.channelsListList.size();
      }
      
      private void addChannelsList() {
         this.channelsListList.add(new ArrayList<FixtureChannel>());
      }

      private void addToChannelList(FixtureChannel fc) {
         // Lists are created up to this group id, so a channel with group 2 arriving first also
         // creates empty lists for groups 0 and 1.
         int groupId = fc.groupId;
         
         // grow the group list until this group id has a list
         while (groupId >= getGroupIdCount()) {
            this.addChannelsList();
         }
         
         this.getChannelsList(groupId).add(fc);
      }

      public List<FixtureChannel> getChannelsList(int groupId) {
         return this.channelsListList.get(groupId);
      }
      

      /**
       * Returns the channels of group 0.
       */
      public List<FixtureChannel> getChannelsList() {
         return this.channelsListList.get(0);
      }
      
      public int getBytesConsumed() {
         return this.bytesConsumed;
      }
      
      public void addChannelStrings(List<String> headerStrs, String name,
            String group, String units, long maxValue, int dataPosition) {
         headerStrs.add("<channel>");
         headerStrs.add("<name>" + name + "</name>");
         headerStrs.add("<group>" + group + "</group>");
         headerStrs.add("<units>" + units + "</units>");
         headerStrs.add("<maxTValue>" + maxValue + "</maxTValue>");
         headerStrs.add("<dataPosition>" + Integer.toString(dataPosition) +"</dataPosition>");
         headerStrs.add("</channel>");
      }
      
      /**
       * Builds the header XML: period and legacy fields, then one channels element per group, with
       * its channels numbered from 1. For group 0 with power enabled, power channels are appended
       * after the real ones, at the next positions.
       */
      public List<String> getAsXML() {
         long vMax = (int) Math.pow(2, 14);
         long cMax = (int) Math.pow(2, 24);
         // 2^14 * 2^24 / 1000 = 274877906944 / 1000 = 274877906, reported as the maxTValue of the
         // power channels.
         long pMax = (vMax * cMax)/1000;
         
         final List<String> retVal = new LinkedList<String>();
         retVal.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
         retVal.add("<header>");
         retVal.add("<version>V3</version>");
         retVal.add("<devicePeriod>" + (this.devicePerioduS)  + "us" + "</devicePeriod>");
         retVal.add("<mainPeriod>" + (this.devicePerioduS)  + "us" + "</mainPeriod>");
         retVal.add("<legacyVersion>" + version + "</legacyVersion>");
         retVal.add("<legacyFormat>" + channelCount + "</legacyFormat>");
         retVal.add("<legacyAverage>" + average + "</legacyAverage>");
         
         for (List<FixtureChannel> chanList : this.getChannelsListList()) {
            retVal.add("<channels>");
            retVal.add("<groupId>" + chanList.get(0).groupId + "</groupId>");
       
            // Positions restart at 1 in each group.
            int position=1;
            for (FixtureChannel channel : chanList) {
               retVal.add("<channel>");
               retVal.addAll(channel.getAsXML(position++));
               retVal.add("</channel>");
            }
            
            // Uses the current power flags, the same ones DataGenerator reads when it writes group
            // 0.
            if (chanList.get(0).groupId == 0 && basePPM.enablePowerCalc) {
               this.addChannelStrings(retVal, "3.3V", "power", "uW", pMax, position++);
               this.addChannelStrings(retVal, "12V", "power", "uW", pMax, position++);
               this.addChannelStrings(retVal, "3.3V Aux", "power", "uW", pMax, position++);
               
               if (basePPM.enableTotalPowerCalc) {
                  this.addChannelStrings(retVal, "Tot", "power", "uW", pMax, position++);
               }
            }
            
            retVal.add("</channels>");
         }

         retVal.add("</header>");
         return retVal;
      }
   }

   
}
