/*
 * Keeps one process-wide list of Callable tasks that other code registers through
 * getInstance().add and later runs together through execute, which logs the count and then calls
 * each task in turn.
 */
package de.obvovan.adansonia.dtcoupdater;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownHook {

	private static ShutdownHook INSTANCE = new ShutdownHook();

	private Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Tasks run in the order they were added, and the list is never cleared, so a second execute
	 * call runs every task again.
	 */
	private List<Callable<Void>> list = new ArrayList<>();

	private ShutdownHook() {}

	public static ShutdownHook getInstance() {
		return INSTANCE;
	}

	public void add(Callable<Void> function) {
		list.add(function);
	}

	public void execute() throws ShutdownHookException {
		logger.info("Executing ShutdownHooks: " +list.size());
		for(Callable<Void> callables : list) {
			try {
				callables.call();
			} catch (Exception e) {
				// The first exception stops the loop, so any tasks registered after the failing
				// one are not run.
				throw new ShutdownHookException("Failure in ShutdownHooks", e);
			}
		}
	}

	public static class ShutdownHookException extends Exception {

		private static final long serialVersionUID = -6901803170203424163L;

		public ShutdownHookException(String message, Throwable cause) {
			super(message, cause);
		}

		public ShutdownHookException(String message) {
			super(message);
		}
	}
}
