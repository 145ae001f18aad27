package src.com.quarch.devices;

/**
 * A block of bytes read from a device: the data, its length and a read index
 */
public class DeviceDataBuffer
{
	public byte[] buffer;
	/**
	 * The first len bytes of buffer hold the data; idx records how far reading has got.
	 */
	public int len;
	public int idx;
}
