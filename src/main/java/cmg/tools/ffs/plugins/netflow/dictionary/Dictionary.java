/*
 * Loads an XML dictionary file into a map from a code string to that code's attribute record. The
 * map is handed to a DictionaryOnline parser, which fills it in place, and getCode then reads from
 * it.
 */
package cmg.tools.ffs.plugins.netflow.dictionary;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.XMLParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;

public class Dictionary {
	private final Map<String, Map<DictionaryParserAbstract.AVP_attributes, Object>> dictionary = new HashMap<String, Map<DictionaryParserAbstract.AVP_attributes, Object>>();

	public Dictionary(AbstractFramework parent, String configFilename) throws Exception {

		if (parent != null) {
			parent.logInfo("Loading dictionary file: " + configFilename);
		}

		XMLParser xmlParser = new XMLParser(FileLoader.loadFile(configFilename).getBytes());

		List<NodeList> listRoot = xmlParser.getNodes(null, "Protocol");

		if (listRoot.size() > 0) {
			DictionaryParser dictionaryParser = new DictionaryOnline(parent, dictionary);
			dictionaryParser.parse(listRoot, xmlParser);
		}
	}

	/**
	 * The key is the decimal code text, so code 1 is looked up as "1". An unknown key returns null
	 * from the HashMap.
	 */
	public Map<DictionaryParserAbstract.AVP_attributes, Object> getCode(String theKey) {
		return dictionary.get(theKey);
	}

}
