package src.com.quarch.beEthernet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import src.com.quarch.deviceCommonData.IDNInfo;

class EthLocatedInfoTest
{
	static EthLocatedInfo located(String tcpPort, String restPort)
	{
		IDNInfo idn = new IDNInfo();
		idn.tcpPort = tcpPort;
		idn.restPort = restPort;
		return new EthLocatedInfo("127.0.0.1", 30303, "00-21-F4-00-00-01", "QTL1999", idn);
	}

	@Test
	void portsOnlyWhenValid()
	{
		EthLocatedInfo good = located("9760", "80");
		assertTrue(good.hasTCP && good.hasRest);
		assertEquals(9760, good.tcpPort);
		EthLocatedInfo bad = located("abc", "70000");
		assertFalse(bad.hasTCP);
		assertFalse(bad.hasRest);
		assertFalse(located("-1", null).hasTCP);
	}
}
