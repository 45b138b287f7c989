package org.cyvarel.logisim.fetlib;

import com.cburch.logisim.tools.AddTool;
import com.cburch.logisim.tools.Library;
import com.cburch.logisim.tools.Tool;

import java.util.Arrays;
import java.util.List;

public class Fet extends Library {

  // Create a new library for FETs, and initialize the four tools
  private List tools = Arrays.asList(new Tool[] {
      new AddTool(Nfet.nfetFactory),
      new AddTool(Pfet.pfetFactory),
      new AddTool(Supply.supplyFactory),
      new AddTool(Supply.groundFactory),
      });

  // Internal name of the library

  public String getName() {
    return "FETs";
  }

  public String getDisplayName() {
    return Strings.get("Transistors");
  }

  public List getTools() {
    // The same list is returned on every call; Arrays.asList gives a fixed-size list, so callers
    // cannot add or remove tools.
    return tools;
  }

}
