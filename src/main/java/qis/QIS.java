package qis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import appBase.IconsSwing;

import commandProcessor.CmdProcessorSingleton;

/**
 * The start of the instrument server: each line typed on standard input runs through the command processor
 */
public class QIS
{
	public static void main(String[] args) throws IOException
	{
		Globals.applicationIcons = new IconsSwing();
		CmdProcessorSingleton processor = CmdProcessorSingleton.getInstance();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String reply = processor.processCommand(line);
			if (!reply.isEmpty()) System.out.println(reply);
		}
		System.exit(0);
	}
}
