/*
 * Opens a terminal window. Pressing Enter echoes the typed line and clears the input, then runs
 * the line through the shared command processor on a new thread. The reply is appended back on the
 * Swing event thread.
 */
package qis;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import commandProcessor.CmdProcessorSingleton;

/**
 * A terminal window: each line typed in the input line runs through the command processor and its reply is shown
 */
public class TerminalWindow extends JFrame
{
	final JTextArea output = new JTextArea(24, 80);
	final JTextField input = new JTextField();

	public TerminalWindow()
	{
		super("QIS Terminal");
		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		input.setFont(output.getFont());
		input.addActionListener(e -> {
			String line = input.getText();
			input.setText("");
			output.append("> " + line + "\n");
			// Device replies can be slow, so the command runs off the event thread to keep the
			// window responsive.
			new Thread(() -> {
				String reply = CmdProcessorSingleton.getInstance().processCommand(line);
				SwingUtilities.invokeLater(() -> output.append(reply.isEmpty() ? "" : reply + "\n"));
			}).start();
		});
		add(new JScrollPane(output), BorderLayout.CENTER);
		add(input, BorderLayout.SOUTH);
		// Closing disposes only this window; the server keeps running.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
	}
}
