package properties;

/**
 * The program's settings, read from Java system properties (each with its default)
 */
public class AppProperties
{
	private static final AppProperties instance = new AppProperties();

	public static AppProperties getInstance()
	{
		return instance;
	}

	/** socket read timeout [ms]; x10 is the connect timeout */
	public int getDefaultTCPTimeout()
	{
		return Integer.getInteger("qis.tcpTimeout", 1000);
	}

	/** where network scans, ForceIP and ForceReset datagrams are sent */
	public String getScanAddress()
	{
		return System.getProperty("qis.scanAddress", "255.255.255.255");
	}

	/** discovery port of network scans: -1 the default (30303), 0 blocks scanning */
	public int getScanPort()
	{
		return Integer.getInteger("qis.scanPort", -1);
	}

	/** how long a network scan listens for replies [ms] */
	public int getScanTime()
	{
		return Integer.getInteger("qis.scanTime", 2000);
	}

	public boolean isDebug()
	{
		return Boolean.getBoolean("qis.debug");
	}

	public boolean isDevDebug()
	{
		return Boolean.getBoolean("qis.devDebug");
	}
}
