package cmg.tools.ffs.plugins.netflow.dictionary;

import cmg.tools.ffs.util.XMLParser;

import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Receives the Protocol node list found by Dictionary. DictionaryOnline reads only its first
 * element.
 */
public interface DictionaryParser  {

	/**
	 * Parses the dictionary xml file.
	 * @param nodeList, list of all nodes from root to all childs.
	 * @param xmlParser, xmlparser object to read any node in the xml.
	 * @throws Exception
	 * @see NodeList
	 * @see XMLParser
	 */
	public void parse(List<NodeList> nodeList, XMLParser xmlParser) throws Exception;
}
