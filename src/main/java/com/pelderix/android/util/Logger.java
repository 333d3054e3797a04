package com.pelderix.android.util;

import android.util.Log;

/**
 * Simple logging class.
 * 
 */
public class Logger {
	/**
	 * Lists all the possible Logger levels.
	 */
	public static final int VERBOSE = 1;
	/**
	 * A higher value is more severe. Each print method logs only when the current level is at or
	 * below its own constant, so ERROR (5) lets only error messages through and SILENT (6) none.
	 */
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	public static final int SILENT = 6;

	/**
	 * Gets Log prefix.
	 * 
	 * @return Log prefix
	 */
	public static String getPrefix() {
		return prefix;
	}

	/**
	 * Sets Log prefix.
	 * 
	 * @param prefix
	 *            Log prefix, if null always set to empty string
	 */
	public static void setPrefix(final String prefix) {
		// Null is replaced by an empty string so that prefix + tag never starts with the text
		// "null".
		Logger.prefix = prefix == null ? "" : prefix;
	}

	/**
	 * Gets Log level.
	 */
	public static int getLevel() {
		// The level starts at ERROR, so only error messages appear until setLevel is called.
		return level;
	}

	/**
	 * Sets the Logger level, clamped to the range {@link #VERBOSE}..{@link #SILENT}.
	 * 
	 * @param level
	 *            Level of the logger
	 * @see #SILENT
	 * @see #VERBOSE
	 * @see #DEBUG
	 * @see #INFO
	 * @see #WARN
	 * @see #ERROR
	 */
	public static void setLevel(final int level) {
		if (level < VERBOSE) {
			Logger.level = VERBOSE;
		} else if (level > SILENT) {
			Logger.level = SILENT;
		} else {
			Logger.level = level;
		}
	}

	/**
	 * Translate string logging level name to {@link Logger} level value.
	 * 
	 * @param level
	 *            Logger string level
	 * @throws IllegalArgumentException
	 *             if specified level is not supported
	 * @see #setLevel(int)
	 */
	public static void setLevel(final String level) {
		// Names are matched ignoring case. A null name matches none of them and throws below.
		if ("VERBOSE".equalsIgnoreCase(level)) {
			setLevel(VERBOSE);
		} else if ("DEBUG".equalsIgnoreCase(level)) {
			setLevel(DEBUG);
		} else if ("INFO".equalsIgnoreCase(level)) {
			setLevel(INFO);
		} else if ("WARN".equalsIgnoreCase(level)) {
			setLevel(WARN);
		} else if ("ERROR".equalsIgnoreCase(level)) {
			setLevel(ERROR);
		} else if ("SILENT".equalsIgnoreCase(level)) {
			setLevel(SILENT);
		} else {
			throw new IllegalArgumentException("Specified log level not supported: " + level);
		}
	}

	/**
	 * Checks if verbose logging level is enabled.
	 * 
	 * @return {@code true} if verbose logging level is enabled, {@code false} otherwise
	 */
	public static boolean isVerboseEnabled() {
		// Equality matches the other checks here because the level never drops below VERBOSE (1).
		return level == VERBOSE;
	}

	/**
	 * Prints a verbose log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 */
	public static void verbose(final String tag, final String msg) {
		if (level == VERBOSE) {
			Log.v(Logger.prefix + tag, msg);
		}
	}

	/**
	 * Prints a verbose log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 * @param e
	 *            An exception to log
	 */
	public static void verbose(final String tag, final String msg, final Exception e) {
		if (level == VERBOSE) {
			Log.v(Logger.prefix + tag, msg, e);
		}
	}

	/**
	 * Checks if debug logging level is enabled.
	 * 
	 * @return {@code true} if debug logging level is enabled, {@code false} otherwise
	 */
	public static boolean isDebugEnabled() {
		return level <= DEBUG;
	}

	/**
	 * Prints a debug log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 */
	public static void debug(final String tag, final String msg) {
		if (level <= DEBUG) {
			Log.d(Logger.prefix + tag, msg);
		}
	}

	/**
	 * Prints a debug log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 * @param e
	 *            An exception to log
	 */
	public static void debug(final String tag, final String msg, final Exception e) {
		if (level <= DEBUG) {
			Log.d(Logger.prefix + tag, msg, e);
		}
	}

	/**
	 * Checks if info logging level is enabled.
	 * 
	 * @return {@code true} if info logging level is enabled, {@code false} otherwise
	 */
	public static boolean isInfoEnabled() {
		return level <= INFO;
	}

	/**
	 * Prints a information log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 */
	public static void info(final String tag, final String msg) {
		if (level <= INFO) {
			Log.i(Logger.prefix + tag, msg);
		}
	}

	/**
	 * Prints a information log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 * @param e
	 *            An exception to log
	 */
	public static void info(final String tag, final String msg, final Exception e) {
		if (level <= INFO) {
			Log.i(Logger.prefix + tag, msg, e);
		}
	}

	/**
	 * Checks if warn logging level is enabled.
	 * 
	 * @return {@code true} if warn logging level is enabled, {@code false} otherwise
	 */
	public static boolean isWarnEnabled() {
		return level <= WARN;
	}

	/**
	 * Prints a warning log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 */
	public static void warn(final String tag, final String msg) {
		if (level <= WARN) {
			Log.w(Logger.prefix + tag, msg);
		}
	}

	/**
	 * Prints a warning log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 * @param e
	 *            An exception to log
	 */
	public static void warn(final String tag, final String msg, final Exception e) {
		if (level <= WARN) {
			Log.w(Logger.prefix + tag, msg, e);
		}
	}

	/**
	 * Checks if error logging level is enabled.
	 * 
	 * @return {@code true} if error logging level is enabled, {@code false} otherwise
	 */
	public static boolean isErrorEnabled() {
		// False only at SILENT (6).
		return level <= ERROR;
	}

	/**
	 * Prints a error log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 */
	public static void error(final String tag, final String msg) {
		if (level <= ERROR) {
			Log.e(Logger.prefix + tag, msg);
		}
	}

	/**
	 * Prints a error log message to the Logger.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            Log message
	 * @param e
	 *            An exception to log
	 */
	public static void error(final String tag, final String msg, final Exception e) {
		if (level <= ERROR) {
			Log.e(Logger.prefix + tag, msg, e);
		}
	}

	/** Current log level. */
	private static int level = ERROR;

	/** Log prefix */
	private static String prefix = "";
}
