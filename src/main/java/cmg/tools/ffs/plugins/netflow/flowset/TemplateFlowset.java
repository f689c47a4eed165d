/*
 * Builds binary template records from an XML config, one byte array per Template element under the
 * first TemplateFlowset of the first RequestData, and stores them in a map keyed by each element's
 * id attribute. The constructor loads and parses the file, then parseTemplateFlowset encodes each
 * template as a 4-byte header followed by a 4-byte id/length pair per Field. A field's length
 * comes from the Dictionary when it holds one for the field id, otherwise from the Field's length
 * attribute. The map is read through getFlowset after construction.
 */
package cmg.tools.ffs.plugins.netflow.flowset;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.plugins.netflow.dictionary.Dictionary;
import cmg.tools.ffs.plugins.netflow.dictionary.DictionaryParserAbstract.AVP_attributes;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.XMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateFlowset {
	
	/**
	 * Keyed by the id attribute, or -1 if that attribute is absent. A later template with the same
	 * id overwrites the earlier one.
	 */
	private HashMap<Integer, byte[]> flowset = new HashMap<Integer,byte[]>();

	/**
	 * Logs the load only when a parent framework is given. A missing RequestData or
	 * TemplateFlowset element leaves the map empty.
	 */
	public TemplateFlowset(AbstractFramework parent, String configFilename, Dictionary dictionary) throws FileNotFoundException, IOException, Exception {
		
		if (parent != null) { parent.logInfo("Loading dictionary file: " + configFilename); }

		XMLParser xmlParser = new XMLParser(FileLoader.loadFile(configFilename).getBytes());

		List<NodeList> requestDataList = xmlParser.getNodes(null, "RequestData");
		
		if (requestDataList.size() > 0) {
			List<NodeList> listRoot = xmlParser.getNodes(requestDataList.get(0), "TemplateFlowset");

			if (listRoot.size() > 0) {

				parseTemplateFlowset(dictionary, listRoot, xmlParser);
			}			
		}
	}

	/**
	 * Only the first TemplateFlowset element is used.
	 */
	private void parseTemplateFlowset(Dictionary dictionary, List<NodeList> nodeList, XMLParser xmlParser) {

		NodeList listRootNode = nodeList.get(0);
		
		List<NodeList> listBase = xmlParser.getNodes(listRootNode, "Template");
		if (listBase.size() > 0) {
			for (NodeList list : listBase) {
				
				Node node = (Node)list;

				NamedNodeMap attributes = node.getAttributes();
				
				int id = -1;
				int templateId = -1;
				int length = -1;
				
				for (int i =0; i<attributes.getLength(); i++) {
					if (attributes.item(i).getNodeName().equals(AVP_attributes.id.toString())) {
						id = Integer.parseInt(attributes.item(i).getNodeValue());
					}
					else if (attributes.item(i).getNodeName().equals(AVP_attributes.templateId.toString())) {
						templateId = Integer.parseInt(attributes.item(i).getNodeValue());
					}
				}
				
				List<NodeList> fieldsList = xmlParser.getNodes(list, "Field");
				
				// Unlike options templates, this size gets no padding; 3 fields give 4+12=16
				// bytes.
				int numberOfBytesInTemplate = 4 + (fieldsList.size()*4);
				
				byte[] templateBytes = new byte[numberOfBytesInTemplate];
					
				// Field pairs start after the 4-byte header, with each id and length written as
				// two big-endian bytes.
				int count = 4;
				
				if (fieldsList.size() > 0) {

					for (NodeList field : fieldsList) {
						
						Node fieldNode = (Node)field;

						NamedNodeMap fieldAttributes = fieldNode.getAttributes();
						
						int tempId = -1;
						
						for (int i =0; i<fieldAttributes.getLength(); i++) {
							if (fieldAttributes.item(i).getNodeName().equals(AVP_attributes.id.toString())) {
								tempId = Integer.parseInt(fieldAttributes.item(i).getNodeValue());
								templateBytes[count++] = (byte)(tempId>>8);
								templateBytes[count++] = (byte)(tempId & 0xff);
							}

							// A dictionary length for the current tempId takes precedence over the
							// attribute and stops the scan of this field. The check runs on every
							// attribute, so before the id is read it uses "-1".
							if (dictionary.getCode(""+(tempId)).containsKey(AVP_attributes.length)) {
								length = (Integer) dictionary.getCode(""+(tempId)).get(AVP_attributes.length);
								templateBytes[count++] = (byte)(length>>8);
								templateBytes[count++] = (byte)(length & 0xff);
								break;
							}
							if (fieldAttributes.item(i).getNodeName().equals(AVP_attributes.length.toString())) {
								length = Integer.parseInt(fieldAttributes.item(i).getNodeValue());
								templateBytes[count++] = (byte)(length>>8);
								templateBytes[count++] = (byte)(length & 0xff);
							}
						}
					}
				}

				// The header puts the templateId in bytes 0-1 and the field count, not a byte
				// length, in bytes 2-3; 3 fields give 0x0003.
				templateBytes[0] = (byte)(templateId>>8);
				templateBytes[1] = (byte)(templateId & 0xff);	
				templateBytes[2] = (byte)(fieldsList.size()>>8);
				templateBytes[3] = (byte)(fieldsList.size() & 0xff);	
				
				flowset.put(id, templateBytes);
			}
		}
	}
	
	/**
	 * Returns the map itself rather than a copy.
	 */
	public HashMap<Integer,byte[]> getFlowset() {
		return flowset;
	}

	/**
	 * Manual run against fixed relative config/netflow paths. It prints the paths and dictionary
	 * code 1, drops the built flowset, and only prints any exception.
	 */
	public static void main(String[] args) {

		try {

			File f = new File("config/netflow/dictionary.xml");
			
			System.out.println("file ===="+f.getAbsolutePath());
			
			Dictionary dictionary = new Dictionary(null, "config/netflow/dictionary.xml");

			System.out.println(dictionary.getCode("1"));
			
			File f1 = new File("config/netflow/TemplateFlowset.xml");
			
			System.out.println("file ===="+f1.getAbsolutePath());
			
			new TemplateFlowset(null, "config/netflow/TemplateFlowset.xml", dictionary);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}
