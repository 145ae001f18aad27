package src.com.quarch.beEthernet;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/**
 * A socket of the SocketPool, used by one user at a time
 */
public class PooledSocket extends Socket
{
	private final Semaphore inUse = new Semaphore(1, true);
	private volatile boolean forceSocketClose = false;

	public void acquire() throws InterruptedException
	{
		inUse.acquire();
	}

	public void release()
	{
		inUse.release();
	}

	/** really close the socket */
	public void closeSuper() throws IOException
	{
		super.close();
	}

	public void setForceSocketClose(boolean forceSocketClose)
	{
		this.forceSocketClose = forceSocketClose;
	}

	/**
	 * give the socket back to the pool, or drop and close it when a forced close was asked for
	 * @return the socket the caller still holds: none
	 */
	public PooledSocket releaseOrClose() throws IOException
	{
		if (forceSocketClose) SocketPool.deleteSocket(this);
		else release();
		return null;
	}
}
