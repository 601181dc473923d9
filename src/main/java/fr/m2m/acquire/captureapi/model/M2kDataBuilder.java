package fr.m2m.acquire.captureapi.model;

import fr.m2m.resources.IEntry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the IM2kData view of an M2kConfig.xml. The XML follows the interfaces: getXxx() of a
 * scalar or String is the attribute xxx; of a nested interface, the child element xxx; of an
 * interface array, every child element xxx. getXxx(i) is the i-th such child, or the i-th item of
 * the list attribute xxx (items separated by commas or blanks), which is also how primitive arrays
 * are written. getXxxLength() counts the children xxx, else the items of xxx. Missing values read
 * as 0, false or null.
 */
public class M2kDataBuilder {

	public static IM2kData build(IEntry entry) throws IOException {
		try (InputStream is = entry.read()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null); // errors are thrown, not printed
			Element root = builder.parse(is).getDocumentElement();
			return (IM2kData) view(root, IM2kData.class);
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException("Bad M2kConfig xml " + entry.getRootPath(), e);
		}
	}

	private static Object view(Element element, Class<?> type) {
		// values replaced through setXxx (IRafale.setRepereSonde)
		Map<String, Object> replaced = new HashMap<>();
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (method.getDeclaringClass() == Object.class) {
				switch (name) {
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					default: return type.getSimpleName() + "<" + element.getTagName() + ">";
				}
			}
			if (name.startsWith("set")) {
				replaced.put(Introspector.decapitalize(name.substring(3)), args[0]);
				return null;
			}
			String property = Introspector.decapitalize(name.substring(3));
			if (replaced.containsKey(property)) {
				return replaced.get(property);
			}
			return value(element, property, method, args == null ? -1 : (Integer) args[0]);
		});
	}

	private static Object value(Element element, String property, Method method, int index) {
		Class<?> type = method.getReturnType();
		if (property.endsWith("Length") && index < 0) {
			String base = property.substring(0, property.length() - "Length".length());
			List<Element> children = children(element, base);
			return children.isEmpty() ? items(element, base).length : children.size();
		}
		if (type.isArray() && type.getComponentType().isInterface()) {
			List<Element> children = children(element, property);
			Object array = Array.newInstance(type.getComponentType(), children.size());
			for (int i = 0; i < children.size(); i++) {
				Array.set(array, i, view(children.get(i), type.getComponentType()));
			}
			return array;
		}
		if (type.isInterface()) {
			List<Element> children = children(element, property);
			int i = Math.max(index, 0);
			return i < children.size() ? view(children.get(i), type) : null;
		}
		if (type.isArray()) {
			String[] items = items(element, property);
			Object array = Array.newInstance(type.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++) {
				Array.set(array, i, scalar(type.getComponentType(), items[i]));
			}
			return array;
		}
		if (index >= 0) {
			String[] items = items(element, property);
			return scalar(type, index < items.length ? items[index] : null);
		}
		return scalar(type, element.hasAttribute(property) ? element.getAttribute(property) : null);
	}

	private static List<Element> children(Element element, String tag) {
		List<Element> children = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				children.add((Element) n);
			}
		}
		return children;
	}

	private static String[] items(Element element, String attribute) {
		String text = element.getAttribute(attribute).trim();
		return text.isEmpty() ? new String[0] : text.split("[,\\s]+");
	}

	private static Object scalar(Class<?> type, String text) {
		if (type == String.class) {
			return text;
		}
		String value = text == null ? (type == boolean.class ? "false" : "0") : text.trim();
		if (type == int.class) {
			return Integer.parseInt(value);
		} else if (type == double.class) {
			return Double.parseDouble(value);
		} else if (type == float.class) {
			return Float.parseFloat(value);
		}
		return Boolean.parseBoolean(value);
	}
}
