/*
 * Builds an XML export of every testbed by hand with the DOM API. get runs the deep DAO query,
 * indexes all services by id, and then walks each testbed, writing attributes and child elements
 * through the helpers child and attr; server, service and location write the nested parts. service
 * resolves id-only service references through the shared servicesById map, which also caches
 * services fetched from the DAO for the rest of the request. The finished document is serialised
 * to a String by a default Transformer, and parser or transformer errors become a
 * RuntimeException.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

import com.codahale.metrics.annotation.Timed;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * All testbeds, with their servers and services, as one XML document at /testbeds.xml. No access
 * check, like the other reads.
 *
 * Names are the JSON property names: the root element "testbeds" holds one "testbed" element per
 * testbed, a scalar property is an attribute, an object property is a child element, and a list
 * property gives one child element per item. Null properties are left out, and so are "@id" and
 * "@type", which are not XML names.
 */
@Path("/testbeds.xml")
public class TestbedXmlResource {
    private final TestbedDao testbedDao;
    /**
     * Used only to load services that are referenced by id but did not come back from the deep
     * query.
     */
    private final ServiceDao serviceDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestbedXmlResource(TestbedDao testbedDao, ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration) {
        this.testbedDao = testbedDao;
        this.serviceDao = serviceDao;
        this.configuration = configuration;
    }

    /**
     * The map and the document are built fresh on each request and live only for this call.
     */
    @GET
    @Timed
    @Produces(MediaType.APPLICATION_XML)
    public String get() {
        // Only the deep query returns the servers' details and services.
        List<Testbed> testbeds = testbedDao.query(configuration.getUriTool(), null, null, null, null, null, true);

        // A server's scs, userAuth and default services hold only ids, and may point to services
        // of other servers. They are filled in from the services read above, else from the DAO.
        Map<Integer, Service> servicesById = new HashMap<>();
        // Indexes every service found under any server. If two services share an id, the later one
        // replaces the earlier. A service with a null id goes in under the null key, but service
        // never looks that key up.
        for (Testbed testbed : testbeds)
            for (Server server : nonNull(testbed.getServers()))
                for (Service service : nonNull(server.getServices()))
                    servicesById.put(service.getId(), service);

        try {
            // A default builder and transformer are used. Nothing sets output options, so the
            // Transformer's defaults decide the XML declaration and the indentation.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // Calling child on the Document itself creates the single root element.
            Element root = child(doc, "testbeds");
            for (Testbed testbed : testbeds) {
                // A null value makes attr write nothing, so an absent field leaves no attribute
                // rather than an empty one.
                Element t = child(root, "testbed");
                attr(t, "id", testbed.getId());
                attr(t, "longName", testbed.getLongName());
                attr(t, "interfaceUrl", testbed.getInterfaceUrl());
                attr(t, "pingHost", testbed.getPingHost());
                attr(t, "infoUrl", testbed.getInfoUrl());
                attr(t, "helpUrl", testbed.getHelpUrl());
                attr(t, "defaultComponentManagerUrn", testbed.getDefaultComponentManagerUrn());
                attr(t, "otrsName", testbed.getOtrsName());
                attr(t, "description", testbed.getDescription());
                attr(t, "geniId", testbed.getGeniId());
                attr(t, "geniHref", testbed.getGeniHref());
                attr(t, "color", testbed.getColor());
                attr(t, "logo", testbed.getLogo());
                attr(t, "nodesLocationVisualisationImageUrl", testbed.getNodesLocationVisualisationImageUrl());
                attr(t, "nodesLocationVisualisationCoordinatesUrl", testbed.getNodesLocationVisualisationCoordinatesUrl());
                attr(t, "allowLinks", testbed.getAllowLinks());
                // Unlike the JSON property names, these two attributes take the URI getters'
                // values under the shorter names results and testInstances.
                attr(t, "results", testbed.getResultsUri());
                attr(t, "testInstances", testbed.getTestInstancesUri());
                // Each category becomes its own categories element, and a testbed without
                // categories gets none.
                for (TestbedCategory category : nonNull(testbed.getCategories())) {
                    Element c = child(t, "categories");
                    attr(c, "id", category.getId());
                    attr(c, "name", category.getName());
                }
                Organisation organisation = testbed.getOrganisation();
                if (organisation != null) {
                    Element o = child(t, "organisation");
                    attr(o, "id", organisation.getId());
                    attr(o, "name", organisation.getName());
                    attr(o, "siteUrl", organisation.getSiteUrl());
                    attr(o, "logoUrl", organisation.getLogoUrl());
                    // The organisation's location nests inside the organisation element, not
                    // directly under the testbed.
                    location(o, organisation.getLocation());
                }
                for (Server server : nonNull(testbed.getServers()))
                    server(t, server, servicesById);
                // Only the id of the default server is written, as an attribute of an otherwise
                // empty defaultServer element.
                if (testbed.getDefaultServerId() != null)
                    attr(child(t, "defaultServer"), "id", testbed.getDefaultServerId());
                for (Proxy proxy : nonNull(testbed.getProxies())) {
                    Element p = child(t, "proxies");
                    attr(p, "id", proxy.getId());
                    attr(p, "name", proxy.getName());
                    attr(p, "type", proxy.getType());
                    attr(p, "hostname", proxy.getHostname());
                    attr(p, "portRange", proxy.getPortRange());
                    attr(p, "hostKey", proxy.getHostKey());
                }
            }

            StringWriter out = new StringWriter();
            // The transform writes into an in-memory writer, so no stream needs closing.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (ParserConfigurationException | TransformerException e) {
            // Both checked exceptions are wrapped so that the method keeps a plain String
            // signature. The unchecked exception then reaches the exception mapper, which answers
            // 500.
            throw new RuntimeException("Failed to write testbeds as XML", e);
        }
    }

    /**
     * Writes one servers element per server, holding its location, one flags element per flag with
     * the flag as text, and each service list. The single default references follow the lists, and
     * each is written only when set.
     */
    private void server(Element parent, Server server, Map<Integer, Service> servicesById) {
        Element s = child(parent, "servers");
        attr(s, "id", server.getId());
        attr(s, "name", server.getName());
        attr(s, "certificateChain", server.getCertificateChain());
        attr(s, "allowedCertificateAlias", server.getAllowedCertificateAlias());
        attr(s, "serverType", server.getServerType());
        attr(s, "urnTld", server.getUrnTld());
        attr(s, "baseUrl", server.getBaseUrl());
        attr(s, "defaultComponentManagerUrn", server.getDefaultComponentManagerUrn());
        location(s, server.getLocation());
        for (String flag : nonNull(server.getFlags()))
            child(s, "flags").setTextContent(flag);
        for (Service service : nonNull(server.getServices()))
            service(s, "services", service, servicesById);
        for (Service service : nonNull(server.getScs()))
            service(s, "scs", service, servicesById);
        service(s, "defaultScs", server.getDefaultScs(), servicesById);
        for (Service service : nonNull(server.getUserAuth()))
            service(s, "userAuth", service, servicesById);
        service(s, "defaultUserAuth", server.getDefaultUserAuth(), servicesById);
        service(s, "defaultAMService", server.getDefaultAMService(), servicesById);
    }

    /**
     * Resolves a reference by its id: first from servicesById, then through serviceDao.findById,
     * whose result is cached in the map. If findById returns null, computeIfAbsent stores nothing,
     * so that id is looked up again next time and the reference's own fields are written instead.
     * A reference without an id is written as it is. For example, an scs entry holding only id 7
     * of a service under another testbed's server finds the full service in the map, so its api,
     * url and urn are filled in.
     */
    private void service(Element parent, String name, Service reference, Map<Integer, Service> servicesById) {
        if (reference == null)
            return;
        Service service = reference.getId() == null ? null : servicesById.computeIfAbsent(reference.getId(), serviceDao::findById);
        if (service == null)
            service = reference;
        Element e = child(parent, name);
        attr(e, "id", service.getId());
        attr(e, "api", service.getApi());
        attr(e, "apiVersion", service.getApiVersion());
        attr(e, "url", service.getUrl());
        attr(e, "urn", service.getUrn());
    }

    /**
     * Writes nothing for a null location, so callers need not check first.
     */
    private static void location(Element parent, Location location) {
        if (location == null)
            return;
        Element e = child(parent, "location");
        attr(e, "country", location.getCountry());
        attr(e, "longitude", location.getLongitude());
        attr(e, "latitude", location.getLatitude());
        attr(e, "city", location.getCity());
    }

    /**
     * Takes a Node so that the same helper can add the root to the Document and children to
     * elements. The Element's owner document creates the new element.
     */
    private static Element child(Node parent, String name) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(doc.createElement(name));
    }

    /**
     * Skips null values and writes any other value through toString, so for example Boolean.TRUE
     * comes out as true.
     */
    private static void attr(Element element, String name, Object value) {
        if (value != null)
            element.setAttribute(name, value.toString());
    }

    /**
     * Lets the for loops run over lists that the JSON objects may leave null. The shared empty
     * list is only read here.
     */
    private static <T> Collection<T> nonNull(Collection<T> collection) {
        return collection == null ? Collections.emptyList() : collection;
    }
}
