package it.sellatec.ellips.fp;

import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper for the job tests: runs a step of the program that opens modal message or question
 * windows (JOptionPane) on a thread of its own, and answers those windows from the test thread as
 * a user would.
 */
final class PaneAnswerer {
	private static final ExecutorService RUNNER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "job");
		t.setDaemon(true);
		return t;
	});

	static <T> Future<T> start(Callable<T> step) {
		return RUNNER.submit(step);
	}

	/**
	 * Answers every message/question window with value until one whose message contains last has
	 * been answered; returns the messages answered.
	 */
	static java.util.List<String> answerUntil(String last, Object value, long timeoutMs) throws Exception {
		java.util.List<String> seen = new java.util.ArrayList<>();
		long end = System.currentTimeMillis() + timeoutMs;
		while (seen.isEmpty() || !seen.get(seen.size() - 1).contains(last)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + last + "\" within " + timeoutMs + " ms; messages: " + seen);
			try {
				seen.add(answer(value, 200));
			} catch (AssertionError none) {
				// no window now
			}
		}
		return seen;
	}

	/**
	 * Waits for a message/question window, answers it with value (an option constant or, for
	 * windows with their own options, one of those) and returns its message text.
	 */
	static String answer(Object value, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			String[] text = {null};
			JOptionPane[] found = {null};
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() && w instanceof JDialog ? StartDriver.find(w, JOptionPane.class) : null;
					if (pane == null) continue;
					text[0] = String.valueOf(pane.getMessage());
					found[0] = pane;
					return;
				}
			});
			if (found[0] != null) {
				// answered in a later turn of the event queue: the window's "shown" event, which
				// resets the pane's value, has run by then, so the answer is not read as "closed"
				SwingUtilities.invokeAndWait(() -> found[0].setValue(value));
				return text[0];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message window within " + timeoutMs + " ms");
	}
}
