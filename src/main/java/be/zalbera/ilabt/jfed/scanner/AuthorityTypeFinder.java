package be.zalbera.ilabt.jfed.scanner;

import be.zalbera.ilabt.jfed.scanner.ServerScanner.ScanCertainty;
import be.zalbera.ilabt.jfed.scanner.ServerScanner.ScannedInformation;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Derives the kind of server from what is known about it. Each method returns a (possibly empty)
 * set of facts; the certificate, URN and URL ones never throw, as input they cannot read gives no
 * facts.
 */
public class AuthorityTypeFinder {
    private AuthorityTypeFinder() { }

    /**
     * Weak hints in the certificate's subject, issuer and subject alternative names.
     */
    public static ScannedInformation<AuthorityType> findTypeFromCert(X509Certificate cert) {
        ScannedInformation<AuthorityType> res = new ScannedInformation<>();
        try {
            StringBuilder text = new StringBuilder();
            text.append(cert.getSubjectX500Principal().getName()).append(' ');
            text.append(cert.getIssuerX500Principal().getName()).append(' ');
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null)
                for (List<?> altName : altNames)
                    text.append(altName.get(1)).append(' ');
            addKeywordTypes(res, text.toString(), ScanCertainty.GUESS);
        } catch (Exception e) {
            // nothing known from this certificate
        }
        return res;
    }

    /**
     * Weak hints in the URN's authority.
     */
    public static ScannedInformation<AuthorityType> findTypeFromUrn(String urn) {
        ScannedInformation<AuthorityType> res = new ScannedInformation<>();
        GeniUrn geniUrn = GeniUrn.parse(urn);
        if (geniUrn != null)
            addKeywordTypes(res, geniUrn.getEncodedTopLevelAuthority(), ScanCertainty.GUESS);
        return res;
    }

    /**
     * The well known paths and ports of each kind of server, as addUrlsForType guesses them: a
     * path is a good guess, a port alone a guess.
     */
    public static ScannedInformation<AuthorityType> findTypeFromUrl(String url) {
        ScannedInformation<AuthorityType> res = new ScannedInformation<>();
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return res;
        }
        String path = u.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("protogeni/xmlrpc"))
            res.add(ScanCertainty.GOOD_GUESS, AuthorityType.EMULAB);
        if (path.contains("foam/gapi"))
            res.add(ScanCertainty.GOOD_GUESS, AuthorityType.FOAM);
        switch (u.getPort()) {
            case 12369:
                res.add(ScanCertainty.GUESS, AuthorityType.EMULAB);
                break;
            case 12345:
            case 12346:
                res.add(ScanCertainty.GUESS, AuthorityType.SFAWRAP);
                break;
            case 3626:
                res.add(ScanCertainty.GUESS, AuthorityType.FOAM);
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * From the whole GetVersion return struct (code, value, output), whose value the caller has
     * checked to be a struct: geni_am_type and the implementation specific version fields in value.
     * orca_version is left to the caller, which reads it itself.
     */
    public static ScannedInformation<AuthorityType> findTypeFromGetVersionReply(Map<String, ?> rawResult) {
        ScannedInformation<AuthorityType> res = new ScannedInformation<>();
        Map<?, ?> value = (Map<?, ?>) rawResult.get("value");
        String amType = (String) value.get("geni_am_type");
        if (amType != null)
            addAmType(res, amType);
        if (value.get("foam_version") != null)
            res.add(ScanCertainty.RECV_FROM_SERVER, AuthorityType.FOAM);
        // the SFA wrapper reports the version of SFA it speaks
        if (value.get("sfa") != null)
            res.add(ScanCertainty.INDIRECT_RECV_FROM_SERVER, AuthorityType.SFAWRAP);
        return res;
    }

    private static void addAmType(ScannedInformation<AuthorityType> res, String amType) {
        String t = amType.trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "protogeni":
            case "instageni":
                res.add(ScanCertainty.RECV_FROM_SERVER, AuthorityType.EMULAB);
                return;
            case "sfa":
                res.add(ScanCertainty.RECV_FROM_SERVER, AuthorityType.SFAWRAP);
                return;
            case "exogeni":
                res.add(ScanCertainty.RECV_FROM_SERVER, AuthorityType.ORCA);
                return;
            default:
                for (AuthorityType type : AuthorityType.values())
                    if (type.name().equalsIgnoreCase(t))
                        res.add(ScanCertainty.RECV_FROM_SERVER, type);
        }
    }

    private static void addKeywordTypes(ScannedInformation<AuthorityType> res, String text, ScanCertainty certainty) {
        String t = text.toLowerCase(Locale.ROOT);
        if (t.contains("emulab") || t.contains("protogeni") || t.contains("instageni"))
            res.add(certainty, AuthorityType.EMULAB);
        if (t.contains("planet-lab") || t.contains("planetlab"))
            res.add(certainty, AuthorityType.SFAWRAP);
        if (t.contains("foam"))
            res.add(certainty, AuthorityType.FOAM);
        if (t.contains("exogeni") || t.contains("orca"))
            res.add(certainty, AuthorityType.ORCA);
    }
}
