// Stand-in for the XML framework's class loader: resolves the class names written in XML files.
package fr.deli.xml.dtd2java;

public class XmlClassLoader {

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, XmlClassLoader.class.getClassLoader());
	}
}
