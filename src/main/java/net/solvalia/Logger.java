/*
 * Sends tagged messages to the console through one anonymous java.util.logging logger. Each line
 * holds a SimpleDate timestamp, the level name and "tag - message".
 */
package net.solvalia;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

final class Logger {
	
	private static final java.util.logging.Logger logger;
	
	static {
		logger = java.util.logging.Logger.getAnonymousLogger();
		// Parent handlers are off so each record prints once, through the handler below, at every
		// level.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(Level.ALL);
		ch.setFormatter(new Formatter() {
			public String format(LogRecord rec) {
				return new SimpleDate() + " " + rec.getLevel().getLocalizedName() + ": "
						+ rec.getMessage() + "\n";
			}
		});
		logger.addHandler(ch);
	}
	
	static void info(String tag, String msg) {
		// String.valueOf lets a null tag print as "null" instead of failing.
		logger.log(Level.INFO, new StringBuilder(String.valueOf(tag)).append(" - ").append(msg).toString());
	}
	
	static void warning(String tag, String msg) {
		logger.log(Level.WARNING, new StringBuilder(String.valueOf(tag)).append(" - ").append(msg).toString());
	}
	
	static void severe(String tag, String msg) {
		logger.log(Level.SEVERE, new StringBuilder(String.valueOf(tag)).append(" - ").append(msg).toString());
	}
	
}
