package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

/**
 * Stand-in for the federation client library's access to the user's own authority, whatever API
 * that authority speaks.
 */
public interface UserAndSliceApiWrapper {
    /**
     * The credentials the user's authority issues for the user.
     */
    List<AnyCredential> getUserCredentials(Logger logger, GeniUrn userUrn) throws JFedException;
}
