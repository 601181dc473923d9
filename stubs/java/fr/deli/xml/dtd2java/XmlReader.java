// Stand-in for the XML framework's reader: maps an XML document onto objects by reflection.
package fr.deli.xml.dtd2java;

import fr.deli.application.errtrace.AppliException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element that stands for an object names its class in a "class" attribute (optional when the
 * field's declared type is concrete). Every other attribute sets the field of that name; a child
 * element sets the field named by its tag, and repeated children of one tag fill an array field.
 * A child mapped to a scalar or String field gives its text.
 */
public class XmlReader {

	private final XmlClassLoader classLoader;

	public XmlReader(XmlClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public Object read(File file) throws AppliException {
		return read(file.toURI().toString(), new InputSource(file.toURI().toString()));
	}

	public Object read(String systemId, Reader reader) throws AppliException {
		InputSource source = new InputSource(reader);
		source.setSystemId(systemId);
		return read(systemId, source);
	}

	private Object read(String name, InputSource source) throws AppliException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null); // errors are thrown, not printed
			Element root = builder.parse(source).getDocumentElement();
			return toObject(root, Object.class);
		} catch (AppliException e) {
			throw e;
		} catch (Exception e) {
			throw new AppliException("Cannot read XML " + name + ": " + e, e);
		}
	}

	private Object toObject(Element element, Class<?> declared) throws Exception {
		String className = element.getAttribute("class");
		Class<?> type = className.isEmpty() ? declared : classLoader.loadClass(className);
		Constructor<?> ctor = type.getDeclaredConstructor();
		ctor.setAccessible(true);
		Object object = ctor.newInstance();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			if (!attr.getName().equals("class")) {
				Field field = field(type, attr.getName());
				field.set(object, scalar(field.getType(), attr.getValue()));
			}
		}
		// children grouped by tag, in document order
		Map<String, List<Element>> children = new LinkedHashMap<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) nodes.item(i);
				children.computeIfAbsent(child.getTagName(), k -> new ArrayList<>()).add(child);
			}
		}
		for (Map.Entry<String, List<Element>> entry : children.entrySet()) {
			Field field = field(type, entry.getKey());
			Class<?> fieldType = field.getType();
			if (fieldType.isArray()) {
				List<Element> list = entry.getValue();
				Object array = Array.newInstance(fieldType.getComponentType(), list.size());
				for (int i = 0; i < list.size(); i++) {
					Array.set(array, i, value(list.get(i), fieldType.getComponentType()));
				}
				field.set(object, array);
			} else {
				field.set(object, value(entry.getValue().get(0), fieldType));
			}
		}
		return object;
	}

	private Object value(Element element, Class<?> type) throws Exception {
		if (type.isPrimitive() || type == String.class) {
			return scalar(type, element.getTextContent());
		}
		return toObject(element, type);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	private static Object scalar(Class<?> type, String text) {
		String value = text.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(value);
		} else if (type == double.class || type == Double.class) {
			return Double.parseDouble(value);
		} else if (type == float.class || type == Float.class) {
			return Float.parseFloat(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value);
		}
		return text;
	}
}
