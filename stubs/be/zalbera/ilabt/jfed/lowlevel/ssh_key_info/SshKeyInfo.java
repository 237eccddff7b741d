package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import java.security.PrivateKey;

/**
 * Stand-in for the federation client library's SSH key info: the identity (a private key) that a user logs in with
 * over SSH.
 */
public class SshKeyInfo {
    private final PrivateKey privateKey;

    /**
     * @param privateKey the key to log in with; it must be encodable as PKCS#8 (RSA, EC, ...)
     */
    public SshKeyInfo(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
