package org.cyvarel.logisim.fetlib;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command-line converter. It rewrites every .circ file in the working directory so transistor,
 * supply and ground parts refer to the "fet" library, and writes the results to
 * ./remappedCircuits.
 */
public class RemapCircuit implements FilenameFilter {

	/**
	 * Returns null if the file cannot be read or parsed; only a message is printed.
	 */
	public Document loadXMLDoc(String fileName) {
		Document openedDoc = null;

		try {
			// Create the factory
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs from circuit files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// Create the builder
			DocumentBuilder builder = factory.newDocumentBuilder();
			// open the file and create a DOM

			openedDoc = builder.parse(fileName);

		} catch (Exception e) {
			System.out.println("Error loading " + fileName);
		}
		return openedDoc;
	}

	public Document loadXMLDoc(InputStream is) {
		Document openedDoc = null;
		try {
			// Create the factory
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Create the builder
			DocumentBuilder builder = factory.newDocumentBuilder();
			// open the file from the input stream and create a DOM
			openedDoc = builder.parse(is);
		} catch (Exception e) {
			System.out.println("Error document form input stream ");
		}
		return openedDoc;
	}

	public void saveXMLDoc(Document xmlDoc, String fileName) {
		// Use a Transformer for output
		File saveFile = new File(fileName);
		// An existing output file is never overwritten. The document is dropped and a message is
		// printed.
		if (!saveFile.exists()) {
			try {
				TransformerFactory tranFactory = TransformerFactory
						.newInstance();
				Transformer aTransformer = tranFactory.newTransformer();
				Source src = new DOMSource(xmlDoc);
				Result dest = new StreamResult(saveFile);
				aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
				aTransformer.transform(src, dest);
			} catch (Exception e) {
				System.out.println("Error saving " + fileName);
			}
		} else {
			System.out.println("File exists ... not saving");
		}

	}

	/**
	 * The library definition is read from the fetLibDef.xml resource beside this class; the result
	 * is null if it cannot be parsed.
	 */
	private Document getFetLibDoc() {
		// read in library definition fetLibDef.xml
		return loadXMLDoc(this.getClass().getResourceAsStream("fetLibDef.xml"));
	}

	public static void main(String[] args) {

		Document circuitDoc = null;
		Document libDoc = null;
		String inFileName = null;
		String outFileName = null;
		RemapCircuit remapper = new RemapCircuit();

		// create a new remapped design file path
		File dir = new File("./");
		File newDir = new File("./remappedCircuits");
		if(!newDir.exists())
		newDir.mkdir();
		
		System.out.println("Found " + dir.listFiles(remapper).length
				+ " circuits in this directory");

		for (File circuitFile : dir.listFiles(remapper)) {
			System.out.println("processing circuit " + circuitFile);
			inFileName = circuitFile.toString();
			outFileName = newDir.toString()+File.separator + circuitFile.getName();
			System.out.println("file 1 = " + inFileName + " file 2 = "
					+ outFileName);

			circuitDoc = remapper.loadXMLDoc(inFileName);
			if (circuitDoc == null)
				continue; // unreadable: skipped, the others are still converted
			// libDoc is parsed again for each circuit, so each import comes from a fresh document.
			libDoc = remapper.getFetLibDoc();

			// inport the new jar library
			Node fetLib = libDoc.getElementsByTagName("lib").item(0);

			// scan the tools section to find and remove transistor definitions
			NodeList tools = circuitDoc.getElementsByTagName("tool");
			// Matches are collected first because the NodeList from getElementsByTagName is live.
			// Removing inside the loop would shift the indices and skip tools.
			ArrayList<Node> nodesToDelete = new ArrayList<Node>();
			boolean foundTransistor = false;

			for (int i = 0; i < tools.getLength(); i++) {
				String toolName = tools.item(i).getAttributes()
						.getNamedItem("name").getTextContent();
				// String.matches must match the whole name. These patterns have no regex
				// metacharacters, so this is exact equality, leading space included.
				if ( toolName.matches(" nmos transitor")
						|| toolName.matches(" pmos transitor") || toolName.matches("suppy voltage") || toolName.matches("ground voltage"))  {
					nodesToDelete.add(tools.item(i));
					System.out.println("found old device element " + toolName
							+ " found at " + i);
					foundTransistor = true;
				}
			}
			// parts listed in no tool entry are remapped below as well, so they need the library too
			NodeList parts = circuitDoc.getElementsByTagName("comp");
			for (int i = 0; i < parts.getLength(); i++) {
				if (parts.item(i).getAttributes().getNamedItem("name").getTextContent()
						.matches(" nmos transitor| pmos transitor|suppy voltage|ground voltage"))
					foundTransistor = true;
			}

			// delete the old device definitions and insert the new one
			if (foundTransistor) {
				for (Node node : nodesToDelete) {
					System.out.println("removing old device "
							+ node.getAttributes().getNamedItem("name")
									.getTextContent());
					node.getParentNode().removeChild(node);
				}
				// Insert library before the main element.
				Node fetLibInCkt = circuitDoc.importNode(fetLib, true);
				// If there is no main element, item(0) is null and insertBefore appends the
				// library at the end of the root.
				Node mainCkt = circuitDoc.getElementsByTagName("main").item(0);
				System.out
						.println("adding the new jar lib into the document");
				circuitDoc.getDocumentElement()
						.insertBefore(fetLibInCkt, mainCkt);

			}

			// scan the document for transitor instance and reference the new
			// jar
			NodeList components = circuitDoc.getElementsByTagName("comp");
			// Only attribute text changes here, so the live list keeps its length and order.
			for (int i = 0; i < components.getLength(); i++) {
				String compName = components.item(i).getAttributes()
						.getNamedItem("name").getTextContent();
				if (compName.matches(" nmos transitor")) {
					System.out
							.println("found an nmos instance "
									+ " remapping to new jar library");
					components.item(i).getAttributes().getNamedItem("name")
							.setTextContent("nmos transitor");
					components.item(i).getAttributes().getNamedItem("lib")
							.setTextContent("fet");

				}
				if (compName.matches(" pmos transitor")) {
					System.out
							.println("found an pmos instance, "
									+ " remapping to new jar library");
					components.item(i).getAttributes().getNamedItem("name")
							.setTextContent("pmos transitor");
					components.item(i).getAttributes().getNamedItem("lib")
							.setTextContent("fet");
				}
				// "suppy voltage" becomes "supply voltage", and nmos and pmos lose the leading
				// space. Ground keeps its name and only changes library.
				if (compName.matches("suppy voltage")) {
					System.out
							.println("found an supply instance, "
									+ " remapping to new jar library");
					components.item(i).getAttributes().getNamedItem("name")
							.setTextContent("supply voltage");
					components.item(i).getAttributes().getNamedItem("lib")
							.setTextContent("fet");
				}
				if (compName.matches("ground voltage")) {
					System.out
							.println("found an ground instance, "
									+ " remapping to new jar library");
					components.item(i).getAttributes().getNamedItem("name")
							.setTextContent("ground voltage");
					components.item(i).getAttributes().getNamedItem("lib")
							.setTextContent("fet");
				}

			}
			// write the xml document out to a file.
			remapper.saveXMLDoc(circuitDoc, outFileName);
		}
	}

	/*
	 * Only return .circ files for operation
	 */
	public boolean accept(File dir, String name) {
		// Case-sensitive, so ".CIRC" files are skipped.
		if (name.endsWith(".circ"))
			return true;
		else
			return false;
	}

}
