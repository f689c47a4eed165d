package cmg.tools.ffs.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses an XML document with the JDK's DOM parser and finds its elements by name.
 */
public class XMLParser {

	private final Document document;

	public XMLParser(byte[] xml) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * With parent null, the elements of that name anywhere in the document; otherwise the child
	 * elements of that name under parent, an element from an earlier call. Each element is also a
	 * NodeList, and callers cast it back to Node.
	 */
	public List<NodeList> getNodes(NodeList parent, String name) {
		List<NodeList> nodes = new ArrayList<NodeList>();
		NodeList candidates = parent == null ? document.getElementsByTagName(name) : ((Node) parent).getChildNodes();
		for (int i = 0; i < candidates.getLength(); i++) {
			Node node = candidates.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				nodes.add((NodeList) node);
			}
		}
		return nodes;
	}
}
