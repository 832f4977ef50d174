/*
 * Writes debug messages to the Android log under the app name given to init, and does so only
 * while debug mode is on. msg prefixes each message with the class name and line number from the
 * stack frame at depth 3, then joins the arguments with the shared separator. crash uses msg to
 * dump a throwable and can end the process.
 */
package com.lanvobex.lib.log;

import android.util.Log;

@SuppressWarnings({"UnusedDeclaration"})
public class AppLog
{
	public static final String CLASS_NAME = "AppLog";

	private static boolean sDebugMode = false;
	private static boolean sLogfile = false;
	private static String sAppName = "Lanvobex";
	private static String sSeperator = ", ";

	public static void init(String name, boolean debugmode, boolean logfile)
	{
		sAppName = name;
		sDebugMode = debugmode;
		sLogfile = logfile;
	}

	public static void setSeparator(String seperator)
	{
		sSeperator = seperator;
	}

	public static void msg(Object... messages)
	{
		//TODO: Log to file if option set
		if (sDebugMode)
		{
			final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
			String out = "";
			final String lineNumber = String.format(" (%d):  ", stackTraceElement.getLineNumber());
			final String className = getClassShortName(stackTraceElement.getClassName());
			out += className + lineNumber;
			// If the first argument equals the caller's short class name, it is dropped so the tag
			// is not printed twice; at least one argument is needed because messages[0] is read.
			if (messages[0] instanceof String && ((String) messages[0]).equals(className))
			{
				Object[] newmessages = new Object[messages.length - 1];
				System.arraycopy(messages, 1, newmessages, 0, messages.length - 1);
				messages = newmessages;
			}
			for (Object o : messages)
			{
				if (o == null)
				{
					o = "<NULL>";
				}
				out += o.toString() + sSeperator;
			}
			Log.d(sAppName, (String) out.subSequence(0, out.length() - sSeperator.length()));
		}
	}

	private static String getClassShortName(String className)
	{
		String[] split = className.split("\\.");
		// Keeps only the part after the last dot, so "a.b.Foo" becomes "Foo".
		return split[split.length - 1];
	}

	public static void crash(String name, Throwable e, boolean die)
	{
		msg(name, "We are crashing now... Details below:");
		msg(name, e.getClass().toString());
		msg(name, e.getMessage());
		for (StackTraceElement element : e.getStackTrace())
		{
			msg(CLASS_NAME, element.toString());
		}
		msg(name, e.getStackTrace());
		if (die)
		{
			msg(name, "Self destruction now... Have a nice day!");
			// Runs only when die is true and ends the current process.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
