package src.com.quarch.utils;

import properties.AppProperties;

/**
 * Trace output, printed to standard error only when the debug (or dev-debug) setting is on
 */
public class DebugUtil
{
	public static boolean isEnableDebug()
	{
		return AppProperties.getInstance().isDebug();
	}

	public static boolean isEnableDevDebug()
	{
		return AppProperties.getInstance().isDevDebug();
	}

	public static void debugMsg(String msg)
	{
		if (isEnableDebug()) System.err.print(msg);
	}

	public static void debugMsgln(String msg)
	{
		if (isEnableDebug()) System.err.println(msg);
	}

	public static void devDebugMsgln(String msg)
	{
		if (isEnableDevDebug()) System.err.println(msg);
	}
}
