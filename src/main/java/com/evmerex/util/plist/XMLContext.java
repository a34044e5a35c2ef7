package com.evmerex.util.plist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLContext implements SerializationContext {
	private static Pattern replace = Pattern.compile("(?<!<string|<key)>\\s+<(?!/string>|/key>)");
	private static Pattern invalid = Pattern.compile("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");
	protected static final byte[] BAD_SINGLE_QUOTE = new byte[]{(byte) 0xE2, (byte) 0x80, (byte) 0x99};

	SerializationMode mode;
	int indentLevel;
	String indentString;
	DataOutputStream out;
	ByteBuffer buffer;
	DictionaryElement dict;

	XMLContext(SerializationMode mode, DataOutputStream out) {
		indentLevel = 0;
		indentString = "    ";
		this.mode = mode;
		this.out = out;
	}

	XMLContext(InputStream inputStream) throws IOException {
		byte[] data = new byte[8192];
		int read = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((read = inputStream.read(data)) != -1)
			baos.write(data,0,read);
		buffer = ByteBuffer.wrap(baos.toByteArray());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/validation", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			String str = new String(buffer.array());
			str = replace.matcher(str).replaceAll("><");
			str = invalid.matcher(str).replaceAll("");
			str = str.replace(new String(BAD_SINGLE_QUOTE, "UTF-8"), "'");
			String xmlStart = "<?xml version";
			if (str.indexOf(xmlStart) > 0)
				str = str.substring(str.indexOf(xmlStart));

			buffer = ByteBuffer.wrap(str.getBytes());

			Document doc = builder.parse(new ByteArrayInputStream(buffer.array()));
			Node root = doc.getDocumentElement();
			dict = parseDictionary(root.getFirstChild());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public SerializationMode getMode() {
		return mode;
	}

	public DataOutputStream getOutStream() {
		return out;
	}

	private PElement parseGeneric(Node pelement) {
		ElementType vType = ElementType.getType(pelement.getNodeName());
		PElement value;
		switch (vType) {
		case ARRAY:
			value = parseArray(pelement);
			break;
		case BOOLEAN:
			value = new BooleanElement(pelement.getNodeName().equalsIgnoreCase("true"));
			break;
		case STRING:
			value = new StringElement(pelement.getTextContent());
			break;
		case INTEGER:
			value = new IntegerElement(Long.parseLong(pelement.getTextContent()));
			break;
		case DATA:
			value = new DataElement(pelement.getTextContent());
			break;
		case DICTIONARY:
			value = parseDictionary(pelement);
			break;
		case REAL:
			value = new RealElement(Double.parseDouble(pelement.getTextContent()));
			break;
		case DATE:
			value = new DateElement(pelement.getTextContent());
			break;
		default:
			throw new IllegalArgumentException("Unknown Value:" + pelement);
		}
		return value;
	}

	private DictionaryElement parseDictionary(Node edict) {
		NodeList children = edict.getChildNodes();
		DictionaryElement dict = new DictionaryElement();
		// children alternate between a key node and its value node
		for (int i = 0; i < children.getLength(); i++) {
			Node keyElement = children.item(i++);
			ElementType keyType = ElementType.getType(keyElement.getNodeName());
			if (keyType != ElementType.KEY)
				throw new IllegalArgumentException("Missing KEY!");
			KeyElement key = new KeyElement(keyElement.getTextContent());
			Node pelement = children.item(i);
			PElement value = parseGeneric(pelement);
			((AbstractPElement) value).parent = dict;
			((Map) dict.value).put(key, value);
		}
		return dict;
	}

	private ArrayElement parseArray(Node parray) {
		NodeList children = parray.getChildNodes();
		ArrayElement array = new ArrayElement();
		for (int i = 0; i < children.getLength(); i++) {
			PElement pechild = parseGeneric(children.item(i));
			((AbstractPElement) pechild).parent = array;
			array.add(pechild);
		}
		return array;
	}


}
