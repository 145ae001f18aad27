package src.com.quarch.beEthernet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Keeps at most one pooled socket per remote address and port, shared by all instances through a
 * static list guarded by a fair single-permit semaphore.
 */
public class SocketPool
{
	private static final List<PooledSocket> socketList = new LinkedList<PooledSocket>();
	private static final Semaphore listLock = new Semaphore(1, true);

	public PooledSocket acquireSocket(InetSocketAddress address, int timeout) throws IOException
	{
		PooledSocket retVal = null;

		// try to get an existing one from list
		retVal = acquireFromList(address);

		// if there wasn't one there, then create one
		if (retVal == null)
			retVal = create(address, timeout);

		// another thread added one for this address meanwhile: take that one
		if (retVal == null)
			retVal = acquireFromList(address);

		// Null is possible if the entry that create found is deleted before the second lookup.
		return retVal;
	}

	public void releaseSocket(PooledSocket ps)
	{
		ps.release();
	}

	public static void deleteSocket(PooledSocket ps)
	{
		try
		{
			listLock.acquire();
			try
			{
				// Removed before closing, so the entry is dropped even if closing fails.
				getSocketlist().remove(ps);
				ps.closeSuper(); // okay if it fails, socket ref freed
			} catch (IOException e)
			{
				return;
			} finally
			{
				listLock.release();
			} // ensure the lock gets released
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
	}

	private PooledSocket create(InetSocketAddress address, int timeout) throws IOException
	{
		PooledSocket retVal = new PooledSocket();

		try
		{
			listLock.acquire();
			try
			{
				// check for an existing socket
				for (PooledSocket ps : getSocketlist())
				{
					if (ps.getInetAddress().toString().equals(address.getAddress().toString()) && (ps.getPort() == address.getPort()))
					{
						retVal = null;
						break;
					} // socket exists in list already
				} // for

				// add to list
				if (retVal != null)
				{
					// Acquired before it joins the list, so no other thread can take it first.
					retVal.acquire();
					retVal.connect(address, timeout);
					retVal.setReuseAddress(true);
					getSocketlist().add(retVal);
				}
			} catch (IOException e)
			{
				// A failed connect adds nothing to the list.
				retVal.close();
				retVal = null;
				throw (e);
			} finally
			{
				listLock.release();
			} // ensure the lock gets released
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		return retVal;
	}

	private PooledSocket acquireFromList(InetSocketAddress address)
	{
		PooledSocket retVal = null;
		try
		{
			listLock.acquire();
			try
			{
				// see if there is a match in list
				for (PooledSocket ps : getSocketlist())
				{
					if (ps.getInetAddress().toString().equals(address.getAddress().toString()) && (ps.getPort() == address.getPort()))
					{
						retVal = ps;
						break;
					}
				} // for
			} finally
			{
				listLock.release();
			} // ensure the lock gets released
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		// The socket is acquired only after listLock is released, so waiting on a busy socket does
		// not block lookups for other addresses.
		if (retVal != null)
		{
			try
			{
				retVal.acquire();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return retVal;
	}

	public static List<PooledSocket> getSocketlist()
	{
		return socketList;
	}
}
