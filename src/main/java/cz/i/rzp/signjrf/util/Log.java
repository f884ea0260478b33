/*
 * Wraps one java.util.logging Logger, named after this class, behind a shared static instance;
 * info logs at INFO, error at SEVERE and the package-private warning overloads at WARNING.
 */
package cz.i.rzp.signjrf.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Logovaci utilita
 */

public class Log {

	public static Log log = new Log();
	
	private Logger logger;

	public Log() {
		logger = Logger.getLogger(Log.class.getName());
	}

	public void info(String s) {
		logger.info(s);
	}

	public void error(String s, Throwable ex) {
		logger.log(Level.SEVERE, s, ex);
	}

	void warning(String s, Throwable ex) {
		logger.log(Level.WARNING, s, ex);
	}

	void warning(Throwable ex) {
		logger.log(Level.WARNING, "", ex);
	}

}
