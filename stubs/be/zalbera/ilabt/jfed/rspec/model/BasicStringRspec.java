package be.zalbera.ilabt.jfed.rspec.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the federation client library's RSpec held as text: whether it is XML, whether it
 * is an RSpec (root element "rspec"), and the component manager URNs it names.
 */
public class BasicStringRspec {
    private final Document document;

    public BasicStringRspec(String rspec) {
        this.document = parse(rspec);
    }

    private static Document parse(String xml) {
        if (xml == null)
            return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isWellFormed() {
        return document != null;
    }

    public boolean isValidRspec() {
        if (document == null)
            return false;
        Element root = document.getDocumentElement();
        String name = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
        return "rspec".equals(name);
    }

    /**
     * Every distinct component_manager_id attribute value, in document order; null if the text is
     * not an RSpec.
     */
    public List<String> getAllComponentManagerUrns() {
        if (!isValidRspec())
            return null;
        Set<String> res = new LinkedHashSet<>();
        NodeList all = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            String urn = ((Element) all.item(i)).getAttribute("component_manager_id");
            if (!urn.isEmpty())
                res.add(urn);
        }
        return new ArrayList<>(res);
    }
}
