package src.com.quarch.beStream;

public interface StreamDataReadyListener
{
	/** the stream's state and the stripes buffered, after each block the device decoded */
	void streamDataReady(StreamStatusCodes status, int stripesBuffered);
}
