/*
 * Checks that the handler logs every uncaught exception to standard error but shows a dialog only
 * for the first one. The first call runs on a worker thread, which stays blocked until the
 * dialog's copy button is clicked. The test finds the dialog by polling open windows, reads its
 * components, and clicks through the event thread. It then makes a second call directly and
 * expects no new window. System.err is swapped for a buffer during the test so the log text can be
 * checked afterwards.
 */
package com.velrevel.rspswrapper.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GlobalExceptionHandlerTest
{
	// One test only: the handler's dialog flag is static and never reset.
	@Test(timeout = 30000)
	public void firstExceptionIsLoggedAndShownLaterOnesAreOnlyLogged() throws Exception
	{
		GlobalExceptionHandler handler = new GlobalExceptionHandler();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream originalErr = System.err;
		// Autoflush and UTF-8 match the later decoding, and the original stream is restored in
		// finally even if an assertion fails.
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		try
		{
			IllegalStateException failure = new IllegalStateException("boom");
			Thread worker = new Thread(() -> handler.uncaughtException(Thread.currentThread(), failure), "worker-1");
			worker.start();

			JDialog dialog = awaitShowingDialog();
			assertEquals("Launcher error", dialog.getTitle());
			String details = find(dialog, JTextArea.class, area -> true).getText();
			assertTrue(details.startsWith("Thread: worker-1\nException: java.lang.IllegalStateException: boom\n"));
			assertTrue(details.contains("\tat " + getClass().getName()));

			// Clicking on the event thread copies the details and closes the dialog, which
			// releases the worker so join can return.
			SwingUtilities.invokeAndWait(find(dialog, JButton.class, button -> "Copy to clipboard".equals(button.getText()))::doClick);
			worker.join();
			assertFalse(dialog.isShowing());
			assertEquals(details, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

			// A modal dialog would block this call; the timeout catches that.
			handler.uncaughtException(Thread.currentThread(), new RuntimeException("second"));
			assertFalse(Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing));
		}
		finally
		{
			System.setErr(originalErr);
		}

		String log = err.toString(StandardCharsets.UTF_8);
		assertTrue(log.contains("ERROR GLOBAL - Thread: worker-1 \n threw exception: boom"));
		assertTrue(log.contains("java.lang.IllegalStateException: boom\n\tat " + getClass().getName()));
		assertTrue(log.contains("threw exception: second"));
	}

	/**
	 * Polls every 50 ms with no limit of its own; the test timeout ends a wait for a dialog that
	 * never appears.
	 */
	private static JDialog awaitShowingDialog() throws InterruptedException
	{
		while (true)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing())
				{
					return (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search returning the first matching component, or null when none matches.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match)
	{
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child) && match.test(type.cast(child)))
			{
				return type.cast(child);
			}
			if (child instanceof Container)
			{
				T found = find((Container) child, type, match);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
