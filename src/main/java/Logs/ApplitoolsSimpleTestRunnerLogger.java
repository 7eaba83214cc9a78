/*
 * Writes timestamped, thread-tagged lines to test-runner.log through one lazily made instance
 * shared by all callers.
 */
package Logs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timestamped lines to test-runner.log in the working directory; parallel runs share it.
 */
public class ApplitoolsSimpleTestRunnerLogger {

	private static final String LOG_FILE = "test-runner.log";
	private static ApplitoolsSimpleTestRunnerLogger logger = null;

	public static synchronized ApplitoolsSimpleTestRunnerLogger getInstance() {
		if (logger == null)
			logger = new ApplitoolsSimpleTestRunnerLogger();
		return logger;
	}

	/**
	 * Synchronized so concurrent runs in this process write whole lines one at a time; the file is
	 * reopened in append mode and closed on each call.
	 */
	public synchronized void log(String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try (PrintWriter writer = new PrintWriter(new FileWriter(LOG_FILE, true))) {
			writer.println(time + " [" + Thread.currentThread().getName() + "] " + message);
		} catch (IOException e) {
			// An open failure goes to standard error; the message is lost, not thrown.
			System.err.println("Could not write to " + LOG_FILE + ": " + e.getMessage());
		}
	}
}
