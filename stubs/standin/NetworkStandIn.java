/*
 * STAND-IN: Quarch devices on the network (the hardware these machines lack), as a program that serves
 * loopback addresses only (127.x.x.x). Each simulated device (SimDevice) listens on its own TCP port and speaks
 * TCPInterface's framing: every packet is a 2-byte little-endian length then the payload; the client's packets
 * FF FF (ACK) and FF 01 (sync ACK) are control packets; a text reply is its lines then a ">" line; a bulk reply
 * (a command ending in BIN) is blocks of a 2-byte length (the block's own size, 512 for a full block) and data,
 * a shorter last block, then ">". After "rec stream" the device streams on that connection, a packet a frame, and
 * takes FF 01 as the sync acknowledgement. A device with a REST port also serves HTTP GET /<command> (the reply lines
 * and ">" in the body). On the discovery port (127.0.0.1, UDP) every device answers a discovery datagram from its
 * own address, in the reply form EthernetMChip30303Locate documents, and obeys "ForceIP: MAC ADDRESS" (moves to
 * ADDRESS when it is a loopback address) and "ForceReset: MAC" (restarts: connections dropped, settings reset).
 *
 * Run: NetworkStandIn [SERIAL[:TCPPORT[:RESTPORT]] ...]   (default: three devices on 127.0.0.1, TCP 9760..9762,
 * the first with REST on port 80; discovery on 30303)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class NetworkStandIn
{
	public final List<NetDevice> devices = new CopyOnWriteArrayList<NetDevice>();
	private final DatagramSocket discovery;
	public final int discoveryPort;

	/** the stand-in's discovery listener on 127.0.0.1:discoveryPort (0: a free port) */
	public NetworkStandIn(int discoveryPort) throws IOException
	{
		discovery = new DatagramSocket(new InetSocketAddress("127.0.0.1", discoveryPort));
		this.discoveryPort = discovery.getLocalPort();
		thread(this::listen);
	}

	private void listen()
	{
		byte[] buf = new byte[1500];
		while (!discovery.isClosed())
		{
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try
			{
				discovery.receive(packet);
			}
			catch (IOException e)
			{
				return;
			}
			String msg = new String(packet.getData(), 0, packet.getLength()).trim();
			String[] words = msg.split("\\s+");
			for (NetDevice dev : devices)
			{
				try
				{
					if (msg.startsWith("Discovery:")) dev.announce(packet.getSocketAddress());
					else if (words.length == 3 && words[0].equals("ForceIP:") && words[1].equalsIgnoreCase(dev.sim.mac) && InetAddress.getByName(words[2]).isLoopbackAddress()) dev.restart(words[2]);
					else if (words.length == 2 && words[0].equals("ForceReset:") && words[1].equalsIgnoreCase(dev.sim.mac)) dev.restart(dev.address);
				}
				catch (IOException e)
				{
					System.err.println(dev.sim.serial + ": " + e);
				}
			}
		}
	}

	/** one simulated device on the network */
	public class NetDevice
	{
		public final SimDevice sim;
		public volatile String address;
		private ServerSocket tcpServer;
		private HttpServer restServer;
		private DatagramSocket udp;
		private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

		NetDevice(SimDevice sim, String address)
		{
			this.sim = sim;
			this.address = address;
		}

		void start() throws IOException
		{
			if (!InetAddress.getByName(address).isLoopbackAddress()) throw new IOException("stand-in serves loopback addresses only: " + address);
			tcpServer = new ServerSocket();
			tcpServer.setReuseAddress(true);
			tcpServer.bind(new InetSocketAddress(address, sim.tcpPort));
			sim.tcpPort = tcpServer.getLocalPort();
			udp = new DatagramSocket(new InetSocketAddress(address, 0));
			if (sim.restPort > 0)
			{
				restServer = HttpServer.create(new InetSocketAddress(address, sim.restPort), 0);
				restServer.createContext("/", exchange -> {
					String cmd = exchange.getRequestURI().toString().substring(1).replace("%20", " ");
					byte[] body = (String.join("\r\n", sim.reply(cmd)) + "\r\n>\r\n").getBytes();
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				});
				restServer.setExecutor(Executors.newCachedThreadPool());
				restServer.start();
			}
			final ServerSocket server = tcpServer;
			thread(() -> {
				while (!server.isClosed())
				{
					try
					{
						Socket s = server.accept();
						connections.add(s);
						if (server.isClosed()) close(s);	// stopped while the connection came in
						thread(() -> serve(s));
					}
					catch (IOException e)
					{
						return;
					}
				}
			});
		}

		/** stop serving: listeners closed, connections dropped */
		void stop()
		{
			close(tcpServer);
			close(udp);
			if (restServer != null) restServer.stop(0);
			for (Socket s : connections) close(s);
			connections.clear();
		}

		/** restart at address: connections dropped, settings back to their defaults; listeners move to a new address */
		synchronized void restart(String newAddress) throws IOException
		{
			if (!newAddress.equals(address))
			{
				stop();
				address = newAddress;
				start();
			}
			for (Socket s : connections) close(s);
			sim.reset();
		}

		/** the discovery reply, sent from the device's own address */
		void announce(java.net.SocketAddress to) throws IOException
		{
			// The firmware, bootloader and FPGA versions are fixed here; a real device reports
			// those it runs.
			String reply = sim.serial + "\r\n" + sim.mac + "\r\nSN:" + sim.serial + "\r\nPRD:" + sim.name()
					+ "\r\nFW:FW4.001\r\nBL:BL1.002\r\nFPGA:FP2.003\r\nENC:" + sim.enclosure + "\r\nPOS:" + sim.position
					+ "\r\nTCP:" + sim.tcpPort + (sim.restPort > 0 ? "\r\nREST:" + sim.restPort : "");
			udp.send(new DatagramPacket(reply.getBytes(), reply.length(), to));
		}

		private void serve(Socket s)
		{
			try
			{
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				while (true)
				{
					int lo = in.read();
					int hi = in.read();
					if (lo < 0 || hi < 0) break;
					byte[] packet = new byte[lo | (hi << 8)];
					in.readFully(packet);
					if (packet.length == 2 && (packet[0] & 0xFF) == 0xFF)
					{
						if (packet[1] == 1) sim.syncAck();
						else sim.readAcks.incrementAndGet();
						continue;
					}
					String cmd = new String(packet).replaceAll("[\r\n]", "");
					if (sim.mute) continue;
					synchronized (out)
					{
						if (cmd.toUpperCase().endsWith("BIN")) out.write(bulkFrames(sim.bulk(cmd)));
						else writeText(out, frame((String.join("\r\n", sim.reply(cmd, data -> {
							synchronized (out)
							{
								out.write(frame(data));
							}
						}, 505)) + "\r\n>").getBytes()));
					}
				}
			}
			catch (IOException e)
			{
				// connection dropped
			}
			finally
			{
				connections.remove(s);
				close(s);
			}
		}

		private void writeText(OutputStream out, byte[] frame) throws IOException
		{
			if (!sim.splitReplies)
			{
				out.write(frame);
				return;
			}
			int cut = (sim.splitAt > 0) ? sim.splitAt : (sim.splitAt < 0) ? frame.length + sim.splitAt : frame.length / 2;
			out.write(frame, 0, cut);
			out.flush();
			pause(200);
			out.write(frame, cut, frame.length - cut);
		}
	}

	/** a device served at address (127.x.x.x); its sim.tcpPort 0 takes a free port */
	public NetDevice add(SimDevice sim, String address) throws IOException
	{
		NetDevice dev = new NetDevice(sim, address);
		dev.start();
		devices.add(dev);
		return dev;
	}

	/** the device leaves the network */
	public void remove(NetDevice dev)
	{
		dev.stop();
		devices.remove(dev);
	}

	public void close()
	{
		close(discovery);
		for (NetDevice dev : devices) dev.stop();
		devices.clear();
	}

	static byte[] frame(byte[] payload)
	{
		byte[] f = new byte[payload.length + 2];
		f[0] = (byte) payload.length;
		f[1] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, f, 2, payload.length);
		return f;
	}

	/** a bulk reply in TCP frames, written at once */
	static byte[] bulkFrames(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; ; off += 510)
		{
			int n = Math.min(510, data.length - off);
			byte[] block = new byte[n + 2];
			block[0] = (byte) (n + 2);
			block[1] = (byte) ((n + 2) >> 8);
			System.arraycopy(data, off, block, 2, n);
			out.writeBytes(frame(block));
			if (n < 510) break;
		}
		out.writeBytes(frame(">".getBytes()));
		return out.toByteArray();
	}

	static void thread(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	static void close(java.io.Closeable c)
	{
		try
		{
			if (c != null) c.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length == 0) args = new String[] {"QTL1999-01-201:9760:80", "QTL2312-01-005:9761", "QTL1455-01-012:9762"};
		NetworkStandIn standIn = new NetworkStandIn(30303);
		int n = 0;
		for (String arg : args)
		{
			String[] parts = arg.split(":");
			SimDevice sim = new SimDevice(parts[0], String.format("00-21-F4-00-00-%02X", ++n));
			sim.tcpPort = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
			sim.restPort = (parts.length > 2) ? Integer.parseInt(parts[2]) : 0;
			standIn.add(sim, "127.0.0.1");
			System.out.println(sim.serial + " MAC " + sim.mac + " tcp 127.0.0.1:" + sim.tcpPort + (sim.restPort > 0 ? " rest port " + sim.restPort : ""));
		}
		System.out.println("Network stand-in running, discovery on UDP 127.0.0.1:" + standIn.discoveryPort + "; Ctrl-C ends it");
		while (true) pause(60000);
	}
}
