/*
 * Names the XML attributes that the dictionary and flowset parsers read. Each constant's toString
 * returns the exact attribute name compared against DOM node names, while the abstract class adds
 * nothing to DictionaryParser.
 */
package cmg.tools.ffs.plugins.netflow.dictionary;

public abstract class DictionaryParserAbstract implements DictionaryParser {

	public enum AVP_attributes {

		code {
			public String toString() {
				return "code";
			}
		},
		name {
			public String toString() {
				return "name";
			}
		},
		length {
			public String toString() {
				return "length";
			}
		},
		id {
			public String toString() {
				return "id";
			}
		},
		sourceId {
			public String toString() {
				return "sourceId";
			}
		},
		value {
			public String toString() {
				return "value";
			}
		},
		templateId {
			public String toString() {
				return "templateId";
			}
		}
	};
}
