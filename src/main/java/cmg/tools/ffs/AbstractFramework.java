package cmg.tools.ffs;

/**
 * The framework of the traffic tool that loads this plug-in and hands itself in as parent. Only the
 * logging that the plug-in calls is declared here; the loading program implements it.
 */
public abstract class AbstractFramework {

	/**
	 * Logs a message at info level.
	 */
	public abstract void logInfo(String message);

	/**
	 * Logs the given parts at debug level.
	 */
	public abstract void logDebug(Object[] message);
}
