package src.com.quarch.beStream;

/** state of a device's stream: stopped, running, or the reason it stopped */
public enum StreamStatusCodes
{
	STOPPED,
	RUNNING,
	StoppedUser,
	StoppedOverrun,
	StoppedOverTemp,
	StopppedFixtureDisconnect,
	StoppedCommsFailure
}
