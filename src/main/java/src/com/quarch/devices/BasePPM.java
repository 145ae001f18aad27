package src.com.quarch.devices;

import java.util.List;

import src.com.quarch.devices.BaseStreamDevicePPM.PPMHeaderVersion;
import src.com.quarch.devices.BaseStreamDevicePPM.PowerData;
import src.com.quarch.devices.BaseStreamDevicePPM.TotalPowerData;

/**
 * The stream settings of a PPM and what its stream header told: channel positions, units, period, resampling
 */
public class BasePPM
{
	public PPMHeaderVersion headerVersion = PPMHeaderVersion.V3;
	public boolean enablePowerCalc = false;
	public boolean enableTotalPowerCalc = false;
	public int devicePerioduS = 0;
	/** 0: resampling off */
	public int requestedResampleuS = 0;
	public String voltUnits = "mV";
	public String currentUnits = "uA";
	public String powerUnits = "uW";
	/** stripe positions of the channels, -1 when absent */
	public int have5vV = -1;
	public int have5vA = -1;
	public int have12vV = -1;
	public int have12vA = -1;
	public PowerData v5Power = null;
	public PowerData v12Power = null;
	public TotalPowerData totalPowerData = null;
	/** 5V V, 5V A, 12V V, 12V A, 5V P, 12V P, total P */
	long[] maxima = new long[7];

	public boolean isResamplingActive()
	{
		return devicePerioduS > 0 && requestedResampleuS > devicePerioduS;
	}

	public String getRequestedResample()
	{
		return (requestedResampleuS == 0) ? "off" : requestedResampleuS + "us";
	}

	/** "off", or a period such as 500us, 1ms, 2s (a number alone is in us); a bad value leaves resampling off */
	public void setRequestedResample(String period)
	{
		if (!setValidatedRequestedResample(period)) requestedResampleuS = 0;
	}

	/** @return false for a value that is not "off" or a period */
	public boolean setValidatedRequestedResample(String period)
	{
		String p = period.trim().toLowerCase();
		if (p.equals("off"))
		{
			requestedResampleuS = 0;
			return true;
		}
		int scale = p.endsWith("us") ? 1 : p.endsWith("ms") ? 1000 : p.endsWith("s") ? 1000000 : 1;
		try
		{
			long uS = Long.parseLong(p.replaceAll("(us|ms|s)$", "")) * scale;
			if (uS <= 0 || uS > Integer.MAX_VALUE) return false;
			requestedResampleuS = (int) uS;
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/** the requested period as a whole number of device periods */
	public void sanityCheckResample()
	{
		if (requestedResampleuS > 0 && devicePerioduS > 0)
		{
			requestedResampleuS = Math.max(1, Math.round((float) requestedResampleuS / devicePerioduS)) * devicePerioduS;
		}
	}

	public void addChannelStrings(List<String> headerStrs, String name, String group, String units, long maxValue, int dataPosition)
	{
		headerStrs.add("<channel>");
		headerStrs.add("<name>" + name + "</name>");
		headerStrs.add("<group>" + group + "</group>");
		headerStrs.add("<units>" + units + "</units>");
		headerStrs.add("<maxTValue>" + maxValue + "</maxTValue>");
		headerStrs.add("<dataPosition>" + Integer.toString(dataPosition) + "</dataPosition>");
		headerStrs.add("</channel>");
	}

	/** the plain header lines of header versions 1 and 2 */
	public void getLegacyHeaderStrings(List<String> headerStrs, int version, int format, int average)
	{
		headerStrs.add("Version: " + version);
		headerStrs.add("Format: " + format);
		headerStrs.add("Average: " + average);
		headerStrs.add("Period: " + devicePerioduS + "us");
	}

	/** the XML header: periods, legacy fields and the channels in their stripe positions */
	public void getExtendedHeaderStrings(List<String> headerStrs, int version, int format, int average)
	{
		headerStrs.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		headerStrs.add("<header>");
		headerStrs.add("<version>" + headerVersion.getCode() + "</version>");
		headerStrs.add("<devicePeriod>" + devicePerioduS + "us</devicePeriod>");
		headerStrs.add("<mainPeriod>" + (isResamplingActive() ? requestedResampleuS : devicePerioduS) + "us</mainPeriod>");
		headerStrs.add("<legacyVersion>" + version + "</legacyVersion>");
		headerStrs.add("<legacyFormat>" + format + "</legacyFormat>");
		headerStrs.add("<legacyAverage>" + average + "</legacyAverage>");
		headerStrs.add("<channels>");
		headerStrs.add("<groupId>0</groupId>");
		int[] positions = {have5vV, have5vA, have12vV, have12vA};
		String[] names = {"5V", "5V", "12V", "12V"};
		int position = 0;
		for (int i = 0; i < positions.length; i++)
		{
			if (positions[i] < 0) continue;
			boolean isVolts = (i % 2 == 0);
			addChannelStrings(headerStrs, names[i], isVolts ? "voltage" : "current", isVolts ? voltUnits : currentUnits, maxima[i], positions[i] + 1);
			position = Math.max(position, positions[i] + 1);
		}
		if (v5Power != null) addChannelStrings(headerStrs, "5V", "power", powerUnits, maxima[4], ++position);
		if (v12Power != null) addChannelStrings(headerStrs, "12V", "power", powerUnits, maxima[5], ++position);
		if (totalPowerData != null && v5Power != null && v12Power != null) addChannelStrings(headerStrs, "Tot", "power", powerUnits, maxima[6], ++position);
		headerStrs.add("</channels>");
		headerStrs.add("</header>");
	}
}
