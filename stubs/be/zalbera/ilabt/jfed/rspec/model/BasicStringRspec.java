package be.zalbera.ilabt.jfed.rspec.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // no "[Fatal Error]" lines on stderr: a parse error only makes the RSpec not well formed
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
        return document != null && "rspec".equals(document.getDocumentElement().getLocalName());
    }

    /**
     * Every distinct component_manager_id attribute value, in document order. Callers ask only
     * once the text is a valid RSpec.
     */
    public List<String> getAllComponentManagerUrns() {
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
