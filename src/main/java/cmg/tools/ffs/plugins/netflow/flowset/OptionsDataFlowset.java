/*
 * Builds options data flowset payload bytes, with scope values placed ahead of ordinary field
 * values, using options template byte arrays for widths and order. The constructor fills the
 * address code sets, then passes the OptionsDataFlowsets element under the first RequestData to
 * parseDataFlowset. For each OptionsDataFlowset, scope and field values are gathered by id and
 * encoded in the widths the template gives. They are joined behind a two-byte template ID and
 * stored in dataFlowset under the flowset's id.
 */
package cmg.tools.ffs.plugins.netflow.flowset;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.plugins.netflow.dictionary.Dictionary;
import cmg.tools.ffs.plugins.netflow.dictionary.DictionaryParserAbstract;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.XMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OptionsDataFlowset {

	/**
	 * Maps each options flowset id to its bytes. When an id repeats, the last one is kept.
	 */
	private HashMap<Integer, byte[]> dataFlowset = new HashMap<Integer, byte[]>();
	private HashSet<Integer> ipv4Type = new HashSet<Integer>();
	private HashSet<Integer> ipv6Type = new HashSet<Integer>();
	private HashSet<Integer> macAddrType = new HashSet<Integer>();


	public OptionsDataFlowset(AbstractFramework parent, String configFilename, HashMap<Integer, byte[]> templateFlowSets )
			throws FileNotFoundException, IOException, Exception {

		if (parent != null) {
			parent.logInfo("Loading dictionary file: " + configFilename);
		}
		// These are the same code sets as in DataFlowset. They apply only to field entries, since
		// scope values are always encoded as numbers.
		ipv4Type.add(8);
		ipv4Type.add(12);
		ipv4Type.add(15);
		ipv4Type.add(18);
		ipv6Type.add(27);
		ipv6Type.add(28);
		ipv6Type.add(62);
		ipv6Type.add(63);
		macAddrType.add(56);
		macAddrType.add(57);

		XMLParser xmlParser = new XMLParser(FileLoader.loadFile(configFilename).getBytes());

		List<NodeList> requestDataList = xmlParser.getNodes(null, "RequestData");

		if(requestDataList.size() > 0) {
			List<NodeList> listRoot = xmlParser.getNodes(requestDataList.get(0), "OptionsDataFlowsets");

			if (listRoot.size() > 0) {
				parseDataFlowset(listRoot, xmlParser,templateFlowSets);
			}
		}

	}

	/**
	 * This function parses the options data flowsets and builds their bytes.
	 * @param nodeList, list of avp, child nodes of flowset node
	 */
	private void parseDataFlowset(List<NodeList> nodeList, XMLParser xmlParser, HashMap<Integer, byte[]> templateFlowSets ) {

		//getting root node
		NodeList listRootNode = nodeList.get(0);
		//getting child nodes of base node (OptionsDataFlowset) one by one
		List<NodeList> listBase = xmlParser.getNodes(listRootNode, "OptionsDataFlowset");//this has field nodes under it
		if(listBase.size() > 0) {
			for(NodeList list : listBase){
				Node node = (Node) list;
				NamedNodeMap attributes = node.getAttributes();
				int id = -1;
				int templateId = -1;

				//getting ID and template ID of the OptionsDataFlowset
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.id.toString())) {
						id = Integer.parseInt(attributes.item(i).getNodeValue());
					} else if ( attributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.templateId.toString())) {
						templateId = Integer.parseInt(attributes.item(i).getNodeValue());
					}
				}

				List<NodeList> fieldsList = xmlParser.getNodes(list, "Field");
				HashMap<Integer, String> dataFieldMap = new HashMap<Integer, String>();


				if(fieldsList.size() > 0) {
					for(NodeList field : fieldsList){
						Node fieldNode = (Node) field;
						NamedNodeMap fieldAttributes = fieldNode.getAttributes();
						int tempId = -1;
						String value = null;
						for (int i = 0; i < fieldAttributes.getLength(); i++) {
							if (fieldAttributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.id.toString())) {
								tempId = Integer.parseInt(fieldAttributes.item(i).getNodeValue());
							}
							if ( fieldAttributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.value.toString())) {
								value = fieldAttributes.item(i).getNodeValue();
							}
							dataFieldMap.put(tempId,value);
						}
					}
				}

				// Scope values are keyed by id, like fields. The number of Scope elements, not the
				// template, sets how many scope entries are read.
				List<NodeList> scopesList = xmlParser.getNodes(list, "Scope");
				HashMap<Integer, String> scopeFieldMap = new HashMap<Integer, String>();


				if(scopesList.size() > 0) {
					for(NodeList scope : scopesList){
						Node scopeNode = (Node) scope;
						NamedNodeMap scopeAttributes = scopeNode.getAttributes();
						int tempId = -1;
						String value = null;
						for (int i = 0; i < scopeAttributes.getLength(); i++) {
							if (scopeAttributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.id.toString())) {
								tempId = Integer.parseInt(scopeAttributes.item(i).getNodeValue());
							}
							if ( scopeAttributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.value.toString())) {
								value = scopeAttributes.item(i).getNodeValue();
							}
							scopeFieldMap.put(tempId,value);
						}
					}
				}

				byte[] template = templateFlowSets.get(templateId);

				// The scope length is the byte count of the scope entries, read big-endian from
				// template bytes 6 and 7. For example, 00 08 means two 4-byte entries, and fields
				// then start at byte 10 + 8 = 18.
				int lengthOfScope = template[7] & 0xFF;
				lengthOfScope += (template[6] & 0xFF) << 8;
				int lengthOfFields = template[9] & 0xFF;
				lengthOfFields += (template[8] & 0xFF) << 8;
				int lengthOfData = 0;
				//one entry per scope and per field
				byte[][] dataPacketBytes = new byte[scopesList.size()+ fieldsList.size()][];

				// offset points to first scope entry (2 = ID, 2 = length, 2 = template id, 2 = length of scope, 2 = length of other fields).
				int templateOffset = 10;

				// Scopes fill slots 0 to scopesList.size() - 1, reading template entries four
				// bytes apart from byte 10. Each entry is a big-endian code and length, as in
				// DataFlowset. There must be no more Scope elements than the template has scope
				// entries, or the reads run into field entries.
				for(int scopeIndex = 0; scopeIndex < scopesList.size(); scopeIndex++) {
					int code = (template[templateOffset] & 0xFF) << 8;
					code += template[templateOffset + 1] & 0xFF;
					int length = (template[templateOffset + 2] & 0xFF) << 8;
					length += template[templateOffset + 3] & 0xFF;
					lengthOfData += length;

					//setting values of dataPacketBytes
					dataPacketBytes[scopeIndex] = new byte[length];
					// A scope code with no Scope value gives null data, and Long.parseLong then
					// throws NumberFormatException.
					String data = scopeFieldMap.get(code);

					// Encodes big-endian in length bytes, as in DataFlowset: scope value 5 in four
					// bytes becomes 00 00 00 05.
					long mask = 0xFF; // 8 bits set
					long value =  Long.parseLong(data);
					for(int j = 0; j < length; j++ ) {
						dataPacketBytes[scopeIndex][length - j - 1] = (byte)(value & mask);
						value = value >> 8;
					}

					templateOffset = templateOffset + 4;
				}

				// Fields start after the scope block no matter how many scope entries were read.
				// The Field count must not exceed the template's field entries starting there.
				int fieldOffset = 10 + lengthOfScope;

				// Field slots continue after the scope slots, so with 1 scope and 2 fields they
				// take slots 1 and 2.
				for(int fieldIndex = scopesList.size(); fieldIndex < fieldsList.size() + scopesList.size(); fieldIndex++) {
					int code = (template[fieldOffset] & 0xFF) << 8;
					code += template[fieldOffset + 1] & 0xFF;
					int length = (template[fieldOffset + 2] & 0xFF) << 8;
					length += template[fieldOffset + 3] & 0xFF;
					lengthOfData += length;

					//setting values of dataPacketBytes
					dataPacketBytes[fieldIndex] = new byte[length];
					String data = dataFieldMap.get(code);

					// Address fields are encoded as in DataFlowset: IPv4 as 4 decimal octets, IPv6
					// as 8 hex groups, and MAC as 6 hex parts.
					if(ipv4Type.contains(code)) {
						String[] ipaddress = data.split("\\.");
						for(int j=0;j<4;j++ ){
							dataPacketBytes[fieldIndex][j] = (byte)Integer.parseInt(ipaddress[j]);
						}
					}
					else if(ipv6Type.contains(code)) {
						String[] ipaddress = data.split(":");
						for(int j=0;j<8;j++ ){
							dataPacketBytes[fieldIndex][j * 2] = (byte)(Integer.parseInt(ipaddress[j], 16) >> 8);
							dataPacketBytes[fieldIndex][j * 2 +1] = (byte)(Integer.parseInt(ipaddress[j], 16) & 0xff);
						}
					}
					else if(macAddrType.contains(code)) {
						// Fewer than 4 dot-separated parts switches to splitting on colons, so
						// "00:1a:2b:3c:4d:5e" is read through the colon split.
						String[] macAddresses = data.split("\\.");
						if(macAddresses.length < 4) {
							macAddresses = data.split(":");
						}
						for(int j=0;j<6;j++ ){
							dataPacketBytes[fieldIndex][j] = (byte)(Integer.parseInt(macAddresses[j], 16));
						}
					}
					else {
						// Other field codes are written big-endian in length bytes, keeping only
						// the low bytes of larger values.
						long mask = 0xFF; // 8 bits set
						long value =  Long.parseLong(data);
						for(int j = 0; j < length; j++ ) {
							dataPacketBytes[fieldIndex][length - j - 1] = (byte)(value & mask);
							value = value >> 8;
						}
					}

					fieldOffset = fieldOffset + 4;
				}

				// Two leading bytes hold the template ID, taken from template bytes 4 and 5 rather
				// than 0 and 1 as in DataFlowset. Scope bytes follow, then field bytes, so a
				// 4-byte scope with fields of 4 and 2 bytes gives 2 + 10 = 12 bytes.
				byte[] dataBytes = new byte [ lengthOfData + 2];

				int count = 2;

				for(int k = 0;k < dataPacketBytes.length;k++) {
					System.arraycopy(dataPacketBytes[k], 0, dataBytes, count, dataPacketBytes[k].length);

					count += dataPacketBytes[k].length;
				}

				//copying the 2 bytes having the template ID
				dataBytes[0] = template[4];
				dataBytes[1] = template[5];

				dataFlowset.put(id, dataBytes);

			}
		}

	}

	public HashMap<Integer, byte[]> getDataFlowset() {
		return dataFlowset;
	}

	/**
	 * Runs the options chain in order: the dictionary feeds OptionsTemplateFlowset, whose template
	 * map feeds OptionsDataFlowset. Failures are printed, not rethrown.
	 */
	public static void main(String[] args) {
		try {

			File f = new File("config/netflow/dictionary.xml");
			System.out.println("file ====" + f.getAbsolutePath());
			Dictionary dictionary =	new Dictionary(null,"config/netflow/dictionary.xml");
			System.out.println(dictionary.getCode("1"));
			File f1 = new File("config/netflow/OptionsTemplateFlowset.xml");
			System.out.println("file ====" + f1.getAbsolutePath());
			OptionsTemplateFlowset templateFlowset = new OptionsTemplateFlowset( null,"config/netflow/OptionsTemplateFlowset.xml" ,dictionary );
			System.out.println("Template Flowset converted..");
			File f2 = new File("config/netflow/OptionsDataFlowset.xml");
			System.out.println("file ====" + f2.getAbsolutePath());
			OptionsDataFlowset dataflowset = new OptionsDataFlowset(null,"config/netflow/OptionsDataFlowset.xml" ,templateFlowset.getFlowset() );
			System.out.println("flowset===" + dataflowset.getDataFlowset());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
