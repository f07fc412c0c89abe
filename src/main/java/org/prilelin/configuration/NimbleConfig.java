/*
 * Parses the XML file once, in the constructor, into two Sections, system and task, each a map
 * from parameter element name to its trimmed text. readSection takes the first element with the
 * section's name anywhere in the document, then the first Parameters element inside it, and keeps
 * only that element's direct element children. Any parsing or reading failure is wrapped in
 * NimbleCheckedRuntimeException naming the file; getTextValue returns null for unset names.
 */
package org.prilelin.configuration;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.prilelin.exception.NimbleCheckedRuntimeException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Settings read from an XML file of the form
 * <NimbleConfig><SystemConfig><Parameters><Name>value</Name>...</Parameters></SystemConfig>
 * <TaskConfig><Parameters>...</Parameters></TaskConfig></NimbleConfig>.
 */
public class NimbleConfig implements Serializable {

	private static final long serialVersionUID = -2279463431567096473L;

	/**
	 * One section of the file: its parameters by name.
	 */
	public static class Section implements Serializable {
		private static final long serialVersionUID = 2346119716093394431L;
		/**
		 * getParameters hands out this live map, so callers that change it change the
		 * configuration.
		 */
		private final HashMap<String, String> parameters = new HashMap<String, String>();

		public HashMap<String, String> getParameters() {
			return parameters;
		}
	}

	private final Section systemConfig = new Section();
	private final Section taskConfig = new Section();

	public NimbleConfig(String xmlFile) throws NimbleCheckedRuntimeException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(xmlFile));
			readSection(doc, "SystemConfig", systemConfig);
			readSection(doc, "TaskConfig", taskConfig);
		} catch (Exception e) {
			throw new NimbleCheckedRuntimeException("Could not read the configuration " + xmlFile, e);
		}
	}

	private static void readSection(Document doc, String name, Section section) {
		NodeList sections = doc.getElementsByTagName(name);
		// A missing section or Parameters element leaves the map empty instead of failing.
		if (sections.getLength() == 0)
			return;
		NodeList parameters = ((Element) sections.item(0)).getElementsByTagName("Parameters");
		if (parameters.getLength() == 0)
			return;
		NodeList children = parameters.item(0).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text, whitespace and comment nodes are skipped; a repeated name keeps its last
			// value, and getTextContent includes the text of nested elements.
			if (child.getNodeType() == Node.ELEMENT_NODE)
				section.parameters.put(child.getNodeName(), child.getTextContent().trim());
		}
	}

	public Section getSystemConfig() {
		return systemConfig;
	}

	public Section getTaskConfig() {
		return taskConfig;
	}

	/**
	 * The value of the named parameter, or null when it is not set.
	 */
	public static String getTextValue(HashMap<String, String> parameters, String name) {
		return parameters.get(name);
	}
}
