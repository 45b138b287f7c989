/*
 * Each test gets a fresh project from newProject, so circuits never carry over between tests. The
 * helpers place, pin and wire add components as CircuitMutation actions on that project, set
 * changes attributes the same way, and run sets pin values, propagates once and reads one point of
 * the shared CircuitState. The tests cover the tools' names and placement, CMOS inverter and NAND
 * truth tables, strong and weak transistors at unknown and error gates, the swap and strength
 * attributes, and attribute values read back from their saved text form.
 */
package org.cyvarel.logisim.fetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cburch.logisim.circuit.CircuitMutation;
import com.cburch.logisim.circuit.CircuitState;
import com.cburch.logisim.circuit.Wire;
import com.cburch.logisim.comp.Component;
import com.cburch.logisim.comp.ComponentFactory;
import com.cburch.logisim.comp.EndData;
import com.cburch.logisim.comp.ManagedComponent;
import com.cburch.logisim.data.Attribute;
import com.cburch.logisim.data.AttributeSet;
import com.cburch.logisim.data.Direction;
import com.cburch.logisim.data.Location;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.file.Loader;
import com.cburch.logisim.file.LogisimFile;
import com.cburch.logisim.proj.Project;
import com.cburch.logisim.std.wiring.Pin;
import com.cburch.logisim.tools.AddTool;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Builds circuits with the library's tools in a Logisim project and runs Logisim's simulation. */
public class FetTest {

  /**
   * Indexes into TOOLS, whose order the names in libraryOffersFourToolsThatPlace pin down: nMOS,
   * pMOS, supply, ground.
   */
  private static final int NMOS = 0, PMOS = 1, SUPPLY = 2, GROUND = 3;
  private static final List<?> TOOLS = new Fet().getTools();

  private Project proj;
  private CircuitState state;

  @Before
  public void newProject() {
    proj = new Project(LogisimFile.createNew(new Loader(null)));
    proj.getSimulator().setIsRunning(false); // the tests propagate themselves
    // One CircuitState for the current circuit, so every component placed in a test shares it and
    // run reads from it.
    state = proj.getCircuitState();
  }

  @Test
  public void libraryOffersFourToolsThatPlace() {
    assertEquals("Transistors", new Fet().getDisplayName());
    String[] names = { "nmos transitor", "pmos transitor", "supply voltage", "ground voltage" };
    String[] shown = { "nMOS Transistor", "pMOS Transistor", "Supply Voltage", "Ground Voltage" };
    for (int i = 0; i < names.length; i++) {
      AddTool tool = (AddTool) TOOLS.get(i);
      assertEquals(names[i], tool.getName());
      assertEquals(shown[i], tool.getDisplayName());
      // Tools sit 100 apart so no two placed components share an end.
      assertTrue(proj.getCurrentCircuit().contains(place(i, Location.create(100 + 100 * i, 100))));
    }
    // While placing, the arrow keys set the attribute that this feature names.
    assertSame(TransistorAttributes.facing_attr,
        factory(PMOS).getFeature(ComponentFactory.FACING_ATTRIBUTE_KEY, null));
    ManagedComponent north = place(NMOS, Location.create(100, 300),
        TransistorAttributes.facing_attr, Direction.NORTH);
    // With NORTH facing, end 1 of an nMOS at (100,300) lands 40 to the east, at (140,300).
    assertEquals(Location.create(140, 300), north.getEndLocation(1));
  }

  @Test
  public void strongCmosInverterAndNandGiveTheirTruthTables() {
    // The nMOS is placed at the pMOS end 0, which is the output node run reads; supply goes on
    // pMOS end 1 and ground on nMOS end 1, and one pin drives both gates.
    ManagedComponent up = place(PMOS, Location.create(100, 100));
    place(SUPPLY, up.getEndLocation(1));
    ManagedComponent down = place(NMOS, up.getEndLocation(0));
    place(GROUND, down.getEndLocation(1));
    Component in = pin(up.getEndLocation(2));
    wire(up.getEndLocation(2), down.getEndLocation(2));
    assertEquals(Value.TRUE, run(up.getEndLocation(0), in, Value.FALSE));
    assertEquals(Value.FALSE, run(up.getEndLocation(0), in, Value.TRUE));

    // NAND: two pMOS in parallel from the supply, two nMOS in series to the ground
    ManagedComponent upA = place(PMOS, Location.create(300, 100));
    // The two pMOS sit 40 apart with their end 0 wired together as the output; the nMOS chain goes
    // from that node through downA and downB to ground.
    ManagedComponent upB = place(PMOS, Location.create(340, 100));
    place(SUPPLY, upA.getEndLocation(1));
    place(SUPPLY, upB.getEndLocation(1));
    Location nand = upA.getEndLocation(0);
    wire(nand, upB.getEndLocation(0));
    ManagedComponent downA = place(NMOS, nand);
    ManagedComponent downB = place(NMOS, downA.getEndLocation(1));
    place(GROUND, downB.getEndLocation(1));
    Component a = pin(upA.getEndLocation(2));
    Component b = pin(upB.getEndLocation(2));
    wire(upA.getEndLocation(2), downA.getEndLocation(2));
    wire(upB.getEndLocation(2), downB.getEndLocation(2));
    for (Value va : new Value[] { Value.FALSE, Value.TRUE }) {
      for (Value vb : new Value[] { Value.FALSE, Value.TRUE }) {
        // The output is 0 only when both series nMOS conduct; for va = 1 and vb = 0, upB still
        // conducts and the output is 1.
        Value expected = va == Value.TRUE && vb == Value.TRUE ? Value.FALSE : Value.TRUE;
        assertEquals(va + " nand " + vb, expected, run(nand, a, va, b, vb));
      }
    }
  }

  @Test
  public void strongGateAtErrorDrivesErrorAndOpenGateDrivesNothing() {
    for (int tool : new int[] { NMOS, PMOS }) {
      // The nMOS circuit sits at x = 100 and the pMOS one at x = 300, so the two never connect.
      ManagedComponent fet = place(tool, Location.create(100 + 200 * tool, 100));
      Location out = fet.getEndLocation(0);
      place(SUPPLY, fet.getEndLocation(1));
      Component gate = pin(fet.getEndLocation(2));
      assertEquals(Value.ERROR, run(out, gate, Value.ERROR));
      // With ground on the output, a gate at UNKNOWN must leave only the ground's 0 there; if the
      // transistor passed the supply's 1, the two drivers would clash.
      place(GROUND, out);
      assertEquals(Value.FALSE, run(out, gate, Value.UNKNOWN));
    }
  }

  @Test
  public void weakPassesOnGateOnOrUnknownHoldsWhenOffAndReleasesErrors() {
    for (int tool : new int[] { NMOS, PMOS }) {
      // The gate value that turns this type on: 1 for nMOS, 0 for pMOS.
      Value on = tool == NMOS ? Value.TRUE : Value.FALSE;
      ManagedComponent fet = place(tool, Location.create(100 + 200 * tool, 100),
          TransistorAttributes.strength_attr, TransistorAttributes.STRENGTH_WEAK);
      Location out = fet.getEndLocation(0);
      Component source = pin(fet.getEndLocation(1));
      Component gate = pin(fet.getEndLocation(2));
      // Pins not named in a run keep their last value, so the source stays at 1 from here into the
      // later checks that name only the gate or the driver.
      assertEquals(Value.TRUE, run(out, source, Value.TRUE, gate, Value.UNKNOWN));
      assertEquals(Value.FALSE, run(out, source, Value.FALSE, gate, on));
      assertEquals("held", Value.FALSE, run(out, source, Value.TRUE, gate, on.not()));
      // The gate at ERROR drops the held 0 and drives nothing, with the source still at 1.
      assertEquals(Value.UNKNOWN, run(out, gate, Value.ERROR));

      assertEquals(Value.TRUE, run(out, gate, on));
      assertEquals("held", Value.TRUE, run(out, gate, on.not()));
      Component driver = pin(out);
      assertEquals(Value.ERROR, run(out, driver, Value.ERROR));
      // After the driver's ERROR, the output does not return to the held 1 but stays undriven.
      assertEquals("released", Value.UNKNOWN, run(out, driver, Value.UNKNOWN));
    }
  }

  @Test
  public void swapExchangesEndsAndStrengthSetsTheOutputType() {
    for (int tool : new int[] { NMOS, PMOS }) {
      Value on = tool == NMOS ? Value.TRUE : Value.FALSE;
      ManagedComponent fet = place(tool, Location.create(100 + 200 * tool, 100));
      Location end0 = fet.getEndLocation(0), end1 = fet.getEndLocation(1);
      set(fet, TransistorAttributes.swap_attr, TransistorAttributes.SWAP_YES);
      assertEquals(end1, fet.getEndLocation(0));
      assertEquals(end0, fet.getEndLocation(1));
      // The supply goes on the old end 0, which is now end 1, so the on gate passes it to end1's
      // location.
      place(SUPPLY, end0);
      Component gate = pin(fet.getEndLocation(2));
      assertEquals(Value.TRUE, run(end1, gate, on));
      assertEquals(Value.UNKNOWN, run(end1, gate, on.not()));

      assertEquals(EndData.OUTPUT_ONLY, fet.getEnd(0).getType());
      set(fet, TransistorAttributes.strength_attr, TransistorAttributes.STRENGTH_WEAK);
      // Weak strength turns end 0 into an input-output end, and strong strength turns it back.
      assertEquals(EndData.INPUT_OUTPUT, fet.getEnd(0).getType());
      set(fet, TransistorAttributes.strength_attr, TransistorAttributes.STRENGTH_STRONG);
      assertEquals(EndData.OUTPUT_ONLY, fet.getEnd(0).getType());
    }
  }

  @Test
  public void savedAttributesOpenAsTheSameValues() {
    for (int tool : new int[] { NMOS, PMOS }) {
      ComponentFactory factory = factory(tool);
      AttributeSet saved = factory.createAttributeSet();
      saved.setValue(TransistorAttributes.facing_attr, Direction.WEST);
      saved.setValue(TransistorAttributes.swap_attr, TransistorAttributes.SWAP_YES);
      saved.setValue(TransistorAttributes.strength_attr, TransistorAttributes.STRENGTH_WEAK);
      AttributeSet opened = factory.createAttributeSet();
      for (Attribute<?> attr : saved.getAttributes()) {
        reopen(attr, saved, opened);
        // assertSame, not equals, because the transistor code compares these option constants with
        // == and !=.
        assertSame(saved.getValue(attr), opened.getValue(attr));
      }
      Location loc = Location.create(100, 100);
      // Components built from the saved and the reopened sets must have equal ends, so the
      // read-back values give the same geometry.
      assertEquals(factory.createComponent(loc, saved).getEnds(),
          factory.createComponent(loc, opened).getEnds());
    }
  }

  // Writes the value as Logisim's file writer does and reads it back as its file reader does
  private static <V> void reopen(Attribute<V> attr, AttributeSet from, AttributeSet to) {
    // The type parameter keeps the parsed value typed for setValue without a cast.
    to.setValue(attr, attr.parse(attr.toStandardString(from.getValue(attr))));
  }

  private static ComponentFactory factory(int tool) {
    return ((AddTool) TOOLS.get(tool)).getFactory();
  }

  private void add(Component comp) {
    CircuitMutation xn = new CircuitMutation(proj.getCurrentCircuit());
    xn.add(comp);
    // doAction applies the mutation to the circuit as a user edit would.
    proj.doAction(xn.toAction(null));
  }

  // Sets an attribute as Logisim's attribute table does
  private void set(Component comp, Attribute<?> attr, Object value) {
    CircuitMutation xn = new CircuitMutation(proj.getCurrentCircuit());
    xn.set(comp, attr, value);
    proj.doAction(xn.toAction(null));
  }

  /**
   * Arguments come in pairs of attribute and value, and the caller must match their types; an odd
   * count fails at attrValues[i + 1].
   */
  @SuppressWarnings("unchecked")
  private ManagedComponent place(int tool, Location loc, Object... attrValues) {
    AttributeSet attrs = factory(tool).createAttributeSet();
    for (int i = 0; i < attrValues.length; i += 2) {
      attrs.setValue((Attribute<Object>) attrValues[i], attrValues[i + 1]);
    }
    // The tests need getEndLocation and getEnd, so every tool used here must create a
    // ManagedComponent.
    ManagedComponent comp = (ManagedComponent) factory(tool).createComponent(loc, attrs);
    add(comp);
    return comp;
  }

  private Component pin(Location loc) {
    // Default pin attributes; run sets its value directly through Pin.FACTORY.
    Component pin = Pin.FACTORY.createComponent(loc, Pin.FACTORY.createAttributeSet());
    add(pin);
    return pin;
  }

  // Joins two points with a wire through the corner straight below or above the first
  private void wire(Location from, Location to) {
    // For from (100,100) and to (140,140), the corner is (100,140); when the points share x or y,
    // the zero-length segment is skipped.
    Location corner = Location.create(from.getX(), to.getY());
    if (!corner.equals(from)) add(Wire.create(from, corner));
    if (!corner.equals(to)) add(Wire.create(corner, to));
  }

  // Sets input pins (pin, value, pin, value ...), propagates and reads the value at a point
  private Value run(Location at, Object... pinValues) {
    for (int i = 0; i < pinValues.length; i += 2) {
      Component pin = (Component) pinValues[i];
      Pin.FACTORY.setValue(state.getInstanceState(pin), (Value) pinValues[i + 1]);
      // Marking the pin dirty makes the next propagation evaluate its new value.
      state.markComponentAsDirty(pin);
    }
    // A single propagate runs until values settle, so the read below sees the final state.
    state.getPropagator().propagate();
    return state.getValue(at);
  }

}
