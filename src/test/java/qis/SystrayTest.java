/*
 * Drives the tray's About and New Terminal actions through a QIS instance acting as the
 * SystrayListener, then finds the window each action opens. The whole class is skipped when there
 * is no display. shown polls the open windows up to 50 times, 100 ms apart (5 s), and returns the
 * first showing window that matches the type and title. It returns null if none appears, and each
 * test asserts against that.
 */
package qis;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import commandProcessor.CmdProcessorSingleton;
import standin.NetworkStandIn;
import standin.SimDevice;

/** The tray's actions through the program's SystrayListener, on a display (Xvfb) */
class SystrayTest
{
	static final SystrayListener program = new QIS();

	@BeforeAll
	static void display()
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	static <T extends Window> T shown(Class<T> type, String title) throws InterruptedException
	{
		for (int i = 0; i < 50; i++)
		{
			for (Window w : Window.getWindows())
			{
				// The title is read through a JDialog or TerminalWindow cast, so only those two
				// types can be asked for; any other type would fail the cast.
				if (type.isInstance(w) && w.isShowing() && title.equals(type == JDialog.class ? ((JDialog) w).getTitle() : ((TerminalWindow) w).getTitle())) return type.cast(w);
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void aboutShowsDialog() throws Exception
	{
		program.systrayEventListener(SystrayActions.About);
		JDialog about = shown(JDialog.class, "About QIS");
		assertNotNull(about);
		SwingUtilities.invokeAndWait(about::dispose);
	}

	@Test
	void newTerminalRunsCommands() throws Exception
	{
		NetworkStandIn standIn = new NetworkStandIn(0);
		SimDevice sim = new SimDevice("QTL1999-01-991", "00-21-F4-00-09-91");
		standIn.add(sim, "127.0.0.1");
		try
		{
			assertTrue(CmdProcessorSingleton.getInstance().processCommand("$scan tcp::127.0.0.1:" + sim.tcpPort).startsWith("OK"));
			program.systrayEventListener(SystrayActions.NewTerminal);
			TerminalWindow terminal = shown(TerminalWindow.class, "QIS Terminal");
			assertNotNull(terminal);
			// The text is typed and the action fired on the event thread, as Swing components
			// require.
			SwingUtilities.invokeAndWait(() -> {
				terminal.input.setText("tcp::QTL1999-01-991 *idn?");
				terminal.input.postActionEvent();
			});
			// Waits up to 5 s for the reply, then checks that the output starts with the echoed
			// command prefixed "> ".
			for (int i = 0; i < 50 && !terminal.output.getText().contains("Serial#: QTL1999-01-991"); i++) Thread.sleep(100);
			assertTrue(terminal.output.getText().startsWith("> tcp::QTL1999-01-991 *idn?\nFamily: Programmable Power Module"), terminal.output.getText());
			SwingUtilities.invokeAndWait(terminal::dispose);
		}
		finally
		{
			// Stops the discovery listener and every device, even when an assertion fails.
			standIn.close();
		}
	}
}
