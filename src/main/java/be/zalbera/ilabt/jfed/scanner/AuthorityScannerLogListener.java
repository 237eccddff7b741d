package be.zalbera.ilabt.jfed.scanner;

/**
 * Receives each log line of a ServerScanner as it is written.
 */
public interface AuthorityScannerLogListener {
    /**
     * Called while the scanner's lock is held. A line logged with an exception is followed by
     * "\n", the stack trace and "\n".
     */
    void onLogLine(String line);
}
