package vallelin.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import vallelin.sdk.XappAds;

/**
 * Logging helpers. throwRuntime and rethrowError return the exception instead of throwing it, so
 * callers write "throw ExceptionUtil.throwRuntime(...)".
 */
public class ExceptionUtil {
    /**
     * Used to notify user that an error has occurred and Logger error has
     * occurred, also sends error message to loggly
     *
	 * @param error error, must have error.getMessage where error is the
	 *        RuntimeExeption string content.
     */
    public static void handleError(String tag, int errorCode, String error){

        Logger.e(tag, error);
        XappAds.getInstance().getLogglyService().logE(tag, "38", errorCode, error);
    }

    /**
     * Log a error with a certain class name and a message.
     *
     * @param className Class to print out.
     * @param message The message to allow to be printed.
     */
    public static void logError(Class<?> className, String message) {
        Logger.e(className.getName(), message);
    }

    /**
     * A error that takes a class name and a exception to print out.
     *
     * @param className The class name to print out.
     * @param e The exception to print out.
     */
    public static void logError(Class<?> className, Throwable e) {
        Logger.e(className.getName(), stackTraceToString(e));
    }

    /**
     * Prints out a error to logcat, and returns a runtime exception with the message.
     *
     * @param c The class the error is logged for.
     * @param message The error message.
     * @return The exception to throw.
     */
    public static RuntimeException throwRuntime(Class<?> c, String message) {
        // The exception is created and the message logged, but nothing is thrown here.
        RethrownException e = new RethrownException(message);
        logError(c, message);
        return e;
    }

    /**
     * Logs a throwable and wraps it in a RethrownException,
     * unless it already is one.
     *
     * @param c The class the error is logged for.
     * @param throwable The throwable to wrap.
     * @return The exception to throw.
     */
    public static RuntimeException rethrowError(Class<?> c, Throwable throwable) {
        RethrownException e;
        // An existing RethrownException is returned unchanged and not logged again. Wrapping at
        // several call levels therefore logs the original throwable only once.
        if (throwable instanceof RethrownException) {
            e = (RethrownException) throwable;
        }
        else {
            logError(c, throwable);
            e = new RethrownException(throwable);
        }
        return e;
    }

    /**
     * Converts the stack trace to a string.
     *
     * @param e The exception to print out.
     * @return The exception as a string.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter printWriter = new PrintWriter(sw);
        // printStackTrace includes the "Caused by" chain, so wrapped causes appear in the log
        // text.
        e.printStackTrace(printWriter);
        printWriter.flush();

        return sw.toString();
    }

    /**
     * Converts the stack trace to a string.
     *
     * @param stackTraceArray The stack trace array to convert to a string.
     * @return The string that represents the stack trace.
     */
    public static String stackTraceToString(StackTraceElement[] stackTraceArray) {
        StringBuffer s = new StringBuffer();

        for (StackTraceElement ste : stackTraceArray) {
            // Every frame ends with a newline, including the last; an empty array gives an empty
            // string.
            s.append(ste.toString() + '\n');
        }

        return s.toString();
    }

    /**
     * Unchecked wrapper used by rethrowError and throwRuntime, so checked exceptions can leave
     * methods that do not declare them.
     */
    public static class RethrownException extends RuntimeException {

        public RethrownException() { }

        public RethrownException(String detailMessage) {
            super(detailMessage);
        }

        public RethrownException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public RethrownException(Throwable throwable) {
            super(throwable);
        }
    }

}
