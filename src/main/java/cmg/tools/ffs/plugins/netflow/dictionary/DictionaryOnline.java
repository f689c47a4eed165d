/*
 * Fills a caller-owned map with one record for each Field_Def element found under the first
 * Protocol node. parse locates those elements, and processAvp reads each element's code, name and
 * length attributes into a record keyed by the code text. The constructor keeps the caller's map
 * reference, so records land directly in that map and nothing is returned.
 */
package cmg.tools.ffs.plugins.netflow.dictionary;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.util.XMLParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DictionaryOnline extends DictionaryParserAbstract {

	private final AbstractFramework parent;
	private final Map<String, Map<AVP_attributes, Object>> dictionary;

	public DictionaryOnline(AbstractFramework parent, Map<String, Map<AVP_attributes, Object>> dictionary) {

		this.parent = parent;
		this.dictionary = dictionary;

	}

	@Override
	public void parse(List<NodeList> nodeList, XMLParser xmlParser) throws Exception {

		//getting root node
		NodeList listRootNode = nodeList.get(0);

		//getting the Field_Def child nodes of the root node
		List<NodeList> listBase = xmlParser.getNodes(listRootNode, "Field_Def");
		// With no Field_Def elements, the map is left untouched and nothing is logged.
		if (listBase.size() > 0) {
			if (parent != null) {
				parent.logDebug(new Object[]{"Loading <Field_Def>..."});
			}
			processAvp(listBase, xmlParser);
		}
	}

	/**
	 * This function parses the avp and put them in dictionary map.
	 * @param elementList, list of avp, child nodes of data node
	 * @see Map
	 */
	private void processAvp(List<NodeList> elementList, XMLParser xmlParser) {

		for (NodeList nodelist : elementList) {
			Node node = (Node) nodelist;
			NamedNodeMap attributes = node.getAttributes();

			int code = -1;
			String name = "";
			int length = -1;
			StringBuilder theKey = new StringBuilder();

			// Attributes are matched by the enum's toString names, and any other attribute is
			// ignored. A non-numeric code or length throws NumberFormatException, which ends the
			// whole parse.
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.item(i).getNodeName().equals(AVP_attributes.code.toString())) {
					code = Integer.parseInt(attributes.item(i).getNodeValue());
					theKey.append(code);
				} else if (attributes.item(i).getNodeName().equals(AVP_attributes.name.toString())) {
					name = attributes.item(i).getNodeValue();
				} else if (attributes.item(i).getNodeName().equals(AVP_attributes.length.toString())) {
					length = Integer.parseInt(attributes.item(i).getNodeValue());
				}

			}

			// Elements lacking a code or a name are dropped. A later element with the same code
			// replaces the earlier record, because both build the same key.
			if (code > -1 && name.length() > 0) {
				Map<AVP_attributes, Object>record = new HashMap<AVP_attributes, Object>();
				record.put(AVP_attributes.code, code);
				record.put(AVP_attributes.name, name);
				if (length > 0) {
					record.put(AVP_attributes.length, length);
				}
				dictionary.put(theKey.toString(), record);
			}
		}

	}
}
