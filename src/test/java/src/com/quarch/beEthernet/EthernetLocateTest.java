/*
 * Checks the rules a network scan relies on. EthLocatedInfo keeps a TCP or REST port only when its
 * text is a valid port number. EthernetMChip30303Locate.parseReply turns a CRLF-separated
 * discovery reply (serial line, MAC line, then KEY:value lines) into located info. TCPInterface
 * derives an alternative serial from the enclosure and position.
 */
package src.com.quarch.beEthernet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import src.com.quarch.deviceCommonData.IDNInfo;

/** The rules a network scan rests on: ports of a located device, the discovery reply, enclosure naming */
class EthernetLocateTest
{
	/**
	 * The ports go in as text through IDNInfo; address, discovery port, MAC and product are fixed.
	 */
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
		// "abc" is not a number and 70000 is above 65535, and "-1" and a null REST port are
		// rejected too.
		EthLocatedInfo bad = located("abc", "70000");
		assertFalse(bad.hasTCP);
		assertFalse(bad.hasRest);
		assertFalse(located("-1", null).hasTCP);
	}

	@Test
	void discoveryReply()
	{
		EthLocatedInfo info = EthernetMChip30303Locate.parseReply("127.0.0.5", 30303, "QTL1999-01-201\r\n00-21-F4-00-00-01\r\nSN:QTL1999-01-201\r\nENC:QTL1999-01-201\r\nPOS:1\r\nTCP:9760\r\nREST:80");
		assertEquals("127.0.0.5", info.ipAddr);
		assertEquals("00-21-F4-00-00-01", info.macAddr);
		assertEquals("QTL1999-01-201", info.idnInfo.serialNo);
		assertTrue(info.hasTCP && info.hasRest);
		assertEquals(80, info.restPort);
		// With no TCP, REST or POS lines, both flags are false and the position is an empty
		// string.
		EthLocatedInfo noServers = EthernetMChip30303Locate.parseReply("127.0.0.5", 30303, "QTL1455-01-001\r\n00-21-F4-00-00-02\r\nSN:QTL1455-01-001");
		assertFalse(noServers.hasTCP || noServers.hasRest);
		assertEquals("", noServers.idnInfo.enclosurePosition);
		// The discovery request itself is not in reply form, so it yields null.
		assertNull(EthernetMChip30303Locate.parseReply("127.0.0.5", 30303, "Discovery: Who is out there?"));
	}

	static String altName(String serial, String enclosure, String position)
	{
		// The MAC line is just the word MAC; only serial, enclosure, position and TCP port matter
		// for the name.
		return new TCPInterface().setInfo(EthernetMChip30303Locate.parseReply("127.0.0.1", 30303, serial + "\r\nMAC\r\nSN:" + serial + "\r\nENC:" + enclosure + "\r\nPOS:" + position + "\r\nTCP:9760")).getAltSerialNo();
	}

	@Test
	void enclosureNaming()
	{
		// An enclosure without "QTL" gets the prefix, and the position is appended after a dash.
		assertEquals("QTL1079-01-001-3", altName("QTL1999-01-601", "1079-01-001", "3"));
		// An enclosure equal to the device's own serial gives that serial, without a position.
		assertEquals("QTL1999-01-602", altName("QTL1999-01-602", "QTL1999-01-602", "1"));
		// An empty position gives the enclosure name alone.
		assertEquals("QTL1079-01-002", altName("QTL1999-01-603", "QTL1079-01-002", ""));
	}
}
