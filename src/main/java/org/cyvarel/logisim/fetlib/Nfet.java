package org.cyvarel.logisim.fetlib;

import com.cburch.logisim.circuit.CircuitState;
import com.cburch.logisim.comp.AbstractComponentFactory;
import com.cburch.logisim.comp.Component;
import com.cburch.logisim.comp.ComponentDrawContext;
import com.cburch.logisim.comp.ComponentFactory;
import com.cburch.logisim.comp.EndData;
import com.cburch.logisim.comp.ManagedComponent;
import com.cburch.logisim.data.Attribute;
import com.cburch.logisim.data.AttributeEvent;
import com.cburch.logisim.data.AttributeListener;
import com.cburch.logisim.data.AttributeSet;
import com.cburch.logisim.data.AttributeSets;
import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Bounds;
import com.cburch.logisim.data.Direction;
import com.cburch.logisim.data.Location;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.tools.WireRepair;
import com.cburch.logisim.tools.WireRepairData;
import com.cburch.logisim.util.GraphicsUtil;
import com.cburch.logisim.util.Icons;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

class Nfet extends ManagedComponent implements AttributeListener, WireRepair {

  // Creates a single static instance of the "factory" object which will
  // generate an instance of this component when needed; store in the
  // nfetFactory field

  public static ComponentFactory nfetFactory = new Factory();

  // Factory class; only the single static instance above is used,
  // which is what getFactory() returns.

  private static class Factory extends AbstractComponentFactory {

    public String getName() {
      return "nmos transitor";
    }

    public String getDisplayName() {
      return Strings.get("nmos transistor");
    }

    // Creates a set of attributes used to describe the transitor
    // that the user can configure.

    public AttributeSet createAttributeSet() {
      return AttributeSets.fixedSet(ATTRIBUTES, DEFAULTS);
    }

    // Creates a new transistor at the given location
    public Component createComponent(Location loc, AttributeSet attrs) {
      return new Nfet(loc, attrs, this);
    }

    // Bounds of the component, relative to its location:
    public Bounds getOffsetBounds(AttributeSet attrs) {
      // Worked example facing EAST at (100,100): the box spans x 70..100 and y 100..140. This
      // covers the 40-long channel from end 0 down to end 1 and the gate line at x 80.
      int w = 30;
      Direction facing = attrs.getValue(TransistorAttributes.facing_attr);

      // Since this component isn't rotationally symetric,
      // you will need to add a few special cases here to handle the
      // custom opriontations
      if(facing == Direction.NORTH) {
        return Bounds.create(0, 0, 40, w);
      } else if(facing == Direction.SOUTH) {
        return Bounds.create(-40, -w, 40, w);
      } else if(facing == Direction.WEST) {
        return Bounds.create(0, -40, w, 40);
      } else { // Dir.EAST is the default
        return Bounds.create(-w, 0, w, 40);
      }
    }

    // Draw the outline shown while placing the component
    public void drawGhost(ComponentDrawContext context, Color color, int x, int y, AttributeSet attrs) {
      Graphics g = context.getGraphics();
      g.setColor(color);
      drawGhostShape(g, attrs, x, y);
    }

    // Draw the icon in the Component Selector bar.
    public void paintIcon(ComponentDrawContext context, int x, int y, AttributeSet attrs) {
      Graphics g = context.getGraphics();
      // The image is drawn inset by 2 pixels; paintHelper is the fallback when Nfet.gif could not
      // be loaded.
      if(nfetIcon != null) {
        nfetIcon.paintIcon(context.getDestination(), g, x+2, y+2);
      } else {
        paintHelper(g, x+2, y);
      }
    }

    private void paintHelper(Graphics g, int x, int y) {
      // draw an nFET symbol within a 16x16 region; used when the
      // icon image is missing.

      g.setColor(Color.black);
      int xp[] = new int[6], yp[] = new int[6];
      // first draw the gate interface:
      xp[0] = x+1;   yp[0] = y+5; /* c1 */
      xp[1] = x+3;   yp[1] = y+5; /* b */
      g.drawLine(xp[0], yp[0], xp[1], yp[1]);
      // next, draw the gate body:
      xp[0] = x+3; yp[0] = y+7; /* a2 */
      xp[1] = x+3; yp[1] = y+3; /* a */
      g.drawLine(xp[0], yp[0], xp[1], yp[1]);
      // finally, draw the output body:
      xp[0] = x+6; yp[0] = y+9; /* b1 */
      xp[1] = x+6; yp[1] = y+7; /* b2 */
      xp[2] = x+4; yp[2] = y+7; /* c */
      xp[3] = x+4; yp[3] = y+3; /* d */
      xp[4] = x+6; yp[4] = y+3; /* c2 */
      xp[5] = x+6; yp[5] = y+1; /* c2 */
      g.drawPolyline(xp, yp, 6);
    }

    // Override getFeature so the above custom facing attribute is used
    // (this is necessary for any component with non-standard rotation)

    @Override
    public Object getFeature(Object key, AttributeSet attrs) {
      // Identity comparison is enough because the key is a shared constant; any other key goes to
      // the default handling.
      if(key == FACING_ATTRIBUTE_KEY) {
        return TransistorAttributes.facing_attr;
      }
      return super.getFeature(key, attrs);
    }

  }

  // Factory of this component, and the last seen pin values used for rendering
  private Factory factory;

  private Value gateState;
  private Value sourceState;

  // Arrays used to initialize the attribute list.  These should be:
  // 1) Made attributes of this class if they can change.
  // 2) Put under attribute control if the user should be able to change them

  private static final Attribute[] ATTRIBUTES = {
    TransistorAttributes.facing_attr,
    TransistorAttributes.swap_attr,
    TransistorAttributes.strength_attr,
  };
  /**
   * Entries pair with ATTRIBUTES by index, so both arrays must keep the same order and length.
   */
  private static final Object[] DEFAULTS = {
    Direction.EAST,
    TransistorAttributes.SWAP_NO,
    TransistorAttributes.STRENGTH_STRONG,
  };

  private static final Icon nfetIcon = Icons.getIcon("Nfet.gif");

  // End of static stuff; begin the per-instance code:

  private Nfet(Location loc, AttributeSet attrs, Factory factory) {
    // End 0 is the driven drain, end 1 is the source that is read, and end 2 is the gate.
    super(loc, attrs, 3); // We will use 3 ends for the pins
    this.factory = factory;
    // Facing is frozen per instance, so setPins never has to react to a facing change. Only swap
    // and strength are rebuilt in attributeValueChanged.
    attrs.setReadOnly(TransistorAttributes.facing_attr, true);

    // Rebuild the pins in attributeValueChanged when the swap or
    // strength attribute changes.

    attrs.addAttributeListener(this);
    setPins();
  }

  private void setPins() {
    AttributeSet attrs = getAttributeSet();
    Direction dir = attrs.getValue(TransistorAttributes.facing_attr);
    BitWidth w = BitWidth.ONE;

    // Swapping only exchanges the locations of ends 0 and 1. End 0 stays the driven end in both
    // branches, so propagate needs no swap check.
    if(attrs.getValue(TransistorAttributes.swap_attr) != TransistorAttributes.SWAP_YES) {
      // End 0 at the location, end 1 opposite it, end 2 is the gate
      Location loc0 = getLocation();
      // For EAST this puts end 1 forty pixels below the location and the gate 20 left and 20 down.
      // That matches the shape drawn in drawShape.
      Location loc1 = loc0.translate(dir.reverse(), 0, -40);
      Location loc2 = loc0.translate(dir.reverse(), 20, -20);

      if(attrs.getValue(TransistorAttributes.strength_attr) == TransistorAttributes.STRENGTH_STRONG) {
        setEnd(0, loc0, w, EndData.OUTPUT_ONLY);
      } else {
        // Weak mode reads end 0 back in propagate, so that end must also accept input.
        setEnd(0, loc0, w, EndData.INPUT_OUTPUT);
      }
      setEnd(1, loc1, w, EndData.INPUT_ONLY);
      setEnd(2, loc2, BitWidth.ONE, EndData.INPUT_ONLY);
    } else {
      Location loc1 = getLocation();
      Location loc0 = loc1.translate(dir.reverse(), 0, -40);
      Location loc2 = loc1.translate(dir.reverse(), 20, -20);
      if(attrs.getValue(TransistorAttributes.strength_attr) == TransistorAttributes.STRENGTH_STRONG) {
        setEnd(0, loc0, w, EndData.OUTPUT_ONLY);
      } else {
        setEnd(0, loc0, w, EndData.INPUT_OUTPUT);
      }
      setEnd(1, loc1, w, EndData.INPUT_ONLY);
      setEnd(2, loc2, BitWidth.ONE, EndData.INPUT_ONLY);
    }
  }

  public ComponentFactory getFactory() {
    return factory;
  }

  public void propagate(CircuitState state) {
    AttributeSet attrs = getAttributeSet();
    Value control = state.getValue(getEndLocation(2));
    Value in;
    Value out;

    // In strong mode only a TRUE gate passes the source. FALSE, UNKNOWN or a missing value all
    // drive UNKNOWN.
    if(attrs.getValue(TransistorAttributes.strength_attr) == TransistorAttributes.STRENGTH_STRONG) {
      if(control == Value.TRUE) {
        in = state.getValue(getEndLocation(1));
        state.setValue(getEndLocation(0), in, this, 1);
      } else if(control == Value.ERROR) {
        state.setValue(getEndLocation(0), Value.ERROR, this, 1);
      } else { // open circuit: drive unknown
        state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
      }
    } else { // Weak FET behaviour
      /*
       * WEAK FET
       * gate -> 1 | unknown: pass the value if it agrees with the output
       * gate -> 0: try to retain the output value
       * gate -> error or anything else: set output unknown
       */
      out = state.getValue(getEndLocation(0));
      // An ERROR already on the output is replaced by UNKNOWN. This keeps an error from being held
      // or passed on.
      if(out == Value.ERROR) {
        state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
      }

      if(control == Value.TRUE || control == Value.UNKNOWN) {
        /* in  out  newState
         * 0   1    u
         * 0   0    0
         * 1   0    u
         * 1   1    1
         */
        in = state.getValue(getEndLocation(1));
        Value newState = Value.UNKNOWN;
        // The source passes unless the output is its exact opposite. For example, in=1 and
        // out=UNKNOWN gives 1, while in=1 and out=0 gives UNKNOWN.
        if(out != in.not()) { newState = in; }
        if(out == Value.ERROR) { newState= Value.UNKNOWN; }

        state.setValue(getEndLocation(0), newState, this, 1);
      } else if(control == Value.ERROR) {
        state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
      } else if(control == Value.FALSE) {
        // A FALSE gate re-drives the current output so the last value is held.
        if(out != Value.ERROR)
          state.setValue(getEndLocation(0), out, this, 1);
      } else { // gate is open
        state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
      }
    }

    // These are read after scheduling, so they hold the values present during this call. They stay
    // null until the first propagate, which draws in NIL_COLOR.
    gateState = state.getValue(getEndLocation(2));
    sourceState = state.getValue(getEndLocation(1));
  }

  public void attributeListChanged(AttributeEvent e) { }

  public void attributeValueChanged(AttributeEvent e) {
    Attribute attr = e.getAttribute();
    if(attr == TransistorAttributes.swap_attr || attr == TransistorAttributes.strength_attr) {
      setPins();
    }
  }

  public void draw(ComponentDrawContext context) {
    AttributeSet attrs = getAttributeSet();
    Graphics g = context.getGraphics();
    Location loc = getLocation();
    int x = loc.getX();
    int y = loc.getY();

    g.setColor(Color.BLACK);

    drawShape(g, attrs, x, y, context.isPrintView());

    if(!context.isPrintView()) {
      context.drawPin(this, 0);
      context.drawPin(this, 1);
      context.drawPin(this, 2);
    }
  }

  @Override
  public Object getFeature(Object key) {
    if (key == WireRepair.class) return this;
    else return super.getFeature(key);

  }

  @Override
  public boolean shouldRepairWire(WireRepairData data) {
    // Only the gate end takes part in wire repair; the drain and source ends never do.
    return data.getPoint().equals(getEndLocation(2));
  }

  private Color getColorFromState(Value state) {
    Color drawColor;

    if(state == Value.TRUE) {
      drawColor = Value.TRUE_COLOR;
    } else if(state == Value.FALSE) {
      drawColor = Value.FALSE_COLOR;
    } else if(state == Value.UNKNOWN) {
      drawColor = Value.UNKNOWN_COLOR;
    } else if(state == Value.ERROR) {
      drawColor = Value.ERROR_COLOR;
    } else {
      // Covers null and any value that is not one of the four single-bit constants.
      drawColor = Value.NIL_COLOR;
    }

    return drawColor;
  }

  private static void drawGhostShape(Graphics baseG, AttributeSet attrs, int x, int y) {
    Direction facing = attrs.getValue(TransistorAttributes.facing_attr);
    Graphics g = baseG;
    int swap_y_adder;

    // Places the arrow on the end 1 leg: y+30 when not swapped, y+10 when swapped.
    if(attrs.getValue(TransistorAttributes.swap_attr) != TransistorAttributes.SWAP_YES)
      swap_y_adder = 20;
    else
      swap_y_adder = 0;

    if(attrs.getValue(TransistorAttributes.strength_attr) == TransistorAttributes.STRENGTH_STRONG) {
      g.setColor(Color.BLACK);
    } else {
      g.setColor(Color.GRAY);
    }

    // Rotation works on a copy, so the caller's Graphics is left unrotated. Without Graphics2D the
    // symbol is always drawn facing EAST.
    if (facing != Direction.EAST && baseG instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.rotate(-facing.toRadians(), x, y);
      g = g2;
    }

    GraphicsUtil.switchToWidth(g, 3);

    int xp[] = new int[6];
    int yp[] = new int[6];

    xp[0] = x-20; yp[0] = y+10; /* c1 */
    xp[1] = x-20; yp[1] = y+30; /* c2 */
    g.drawLine(xp[0], yp[0], xp[1], yp[1]);

    /* draw source, channel, drain */
    xp[0] = x+0; yp[0] = y+0; /* a */
    xp[1] = x+0; yp[1] = y+10; /* b */
    xp[2] = x-15; yp[2] = y+10; /* c */
    xp[3] = x-15; yp[3] = y+30; /* d */
    xp[4] = x+0; yp[4] = y+30; /* c2 */
    xp[5] = x+0; yp[5] = y+40; /* c2 */
    g.drawPolyline(xp, yp, 6);

    xp[0] = x-5; yp[0] = y+7+swap_y_adder; /* a */
    xp[1] = x+0; yp[1] = y+10+swap_y_adder; /* b */
    xp[2] = x-5; yp[2] = y+13+swap_y_adder; /* c */
    g.drawPolyline(xp, yp, 3);
    if (g != baseG) g.dispose(); // the rotated copy made above
  }

  private void drawShape(Graphics baseG, AttributeSet attrs, int x, int y, boolean isPrintView){
    Color nonConductingGateColor = new Color(185, 185, 185);
    Direction facing = attrs.getValue(TransistorAttributes.facing_attr);
    Graphics g = baseG;
    Color gateColor;
    Color channelColor;
    int swap_y_adder;

    if(attrs.getValue(TransistorAttributes.swap_attr) != TransistorAttributes.SWAP_YES)
      swap_y_adder = 20;
    else
      swap_y_adder = 0;

    /*
     * Calculate Color for the gate
     */
    if(!isPrintView) {
      gateColor = getColorFromState(gateState);
      // The channel takes the source colour only for a TRUE gate. An UNKNOWN gate shows grey even
      // though the weak mode may conduct.
      if(gateState == Value.TRUE) {
        channelColor = getColorFromState(sourceState);
      } else {
        channelColor = nonConductingGateColor;
      }
    } else { // Print View
      gateColor = Color.BLACK;
      channelColor = Color.BLACK;
    }

    if (facing != Direction.EAST && baseG instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.rotate(-facing.toRadians(), x, y);
      g = g2;
    }

    GraphicsUtil.switchToWidth(g, 3);

    int xp[] = new int[6];
    int yp[] = new int[6];

    g.setColor(gateColor);
    xp[0] = x-20; yp[0] = y+10; /* c1 */
    xp[1] = x-20; yp[1] = y+30; /* c2 */
    g.drawLine(xp[0], yp[0], xp[1], yp[1]);

    /* draw source, channel, drain */
    g.setColor(channelColor);
    xp[0] = x+0; yp[0] = y+0; /* a */
    xp[1] = x+0; yp[1] = y+10; /* b */
    xp[2] = x-15; yp[2] = y+10; /* c */
    xp[3] = x-15; yp[3] = y+30; /* d */
    xp[4] = x+0; yp[4] = y+30; /* c2 */
    xp[5] = x+0; yp[5] = y+40; /* c2 */
    g.drawPolyline(xp, yp, 6);
    xp[0] = x-5; yp[0] = y+7+swap_y_adder; /* a */
    xp[1] = x+0; yp[1] = y+10+swap_y_adder; /* b */
    xp[2] = x-5; yp[2] = y+13+swap_y_adder; /* c */
    g.drawPolyline(xp, yp, 3);
    if (g != baseG) g.dispose(); // the rotated copy made above
  }

}
