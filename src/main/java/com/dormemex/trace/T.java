package com.dormemex.trace;

import android.util.Log;

/**
 * Used for logging information about a stack-trace. 
 **/
public class T
{
    /**
     * Private constructor. 
     **/
    private T() { }

    /**
     * Display information about the accessed code.
     **/
    public static void here()
    {
        // Depth 3 reaches one frame above the code that called here(), so the log names the caller
        // of that method rather than here()'s caller.
        my_trace( TraceType.VERBOSE, 3, DEFAULT_TAG, "_~" );
    }

    /**
     * Display information about the accessed code with a message from the caller.
     * @param msg The message to be logged.
     **/
    public static void here(String msg)
    {
        my_trace( TraceType.VERBOSE, 3, DEFAULT_TAG, msg);
    }

    /**
     * Display information about the accessed code with a message from the caller and a specified log tag.
     * @param msg The message to be logged.
     * @param tag The log tag
     **/
    public static void here(String msg, String tag)
    {
        my_trace( TraceType.VERBOSE, 3, tag, msg);
    }

    /**
     * Display information about the accessed code.
     **/
    public static void v()
    {
        // Depth 2 names the method that called v().
        my_trace( TraceType.VERBOSE, 2, DEFAULT_TAG, NOT_APPLICABLE );
    }

    /**
     * Display information about the accessed code with a message from the caller.
     * @param msg The message to be logged.
     **/
    public static void v(String msg)
    {
        my_trace( TraceType.VERBOSE, 2, DEFAULT_TAG, msg);
    }

    /**
     * Display information about the accessed code with a message from the caller and a specified log tag.
     * @param msg The message to be logged.
     * @param tag The log tag
     **/
    public static void v(String msg, String tag)
    {
        my_trace( TraceType.VERBOSE, 2, tag, msg);
    }

    /**
     * Display information about the accessed code.
     **/
    public static void d()
    {
        my_trace( TraceType.DEBUG, 2, DEFAULT_TAG, NOT_APPLICABLE);
    }

    /**
     * Display information about the accessed code with a message from the caller.
     * @param msg The message to be logged.
     **/
    public static void d(String msg)
    {
        my_trace( TraceType.DEBUG, 2, DEFAULT_TAG, msg);
    }

    /**
     * Display information about the accessed code with a message from the caller and a specified log tag.
     * @param msg The message to be logged.
     * @param tag The log tag
     **/
    public static void d(String msg, String tag)
    {
        my_trace( TraceType.DEBUG, 2, tag, msg);
    }

    /**
     * Display information about the accessed code.
     **/
    public static void i()
    {
        my_trace( TraceType.INFO, 2, DEFAULT_TAG, NOT_APPLICABLE);
    }

    /**
     * Display information about the accessed code with a message from the caller.
     * @param msg The message to be logged.
     **/
    public static void i(String msg)
    {
        my_trace( TraceType.INFO, 2, DEFAULT_TAG, msg);
    }

    /**
     * Display information about the accessed code with a message from the caller and a specified log tag.
     * @param msg The message to be logged.
     * @param tag The log tag
     **/
    public static void i(String msg, String tag)
    {
        my_trace( TraceType.INFO, 2, tag, msg);
    }

    /**
     * Display information about the accessed code.
     **/
    public static void w()
    {
        my_trace( TraceType.WARN, 2, DEFAULT_TAG, NOT_APPLICABLE );
    }

    /**
     * Display information about the accessed code with a message from the caller.
     * @param msg The message to be logged.
     **/
    public static void w(String msg)
    {
        my_trace( TraceType.WARN, 2, DEFAULT_TAG, msg);
    }

    /**
     * Display information about the accessed code with a message from the caller and a specified log tag.
     * @param msg The message to be logged.
     * @param tag The log tag
     **/
    public static void w(String msg, String tag)
    {
        my_trace( TraceType.WARN, 2, tag, msg);
    }

    /**
     * Display information about the accessed code.
     **/
    public static void e()
    {
        my_trace( TraceType.ERROR, 2, DEFAULT_TAG, NOT_APPLICABLE);
    }

    /**
     * Display information about the accessed code with a message from the caller.
     * @param msg The message to be logged.
     **/
    public static void e(String msg)
    {
        my_trace( TraceType.ERROR, 2, DEFAULT_TAG, msg);
    }

    /**
     * Display information about the accessed code with a message from the caller and a specified log tag.
     * @param msg The message to be logged.
     * @param tag The log tag
     **/
    public static void e(String msg, String tag)
    {
        my_trace( TraceType.ERROR, 2, tag, msg);
    }

    /**
     * Constant used when no message is needed.
     **/
    private static final String NOT_APPLICABLE = "_=";

    /**
     * Constant used when no log tag is used.
     **/
    private static final String DEFAULT_TAG = "TRACE1";

    /**
     * Used for controlling if logging statements are output in our code. 
     **/
    private static final Boolean IS_TRACE = true;

    /**
     * Used for controlling the type of logging statements used in our code. 
     **/
    private enum TraceType
    {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    // Our master trace function used for all tracing, logging, etc.
    // 
    // It locates its own stack frame and skips 'depth' frames further to reach the caller
    // whose file, line, class and method are put into the log tag.
    // 
    // The 'depth' must match the number of wrapper calls between the caller and this function.
    private static void my_trace( TraceType whichTrace,
                                  int depth,
                                  String tag,
                                  String msg )
    {
        // Only do tracing if we have our trace'ing flag set
        if( !IS_TRACE )
            return;

        // The frames above my_trace depend on the runtime, so the index is searched for by name
        // instead of using a fixed offset.
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        boolean found = false;
        for( int i   = 0; 
             i < ste.length && !found; 
             i++ )
        {
            // The scan stops at the first frame named my_trace; the loop condition exits once
            // found is true, so only one line is logged.
            found = ste[i].getMethodName().equals("my_trace");

            if( found )
            {
                // The frame at index i is my_trace itself; adding depth skips the wrapper and
                // lands on the caller. Public wrappers pass 2 because one public method sits
                // between the caller and here, e.g. caller -> v() -> my_trace gives i + 2.
                StackTraceElement el  = ste[i + depth];
                String class_name = el.getClassName();
                // With no '.' in the name, lastIndexOf returns -1 and the whole name is kept.
                class_name = class_name.substring( class_name.lastIndexOf('.') + 1 ); // Trim off the package-path

                switch( whichTrace )
                {
                    case VERBOSE:
                        // The log tag carries file, line, class and method, so every message is
                        // located even when msg is the "_=" placeholder.
                        Log.v( tag + "_" + el.getFileName() + "@" + el.getLineNumber() + " : " + class_name + "#" + el.getMethodName(), msg );
                        break;
                    case DEBUG:
                        Log.d( tag + "_" + el.getFileName() + "@" + el.getLineNumber() + " : " + class_name + "#" + el.getMethodName(), msg );
                        break;
                    case INFO:
                        Log.i( tag + "_" + el.getFileName() + "@" + el.getLineNumber() + " : " + class_name + "#" + el.getMethodName(), msg );
                        break;
                    case WARN:
                        Log.w( tag + "_" + el.getFileName() + "@" + el.getLineNumber() + " : " + class_name + "#" + el.getMethodName(), msg );
                        break;
                    case ERROR:
                        Log.e( tag + "_" + el.getFileName() + "@" + el.getLineNumber() + " : " + class_name + "#" + el.getMethodName(), msg );
                        break;
                }
            }
        }
    }
}
