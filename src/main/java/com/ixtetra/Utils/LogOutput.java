/*
 * Prints timestamped log lines to standard output, each checked against the global output_level: a
 * message is printed only when its level is at or below output_level. The show methods print raw
 * values with no timestamp. The debug, verbose, warning, error and fatal variants add a tag and
 * optional exception text, and fatalln with an exception also prints the stack trace.
 */
package com.ixtetra.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogOutput {

	/**
	 * Levels rise with detail, so a higher output_level lets more kinds of message through, and
	 * NONE (0) suppresses even errors and fatals.
	 */
	public static final int LOG_OUTPUT_LEVEL_NONE = 0;
	public static final int LOG_OUTPUT_LEVEL_ERRORS = 1;
	public static final int LOG_OUTPUT_LEVEL_WARNING = 2;
	public static final int LOG_OUTPUT_LEVEL_PRINT = 3;
	public static final int LOG_OUTPUT_LEVEL_SHOW = 4;
	public static final int LOG_OUTPUT_LEVEL_VERBOSE = 5;
	public static final int LOG_OUTPUT_LEVEL_DEBUG = 6;
	public static final int LOG_OUTPUT_LEVEL_ALL = 7;
	
	/**
	 * The default is PRINT (3): println, warningln and errorln are printed, while show (4),
	 * verboseln (5) and debugln (6) are dropped.
	 */
	public static int output_level = LOG_OUTPUT_LEVEL_PRINT;

	public static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	public static DateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

	// SimpleDateFormat is not thread-safe: the formatters are used by one thread at a time
	public static synchronized String getDateTime() {
		return df.format(new Date());
	}

	public static synchronized String getTime() {
		return tf.format(new Date());
	}

	/**
	 * Index 0 is normally getStackTrace itself and 1 this method, so index 3 names the caller of
	 * the method that called this one.
	 */
	public static String getParentClassMethod() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		return st[3].getClassName() + "." + st[3].getMethodName() + "()";
	}
	
	public static void debugln(String msg) {
		if (output_level < LOG_OUTPUT_LEVEL_DEBUG) {
			return;
		}
		
		System.out.println(getDateTime() + " | DEBUG  : " + msg);
	}

	public static void debugln(String msg, Exception e) {
		if (output_level < LOG_OUTPUT_LEVEL_DEBUG) {
			return;
		}
		
		if (e == null)
			debugln(msg);
		else
			System.out.println(getDateTime() + " | DEBUG  : " + msg + " - " + e.toString());
	}

	public static void show(int s) {
		if (output_level < LOG_OUTPUT_LEVEL_SHOW) {
			return;
		}
		
		System.out.print(s);
	}
	
	public static void show(String s) {
		if (output_level < LOG_OUTPUT_LEVEL_SHOW) {
			return;
		}
		
		System.out.print(s);
	}
	
	public static void showln(int s) {
		if (output_level < LOG_OUTPUT_LEVEL_SHOW) {
			return;
		}
		
		System.out.println(s);
	}
	
	public static void showln(String s) {
		if (output_level < LOG_OUTPUT_LEVEL_SHOW) {
			return;
		}
		
		System.out.println(s);
	}
	
	/**
	 * The parameter shadows the static field, hence the class-qualified comparison. For example,
	 * level 5 with output_level 3 prints nothing.
	 */
	public static void println(int output_level, String msg) {
		if (LogOutput.output_level < output_level) {
			return;
		}
		
		System.out.println(getDateTime() + " | " + msg);
	}

	public static void warningln(int output_level, String msg) {
		if (LogOutput.output_level < output_level) {
			return;
		}
		
		System.out.println(getDateTime() + " | WARNING: " + msg);
	}
	
	public static void println(String msg) {
		println(LOG_OUTPUT_LEVEL_PRINT, msg);
	}
	
	public static void verboseln(String msg) {
		println(LOG_OUTPUT_LEVEL_VERBOSE, msg);
	}

	public static void warningln(String msg) {
		// Gated at WARNING (2) through println, which gives the same " | WARNING: " prefix as the
		// other warning forms.
		println(LOG_OUTPUT_LEVEL_WARNING, "WARNING: " + msg);
	}

	public static void println(int output_level, String msg, Exception e) {
		println(output_level, msg + " [EXCEPTION] " + e.toString());
	}

	public static void warningln(String msg, Exception e) {
		if (output_level < LOG_OUTPUT_LEVEL_WARNING) {
			return;
		}
		
		if (e == null)
			warningln(msg);
		else
			System.out.println(getDateTime() + " | WARNING: " + msg + " - " + e.toString());
	}
	
	public static void errorln(String msg) {
		if (output_level < LOG_OUTPUT_LEVEL_ERRORS) {
			return;
		}
		
		System.out.println(getDateTime() + " | ERROR  : " + msg);
	}
	
	public static void errorln(String msg, Exception e) {
		if (output_level < LOG_OUTPUT_LEVEL_ERRORS) {
			return;
		}
		
		if (e == null)
			errorln(msg);
		else
			System.out.println(getDateTime() + " | ERROR  : " + msg + " - " + e.toString());
	}

	/**
	 * Fatal lines share the ERRORS level, so they are suppressed only at NONE.
	 */
	public static void fatalln(String msg) {
		if (output_level < LOG_OUTPUT_LEVEL_ERRORS) {
			return;
		}
		
		System.out.println(getDateTime() + " | FATAL  : " + msg);
	}
	
	public static void fatalln(String msg, Exception e) {
		if (output_level < LOG_OUTPUT_LEVEL_ERRORS) {
			return;
		}
		
		if (e == null)
			fatalln(msg);
		else {
			System.out.println(getDateTime() + " | FATAL  : " + msg + " - " + e.toString());
			// Only this form prints the stack trace, which goes to standard error.
			e.printStackTrace();
		}
	}
}
