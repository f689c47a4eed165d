/*
 * Builds binary options-template records from an XML config, one byte array per OptionsTemplate
 * element, and keeps them in a map keyed by each element's id attribute. The constructor loads the
 * file, finds the first RequestData element and its first OptionsTemplateFlowset child, and hands
 * that to parseTemplateFlowset, which does all the encoding. A field's length comes from the
 * Dictionary when it has one for the field id, or else from the Field element's own length
 * attribute. Callers read the result through getFlowset once construction returns.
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

public class OptionsTemplateFlowset {
	
	/**
	 * Keyed by the template's id attribute, not its templateId. A repeated id replaces the earlier
	 * bytes, and a template without an id is stored under -1.
	 */
	private HashMap<Integer, byte[]> flowset = new HashMap<Integer,byte[]>();

	/**
	 * The parent is used only for logging and may be null. If the file has no RequestData or
	 * OptionsTemplateFlowset element, the map is left empty.
	 */
	public OptionsTemplateFlowset(AbstractFramework parent, String configFilename, Dictionary dictionary) throws FileNotFoundException, IOException, Exception {
		
		if (parent != null) { parent.logInfo("Loading dictionary file: " + configFilename); }

		XMLParser xmlParser = new XMLParser(FileLoader.loadFile(configFilename).getBytes());

		List<NodeList> requestDataList = xmlParser.getNodes(null, "RequestData");
		
		if (requestDataList.size() > 0) {
			List<NodeList> listRoot = xmlParser.getNodes(requestDataList.get(0), "OptionsTemplateFlowset");

			if (listRoot.size() > 0) {

				parseTemplateFlowset(dictionary, listRoot, xmlParser);
			}			
		}
	}

	/**
	 * Only the first OptionsTemplateFlowset element is read, and any later ones are ignored.
	 */
	private void parseTemplateFlowset(Dictionary dictionary, List<NodeList> nodeList, XMLParser xmlParser) {

		NodeList listRootNode = nodeList.get(0);
		
		List<NodeList> listBase = xmlParser.getNodes(listRootNode, "OptionsTemplate");
		
		if (listBase.size() > 0) {
			for (NodeList list : listBase) {
				
				Node node = (Node)list;

				NamedNodeMap attributes = node.getAttributes();
				
				// Each value stays -1 when its attribute is missing, so it becomes the map key or
				// shows up as 0xFFFF in the header.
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
				
				List<NodeList> scopesList = xmlParser.getNodes(list, "Scope");
				
				// The size is ten header bytes plus four bytes (two for the id, two for the
				// length) per scope and per field, rounded up to the next multiple of four. For
				// example, 2 scopes and 3 fields give 10+8+12=30, which is padded to 32.
				int numberOfBytesInTemplate = 10 + (fieldsList.size() * 4) + (scopesList.size() * 4);
				
				numberOfBytesInTemplate = (numberOfBytesInTemplate)%4==0 ? numberOfBytesInTemplate :
					(numberOfBytesInTemplate + (4-(numberOfBytesInTemplate%4)));
				
				byte[] templateBytes = new byte[numberOfBytesInTemplate];
					
				// Entries are written from offset 10 on, scopes first and then fields. Any padding
				// bytes keep Java's default zero.
				int count = 10; // options template header is 10 bytes
				
				if (scopesList.size() > 0) {
					
					for (NodeList scope : scopesList) {
						
						Node scopeNode = (Node)scope;

						NamedNodeMap scopeAttributes = scopeNode.getAttributes();
						
						int tempId = -1;
						
						// Bytes follow the order in which the DOM returns the attributes, and each
						// id or length is written as a big-endian 16-bit value.
						for (int i =0; i<scopeAttributes.getLength(); i++) {
							if (scopeAttributes.item(i).getNodeName().equals(AVP_attributes.id.toString())) {
								tempId = Integer.parseInt(scopeAttributes.item(i).getNodeValue());
								templateBytes[count++] = (byte)(tempId>>8);
								templateBytes[count++] = (byte)(tempId & 0xff);
							}
							if (scopeAttributes.item(i).getNodeName().equals(AVP_attributes.length.toString())) {
								length = Integer.parseInt(scopeAttributes.item(i).getNodeValue());
								templateBytes[count++] = (byte)(length>>8);
								templateBytes[count++] = (byte)(length & 0xff);
							}
						}
					}
				}
				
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

							// A dictionary length for the id seen so far wins over a length
							// attribute and ends the scan of this field's attributes. The check
							// runs on every attribute, so before the id is read it looks up code
							// "-1".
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

				// The header is written last, once the counts are known. It holds a constant 1,
				// the padded total length, the templateId, then the byte lengths of the scope and
				// field sections at four per entry; 2 scopes give 8 in bytes 6-7.
				templateBytes[0] = 0x0;
				templateBytes[1] = 0x1;
				templateBytes[2] = (byte)(numberOfBytesInTemplate>>8);
				templateBytes[3] = (byte)(numberOfBytesInTemplate & 0xff);	
				templateBytes[4] = (byte)(templateId>>8);
				templateBytes[5] = (byte)(templateId & 0xff);	
				templateBytes[6] = (byte)((scopesList.size()*4)>>8);
				templateBytes[7] = (byte)((scopesList.size()*4) & 0xff);	
				templateBytes[8] = (byte)((fieldsList.size()*4)>>8);
				templateBytes[9] = (byte)((fieldsList.size()*4) & 0xff);	
				
				flowset.put(id, templateBytes);
			}
		}
	}
	
	/**
	 * Returns the map that this object keeps filling, not a copy.
	 */
	public HashMap<Integer,byte[]> getFlowset() {
		return flowset;
	}

	/**
	 * Manual check with fixed relative paths. It builds a Dictionary and a flowset from
	 * config/netflow, prints only the paths and dictionary code 1, drops the built flowset, and
	 * only prints any exception.
	 */
	public static void main(String[] args) {

		try {

			File f = new File("config/netflow/dictionary.xml");
			
			System.out.println("file ===="+f.getAbsolutePath());
			
			Dictionary dictionary = new Dictionary(null, "config/netflow/dictionary.xml");

			System.out.println(dictionary.getCode("1"));
			
			File f1 = new File("config/netflow/OptionsTemplateFlowset.xml");
			
			System.out.println("file ===="+f1.getAbsolutePath());
			
			new OptionsTemplateFlowset(null, "config/netflow/OptionsTemplateFlowset.xml", dictionary);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}
