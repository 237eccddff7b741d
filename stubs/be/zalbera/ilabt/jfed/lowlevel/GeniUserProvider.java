package be.zalbera.ilabt.jfed.lowlevel;

/**
 * Stand-in for the federation client library's source of the logged-in user.
 */
public interface GeniUserProvider {
    /**
     * null when no user is logged in.
     */
    GeniUser getLoggedInGeniUser();
}
