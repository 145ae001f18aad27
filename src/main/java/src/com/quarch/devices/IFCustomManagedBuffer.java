package src.com.quarch.devices;

import java.nio.ByteBuffer;

/**
 * A binary reply held in a buffer that its owner manages
 */
public interface IFCustomManagedBuffer
{
	/**
	 * The returned buffer stays under its owner's management.
	 */
	ByteBuffer getData();
}
