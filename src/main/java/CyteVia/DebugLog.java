/*
 * Writes debug lines to a shared PrintStream only while the logging flag is set. shutdown closes
 * the stream, ignores any close error, and always leaves the logger switched off with no stream.
 */
package CyteVia;

import java.io.PrintStream;

final public class DebugLog
{
    private static boolean enabled = true;
    private static boolean logging = false;
    private static PrintStream logStream;

    static final void logReady() {
        if (!enabled) return;
        if (logging)
            logStream.println("========== Debugger is ready ==========\r");
    }

    static final void shutdown() {
        if (logging)
            logStream.println("========== Debugger is closed ==========\r");
        try {
            if (logStream != null) logStream.close();
        } catch (Exception e) {
        } finally {
            logStream = null;
            logging = false;
        }
    }

    static final void log(String text) {
        if (logging) {
            logStream.println(text);
            // Each line gets a trailing carriage return after println's own line end.
            logStream.print('\r');
        }
    }

}
