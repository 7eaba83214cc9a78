package Utils;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs every queued test runner, at most a given number at a time.
 */
public class ParallelRunsHandler {

	private Queue<Runnable> runs;

	public ParallelRunsHandler(Queue<Runnable> runs) {
		this.runs = runs;
	}

	/**
	 * Returns when every run has ended.
	 */
	public void run(int numberOfConcurrentRuns) throws InterruptedException {
		// numberOfConcurrentRuns must be at least 1, or newFixedThreadPool throws
		// IllegalArgumentException.
		ExecutorService executor = Executors.newFixedThreadPool(numberOfConcurrentRuns);
		while (!runs.isEmpty()) {
			// This drains the queue, so a second call runs nothing.
			executor.execute(runs.poll());
		}
		executor.shutdown();
		// Waits with no practical limit. An interrupt throws while runs are still going.
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	}
}
