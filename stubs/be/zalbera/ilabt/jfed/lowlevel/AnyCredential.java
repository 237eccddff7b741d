package be.zalbera.ilabt.jfed.lowlevel;

/**
 * Stand-in for the federation client library's credential: the signed credential document as
 * received from an authority, with the type and version an AM API v3 credential struct carries.
 */
public class AnyCredential {
    private final String credentialXml;
    private final String type;
    private final String version;

    public AnyCredential(String credentialXml, String type, String version) {
        this.credentialXml = credentialXml;
        this.type = type;
        this.version = version;
    }

    public String getCredentialXml() {
        return credentialXml;
    }

    /**
     * e.g. "geni_sfa"
     */
    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
