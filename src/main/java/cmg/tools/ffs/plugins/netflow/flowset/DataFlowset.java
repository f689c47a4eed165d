/*
 * Builds data flowset payload bytes from XML values, using template byte arrays to decide each
 * field's order and width. The constructor fills three code sets that select an address encoding,
 * then passes the DataFlowsets element under the first RequestData to parseDataFlowset. That
 * method matches each DataFlowset to its template by templateId and encodes every field at the
 * template's width. It stores the result under the flowset's id, which getDataFlowset returns.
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

public class DataFlowset {

	/**
	 * Maps each DataFlowset id to its bytes: two template ID bytes followed by the encoded fields.
	 * When an id repeats, the last flowset is kept.
	 */
	private HashMap<Integer, byte[]> dataFlowset = new HashMap<Integer, byte[]>();
	private HashSet<Integer> ipv4Type = new HashSet<Integer>();
	private HashSet<Integer> ipv6Type = new HashSet<Integer>();
	private HashSet<Integer> macAddrType = new HashSet<Integer>();


	public DataFlowset(AbstractFramework parent, String configFilename, HashMap<Integer, byte[]> templateFlowSets )
			throws FileNotFoundException, IOException, Exception {

		if (parent != null) {
			parent.logInfo("Loading dictionary file: " + configFilename);
		}
		// Codes in ipv4Type are encoded from dotted decimal text, ipv6Type from eight
		// colon-separated hex groups, and macAddrType from six hex parts. Any other code is
		// treated as a number.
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

		if(requestDataList.size() >0) {
			List<NodeList> listRoot = xmlParser.getNodes(requestDataList.get(0), "DataFlowsets");

			if (listRoot.size() > 0) {
				parseDataFlowset(listRoot, xmlParser,templateFlowSets);
			}
		}

	}

	/**
	 * This function parses the avp and put them in Flowset map.
	 * @param nodeList, list of avp, child nodes of flowset node
	 * @see Map
	 */
	private void parseDataFlowset(List<NodeList> nodeList, XMLParser xmlParser, HashMap<Integer, byte[]> templateFlowSets ) {

		//getting root node
		NodeList listRootNode = nodeList.get(0);
		//getting child nodes of base node (DataFlowset) one by one
		List<NodeList> listBase = xmlParser.getNodes(listRootNode, "DataFlowset");//this has field nodes under it

		if(listBase.size() > 0) {
			for(NodeList list : listBase){
				Node node = (Node) list;
				NamedNodeMap attributes = node.getAttributes();
				int id = -1;
				int templateId = -1;

				//getting ID and template ID of the DataFlowset
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.id.toString())) {
						id = Integer.parseInt(attributes.item(i).getNodeValue());
					} else if ( attributes.item(i).getNodeName().equals(DictionaryParserAbstract.AVP_attributes.templateId.toString())) {
						templateId = Integer.parseInt(attributes.item(i).getNodeValue());
					}
				}

				// Field values are keyed by their id attribute, which must equal the template's
				// field code for the value to be found below.
				List<NodeList> fieldsList = xmlParser.getNodes(list, "Field");
				HashMap<Integer, String> dataMap = new HashMap<Integer, String>();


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
							dataMap.put(tempId,value);
						}
					}
				}

				// A templateId with no template gives null here, and reading its length below
				// throws. Each template entry after the first four bytes takes four bytes, so a
				// 12-byte template yields (12 - 4) / 4 = 2 fields.
				byte[] template = templateFlowSets.get(templateId);
				int lengthOfData = 0;
				//getting number of fields according to template
				//removing the first 4bytes which contains the template ID and length
				byte[][] dataPacketBytes = new byte[(template.length -4)/4][];

				int offset = 4;
				int packetIndex = 0;
				while( offset < template.length) {

					// Reads the entry big-endian: two bytes of field code, then two bytes of field
					// length in bytes. For example, bytes 00 08 00 04 give code 8 and length 4.
					int code = (template[offset] & 0xFF) << 8;
					code += template[offset + 1] & 0xFF;
					int length = (template[offset + 2] & 0xFF) << 8;
					length += template[offset + 3] & 0xFF;
					lengthOfData += length;

					//setting values of dataPacketBytes
					dataPacketBytes[packetIndex] = new byte[length];
					String data = dataMap.get(code);

					if(ipv4Type.contains(code)) {
						String[] ipaddress = data.split("\\.");
						for(int j=0;j<4;j++ ){
							dataPacketBytes[packetIndex][j] = (byte)Integer.parseInt(ipaddress[j]);
						}
					}
					else if(ipv6Type.contains(code)) {
						// Each hex group fills two bytes, high byte first. The text therefore
						// needs all eight groups with no "::" shortening; "fe80:0:0:0:0:0:0:1"
						// starts with FE 80.
						String[] ipaddress = data.split(":");
						for(int j=0;j<8;j++ ){
							dataPacketBytes[packetIndex][j * 2] = (byte)(Integer.parseInt(ipaddress[j], 16) >> 8);
							dataPacketBytes[packetIndex][j * 2 +1] = (byte)(Integer.parseInt(ipaddress[j], 16) & 0xff);
						}
					}
					else if(macAddrType.contains(code)) {
						// MAC text may use dots or colons. Fewer than 4 parts after splitting on
						// dots selects the colon form. The 6 parts are parsed as hex.
						String[] macAddresses = data.split("\\.");
						if(macAddresses.length < 4) {
							 macAddresses = data.split(":");
						}
						for(int j=0;j<6;j++ ){
							dataPacketBytes[packetIndex][j] = (byte)(Integer.parseInt(macAddresses[j], 16));
						}
					}
					else {
						// Writes the number big-endian into exactly length bytes, filling from the
						// last byte backward. For example, 258 in two bytes becomes 01 02, and
						// bits above the length bytes are dropped.
						long mask = 0xFF; // 8 bits set
						long value =  Long.parseLong(data);
						for(int j = 0; j < length; j++ ) {
							dataPacketBytes[packetIndex][length - j - 1] = (byte)(value & mask);
							value = value >> 8;
						}
					}

					offset = offset + 4;
					packetIndex++;
				}

				// The extra two bytes hold the template ID, and the fields follow in template
				// order. Fields of 4 and 2 bytes give 2 + 6 = 8 bytes.
				byte[] dataBytes = new byte [ lengthOfData + 2];

				int count = 2;

				for(int k = 0;k < dataPacketBytes.length;k++) {
					System.arraycopy(dataPacketBytes[k], 0, dataBytes, count, dataPacketBytes[k].length);

					count += dataPacketBytes[k].length;
				}

				//copying the 2 bytes having the template ID
				dataBytes[0] = template[0];
				dataBytes[1] = template[1];

				dataFlowset.put(id, dataBytes);


			}
		}

	}

	public HashMap<Integer, byte[]> getDataFlowset() {
		return dataFlowset;
	}

	/**
	 * Runs the three steps in the order they need: the dictionary feeds TemplateFlowset, whose
	 * template map feeds DataFlowset. Paths are relative to the working directory, and any failure
	 * is printed.
	 */
	public static void main(String[] args) {
		try {

			File f = new File("config/netflow/dictionary.xml");
			System.out.println("file ====" + f.getAbsolutePath());
			Dictionary dictionary =	new Dictionary(null,"config/netflow/dictionary.xml");
			System.out.println(dictionary.getCode("1"));
			File f1 = new File("config/netflow/TemplateFlowset.xml");
			System.out.println("file ====" + f1.getAbsolutePath());
			TemplateFlowset templateFlowset = new TemplateFlowset( null,"config/netflow/TemplateFlowset.xml" ,dictionary );
			System.out.println("Template Flowset converted..");
			File f2 = new File("config/netflow/DataFlowset.xml");
			System.out.println("file ====" + f2.getAbsolutePath());
			DataFlowset dataflowset = new DataFlowset(null,"config/netflow/DataFlowset.xml" ,templateFlowset.getFlowset() );
			System.out.println("flowset===" + dataflowset.getDataFlowset());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
