/*
 * Hands out java.util.logging loggers named by the caller's class name.
 */
package appBase;

import java.util.logging.Logger;

public class AppLogging
{
	public static Logger getClassLogger(String className)
	{
		return Logger.getLogger(className);
	}
}
