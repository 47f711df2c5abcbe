package com.eldatec.libs.core;

import android.util.Log;

/**
 * Logs over android.util.Log with the source's class simple name as tag (a Class or a String
 * source is used as it is). Messages are formatted only when arguments are given.
 */
public final class Logger
{
	private static boolean debug = true;

	private Logger() {}

	/** With debug off, log() stays silent; warnings are always written. */
	public static void setDebug( boolean debug )
	{
		Logger.debug = debug;
	}

	public static void log( Object source, String msg, Object... args )
	{
		if ( debug ) { Log.d( tag( source ), format( msg, args ) ); }
	}

	public static void warn( Object source, String msg, Object... args )
	{
		final Object last = args.length > 0 ? args[ args.length - 1 ] : null;
		if ( last instanceof Throwable )
		{
			Log.w( tag( source ), format( msg, args ), ( Throwable ) last );
		}
		else
		{
			Log.w( tag( source ), format( msg, args ) );
		}
	}

	public static void warn( Object source, Throwable t )
	{
		Log.w( tag( source ), t );
	}

	private static String format( String msg, Object[] args )
	{
		return args.length == 0 ? String.valueOf( msg ) : String.format( msg, args );
	}

	private static String tag( Object source )
	{
		if ( source instanceof String ) { return ( String ) source; }
		if ( source instanceof Class ) { return ( ( Class<?> ) source ).getSimpleName(); }
		return source == null ? "null" : source.getClass().getSimpleName();
	}
}
