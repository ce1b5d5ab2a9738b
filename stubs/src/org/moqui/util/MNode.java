/* Stand-in for the Moqui framework (stubs/): a read-only XML element, used for the conf root and for the component files. */
package org.moqui.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MNode {

    private final Element element;

    public MNode(Element element) {
        this.element = element;
    }

    public static MNode parse(File file) {
        try {
            return new MNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Cannot read XML file %s: %s", file, e.getMessage()), e);
        }
    }

    public String getName() {
        return element.getTagName();
    }

    public String attribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap nodeMap = element.getAttributes();
        for (int i = 0; i < nodeMap.getLength(); i++) {
            Node attribute = nodeMap.item(i);
            if (!attribute.getNodeName().contains(":")) attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return attributes;
    }

    /** Child elements with the given name, or all child elements when the name is null. */
    public List<MNode> children(String name) {
        List<MNode> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                children.add(new MNode((Element) node));
            }
        }
        return children;
    }

    public MNode first(String name) {
        List<MNode> children = children(name);
        return children.isEmpty() ? null : children.get(0);
    }
}
