/*
 * Carries one command through the back end: its text or multi-line form, the default device, byte
 * arrays and buffers, and the replies it produces. Replies go to an attached blocking queue for
 * live consumers, or stay in the response list for later reading. A one-permit fair semaphore lets
 * callers hold the whole structure exclusively between lockCmdStruc and unlockCmdStruc.
 */
package src.com.quarch.beCommandData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

import src.com.quarch.deviceInterface.DeviceListEntry;
import src.com.quarch.devices.IFCustomManagedBuffer;


public class CmdStruct 
{
	/**
	 * One permit with fair ordering, so waiting threads get the structure in arrival order.
	 */
	private final Semaphore cmdStrucLock = new Semaphore(1, true);
	
	
	public BlockingQueue<String> liveResponseStrs = null;

	
	public String originalCmd;
	public boolean defaultDeviceIsValid = true;
	public DeviceListEntry defaultDevice;
	
	public String command;
	public List<String> longCommand;
	public List<String> response;
	
	public String backEndDeviceHandler;

	public byte[] bArray;
	public ByteBuffer bBuffer = null;
	
	public IFCustomManagedBuffer cmBuffer;
	public ByteBuffer directResponseBuffer;
	
	public int action;
	
	public boolean debugFilterLongReply = false; 

	
	public StringBuilder stringBuilder;
	
	public CmdStruct()
	{
		command = "";
		longCommand = new ArrayList<String>();
		response = new ArrayList<String>();
		bArray = null;

		stringBuilder = null;

		backEndDeviceHandler = null;

		action = -1;
	}

	
	// Replies go to the live queue when one is attached, otherwise they are collected in the response list
	public void addReplyStr(String tempReplyStr)
	{
		if(liveResponseStrs != null)
		{
			try 
			{
				liveResponseStrs.put(tempReplyStr);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		else response.add(tempReplyStr);
	}
	
	
	public void replaceCommand(String newCommand)
	{
		// Only the last command is kept: replacing "a" with "b", then with "c", leaves originalCmd
		// as "b".
		originalCmd = command;
		command = newCommand;
	}
	
	
	/**
	 * Blocks until the permit is free and ignores interrupts; a second call from the same thread
	 * before unlocking waits forever, since the permit is not reentrant.
	 */
	public void lockCmdStruc()
	{
		cmdStrucLock.acquireUninterruptibly();
	}
	

	/**
	 * Must be paired with one earlier lockCmdStruc call; the semaphore does not check which thread
	 * releases it.
	 */
	public void unlockCmdStruc()
	{
		cmdStrucLock.release();
	}
}
