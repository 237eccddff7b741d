package be.zalbera.ilabt.jfed.preferences;

/**
 * Stand-in for the federation client library's user preferences. Callers only hold them and pass
 * them on; nothing is read from them.
 */
public class JFedPreferences {
}
