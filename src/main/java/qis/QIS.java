package qis;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import appBase.IconsSwing;

import commandProcessor.CmdProcessorSingleton;

/**
 * The start of the instrument server: a system tray icon (About, New Terminal, Exit) when the desktop has a tray,
 * and each line typed on standard input runs through the command processor
 */
public class QIS implements SystrayListener
{
	public static void main(String[] args) throws IOException
	{
		Globals.applicationIcons = new IconsSwing();
		CmdProcessorSingleton processor = CmdProcessorSingleton.getInstance();
		boolean hasTray = new QIS().addTrayIcon();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String reply = processor.processCommand(line);
			if (!reply.isEmpty()) System.out.println(reply);
		}
		if (!hasTray) System.exit(0);
	}

	/** the tray icon and its menu, each item firing its action to this listener; false when there is no tray */
	boolean addTrayIcon()
	{
		if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return false;
		PopupMenu menu = new PopupMenu();
		String[] labels = {"About", "New Terminal", "Exit"};
		SystrayActions[] actions = {SystrayActions.About, SystrayActions.NewTerminal, SystrayActions.Exit};
		for (int i = 0; i < actions.length; i++)
		{
			SystrayActions action = actions[i];
			MenuItem item = new MenuItem(labels[i]);
			item.addActionListener(e -> systrayEventListener(action));
			menu.add(item);
		}
		TrayIcon trayIcon = new TrayIcon(Globals.applicationIcons.trayIcon, "QIS", menu);
		trayIcon.setImageAutoSize(true);
		try
		{
			SystemTray.getSystemTray().add(trayIcon);
			return true;
		}
		catch (AWTException e)
		{
			return false;
		}
	}

	@Override
	public void systrayEventListener(SystrayActions newAction)
	{
		switch (newAction)
		{
			case About:
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "QIS - Quarch Instrument Server", "About QIS", JOptionPane.INFORMATION_MESSAGE));
				break;
			case NewTerminal:
				SwingUtilities.invokeLater(() -> new TerminalWindow().setVisible(true));
				break;
			case Exit:
				System.exit(0);
				break;
			default:
				break;
		}
	}
}
