package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;

/**
 * Stand-in for the federation client library's factory of SSH key infos.
 */
public final class SshKeyInfoFactory {

    private SshKeyInfoFactory() {
    }

    /**
     * A user logs in over SSH with the private key of their user certificate.
     */
    public static SshKeyInfo createGeniUserSshKeyInfo(GeniUser geniUser) {
        return new SshKeyInfo(geniUser.getPrivateKey());
    }
}
