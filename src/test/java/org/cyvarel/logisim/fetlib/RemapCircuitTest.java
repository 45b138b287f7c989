/*
 * Writes sample files into a temporary folder, runs RemapCircuit there in a separate JVM, and
 * inspects what it saves under remappedCircuits. The checks cover which files count as circuits,
 * which are converted, the library element added before main, toolbar tools removed, component
 * names and libraries rewritten, and a second run that leaves existing output untouched.
 */
package org.cyvarel.logisim.fetlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemapCircuitTest {

  /**
   * Library 0 holds the transistor and voltage tools under names the converter rewrites, and a Pin
   * that must keep library 0.
   */
  private static final String OLD_CIRCUIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<project source=\"2.7.1\" version=\"1.0\">\n"
      + "  <lib desc=\"#Wiring\" name=\"0\"/>\n"
      + "  <main name=\"main\"/>\n"
      + "  <toolbar>\n"
      + "    <tool lib=\"0\" name=\" nmos transitor\"/>\n"
      + "    <tool lib=\"0\" name=\" pmos transitor\"/>\n"
      + "    <tool lib=\"0\" name=\"suppy voltage\"/>\n"
      + "    <tool lib=\"0\" name=\"ground voltage\"/>\n"
      + "  </toolbar>\n"
      + "  <circuit name=\"main\">\n"
      + "    <comp lib=\"0\" loc=\"(100,100)\" name=\"suppy voltage\"/>\n"
      + "    <comp lib=\"0\" loc=\"(100,100)\" name=\" pmos transitor\"/>\n"
      + "    <comp lib=\"0\" loc=\"(100,140)\" name=\" nmos transitor\"/>\n"
      + "    <comp lib=\"0\" loc=\"(100,180)\" name=\"ground voltage\"/>\n"
      + "    <comp lib=\"0\" loc=\"(140,140)\" name=\"Pin\"/>\n"
      + "  </circuit>\n"
      + "</project>\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void convertsEachCircuitIntoRemappedCircuitsAndNeverOverwrites() throws Exception {
    File dir = folder.getRoot();
    write(new File(dir, "inverter.circ"), OLD_CIRCUIT);
    write(new File(dir, "plain.circ"),
        OLD_CIRCUIT.replaceAll("<(tool|comp) [^>]*(transitor|voltage)\"/>", ""));
    write(new File(dir, "notes.txt"), "not a circuit");
    write(new File(dir, "broken.circ"), "<project");
    // The pattern needs a space after tool, so the toolbar element stays and only its tool entries
    // go.
    write(new File(dir, "untooled.circ"), OLD_CIRCUIT.replaceAll("<tool [^>]*>", ""));

    // Four .circ files are counted, broken.circ among them; notes.txt is not.
    assertTrue(remap(dir).contains("Found 4 circuits in this directory"));
    File converted = new File(dir, "remappedCircuits/inverter.circ");
    assertTrue(new File(dir, "remappedCircuits/plain.circ").exists());
    assertEquals(3, new File(dir, "remappedCircuits").list().length); // all but broken.circ
    assertEquals(2, DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(dir, "remappedCircuits/untooled.circ")).getElementsByTagName("lib").getLength());

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(converted);
    assertEquals(0, doc.getElementsByTagName("tool").getLength());
    Node lib = doc.getElementsByTagName("main").item(0).getPreviousSibling();
    while (!(lib instanceof Element)) {
      lib = lib.getPreviousSibling(); // the library stands right before main
    }
    assertEquals("fet", ((Element) lib).getAttribute("name"));
    assertEquals("jar#../fetlib.jar#org.cyvarel.logisim.fetlib.Fet", ((Element) lib).getAttribute("desc"));
    NodeList comps = doc.getElementsByTagName("comp");
    // Document order; the names with a leading space or suppy come out as written here, all in the
    // fet library.
    String[] names = { "supply voltage", "pmos transitor", "nmos transitor", "ground voltage" };
    for (int i = 0; i < names.length; i++) {
      assertEquals(names[i], ((Element) comps.item(i)).getAttribute("name"));
      assertEquals("fet", ((Element) comps.item(i)).getAttribute("lib"));
    }
    assertEquals("0", ((Element) comps.item(4)).getAttribute("lib"));

    byte[] first = Files.readAllBytes(converted.toPath());
    assertTrue(remap(dir).contains("File exists ... not saving"));
    // The second run reports the existing file and leaves its bytes unchanged.
    assertArrayEquals(first, Files.readAllBytes(converted.toPath()));
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  // Runs the converter as its users do: a JVM of its own, in the folder of old circuits
  private static String remap(File dir) throws Exception {
    // The same Java installation that runs the tests, and the class path entry that holds the
    // compiled RemapCircuit.
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    String classes = new File(RemapCircuit.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI()).getPath();
    Process process = new ProcessBuilder(java, "-cp", classes, RemapCircuit.class.getName())
        .directory(dir).redirectErrorStream(true).start();
    // The \A delimiter reads the whole output as one token; with no output, text is empty.
    Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
    String text = output.hasNext() ? output.next() : "";
    // The output is read before waitFor, so a full pipe cannot block the child; it is also the
    // failure message, so a nonzero exit shows what the converter printed.
    assertEquals(text, 0, process.waitFor());
    return text;
  }

}
