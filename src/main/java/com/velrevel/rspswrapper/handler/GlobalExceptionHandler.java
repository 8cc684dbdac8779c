/*
 * Handles exceptions that no thread catches: it logs each one with the thread name and stack
 * trace, then shows an error dialog with the full trace in a read-only text area and a button to
 * copy it. A static flag lets only the first failing thread show the dialog, and later failures
 * are only logged. The dialog always runs on the Swing event thread, and the failing thread waits
 * until it closes.
 */
package com.velrevel.rspswrapper.handler;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Last-resort handler for uncaught exceptions. Logs to the GLOBAL channel and
 * pops up a dialog so the failure is visible and its details can be copied.
 */
@Slf4j(topic = "GLOBAL")
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Static, so the one-dialog limit holds across all handler instances for the life of the JVM,
	 * since it is never reset.
	 */
	private static final AtomicBoolean dialogShown = new AtomicBoolean(false);

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		log.error("Thread: {} \n threw exception: {}", t.getName(), e.getMessage(), e);

		// Only ever show one dialog even if many threads die at once.
		if (!dialogShown.compareAndSet(false, true))
		{
			return;
		}

		try
		{
			showErrorDialog(t, e);
		}
		catch (Throwable ignored)
		{
			// Never let the crash handler itself throw and mask the original failure.
		}
	}

	private static void showErrorDialog(Thread t, Throwable e)
	{
		StringWriter sw = new StringWriter();
		// Renders the trace to a string so the same text fills the dialog and the clipboard.
		e.printStackTrace(new PrintWriter(sw));
		String details = "Thread: " + t.getName() + "\n" +
				"Exception: " + e.getClass().getName() + ": " + e.getMessage() + "\n\n" +
				sw.toString();

		Runnable show = () ->
		{
			JTextArea textArea = new JTextArea(details);
			textArea.setEditable(false);
			textArea.setLineWrap(false);
			textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));

			JScrollPane scrollPane = new JScrollPane(textArea);
			scrollPane.setPreferredSize(new Dimension(620, 280));

			Object[] message = {
					"The launcher hit an error and can't continue. Please share these details with support:",
					scrollPane
			};
			Object[] options = {"Copy to clipboard", "Close"};

			JOptionPane pane = new JOptionPane(
					message,
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION,
					null,
					options,
					options[0]
			);

			JDialog dialog = pane.createDialog(null, "Launcher error");
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);

			// getValue returns the clicked option object; closing the window any other way leaves
			// a value that does not equal the copy label.
			if (options[0].equals(pane.getValue()))
			{
				try
				{
					Toolkit.getDefaultToolkit().getSystemClipboard()
							.setContents(new StringSelection(details), null);
				}
				catch (Throwable ignored)
				{
				}
			}
			dialog.dispose();
		};

		// invokeAndWait throws an Error when called on the event thread, so the dialog is run
		// directly there.
		if (SwingUtilities.isEventDispatchThread())
		{
			show.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(show);
			}
			catch (Throwable ignored)
			{
			}
		}
	}
}
