package be.zalbera.ilabt.jfed.scanner;

/**
 * The kind of server software behind an authority. The names double as the values a server may
 * report as geni_am_type in its GetVersion reply (compared ignoring case); toString() is stored as
 * the server type.
 */
public enum AuthorityType {
    /** Emulab / ProtoGENI / InstaGENI: AM, SA and MA under protogeni/xmlrpc, often on port 12369 */
    EMULAB,
    /** the SFA wrapper (PlanetLab style): AM v3 on port 12346, slice registry on port 12345 */
    SFAWRAP,
    /** the OpenFlow aggregate manager: foam/gapi on port 3626 */
    FOAM,
    /** ORCA / ExoGENI: reports orca_version */
    ORCA,
    /** the GENI reference aggregate manager */
    GCF
}
