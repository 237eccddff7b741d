package be.zalbera.ilabt.jfed.log;

/**
 * Stand-in for the federation client library's call logger. Callers only hold one and pass it on;
 * nothing is called on it.
 */
public class Logger {
}
