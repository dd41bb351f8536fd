package eu.telnoro.manta.connector.java.resolver;

import com.ibm.wala.util.perf.Stopwatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs named tasks and logs their start, duration and failures.
 */
public class TaskExecutor {

	/**
	 * Logger shared by all tasks. A failure is logged at error level with its stack trace, a
	 * success only at debug level.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskExecutor.class);

	/**
	 * A dummy argument for internal implementation of the class.
	 */
	private static final Object DUMMY_ARG = new Object();

	/**
	 * A dummy result for internal implementation of the class.
	 */
	private static final Object DUMMY_RESULT = new Object();

	/**
	 * A task without argument and result.
	 */
	public interface Task {
		void run() throws Throwable;
	}


	/**
	 * A task without argument that produces a result.
	 *
	 * @param <T> the type of the result
	 */
	public interface TaskWithResult<T> {
		T run() throws Throwable;
	}

	/**
	 * A task that takes an argument and produces a result.
	 *
	 * @param <T> the type of the arguments
	 * @param <U> the type of the result
	 */
	public interface TaskWithArgResult<T, U> {
		U run(T arg) throws Throwable;
	}

	/**
	 * Runs a task without result.
	 *
	 * @param taskName name of the task used in log messages
	 * @param task the task to run
	 */
	public static void run(String taskName, Task task) {
		// Runs the task through computeWithArg so start, timing and failure logging happen in one
		// place. The sentinel result is discarded.
		computeWithArg(taskName, (o) -> {
			task.run();
			return DUMMY_RESULT;
		}, DUMMY_ARG);
	}

	/**
	 * Runs a task and returns its result.
	 *
	 * @param taskName name of the task used in log messages
	 * @param task the task to run
	 * @param <T> the type of the result
	 * @return the result
	 */
	public static <T> T compute(String taskName, TaskWithResult<T> task) {
		return computeWithArg(taskName, (o) -> task.run(), DUMMY_ARG);
	}

	/**
	 * Runs a task with the given argument and returns its result. Any failure
	 * is wrapped into a {@link RuntimeException}.
	 *
	 * @param taskName name of the task used in log messages
	 * @param task the task to run
	 * @param arg the argument passed to the task
	 * @param <T> the type of the argument
	 * @param <U> the type of the result
	 * @return the result
	 */
	public static <T, U> U computeWithArg(String taskName, TaskWithArgResult<T, U> task, T arg) {
		U result;
		Stopwatch timer = new Stopwatch();
		timer.start();
		LOGGER.debug("task '{}' started", taskName);
		RuntimeException exception = null;
		try {
			result =  task.run(arg);
		} catch (Throwable t) {
			exception = new RuntimeException(String.format("task '%s' failed", taskName), t);
			throw exception;
		} finally {
			timer.stop();
			if (exception != null) {
				// SLF4J takes a trailing Throwable argument as the stack trace, so it needs no
				// placeholder.
				LOGGER.error("task '{}' finished after {} with error", taskName, formatTime(timer.getElapsedMillis()), exception);
			} else {
				LOGGER.debug("task '{}' finished after {}", taskName, formatTime(timer.getElapsedMillis()));
			}
		}
		// Reached only on success, because the catch block always throws.
		return result;
	}

	private static String formatTime(long ms) {
		// For example, 1234 ms gives "1.23s". The decimal separator follows the default locale.
		return String.format("%.2fs", ms / 1000.0);
	}

}
