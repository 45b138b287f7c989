package org.cyvarel.logisim.fetlib;

import com.cburch.logisim.circuit.CircuitState;
import com.cburch.logisim.comp.AbstractComponentFactory;
import com.cburch.logisim.comp.Component;
import com.cburch.logisim.comp.ComponentDrawContext;
import com.cburch.logisim.comp.ComponentFactory;
import com.cburch.logisim.comp.EndData;
import com.cburch.logisim.comp.ManagedComponent;
import com.cburch.logisim.data.AttributeSet;
import com.cburch.logisim.data.BitWidth;
import com.cburch.logisim.data.Bounds;
import com.cburch.logisim.data.Location;
import com.cburch.logisim.data.Value;
import com.cburch.logisim.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics;

/**
 * One-bit source with a single output end at its location: the supply drives 1, the ground 0.
 */
class Supply extends ManagedComponent {

  // RemapCircuit writes these names into converted circuits, so they must stay as they are.
  public static ComponentFactory supplyFactory = new Factory("supply voltage", "supply", Value.TRUE);
  public static ComponentFactory groundFactory = new Factory("ground voltage", "ground", Value.FALSE);

  private static class Factory extends AbstractComponentFactory {
    private String name;
    private String displayKey;
    private Value value;

    private Factory(String name, String displayKey, Value value) {
      this.name = name;
      this.displayKey = displayKey;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return Strings.get(displayKey);
    }

    public Component createComponent(Location loc, AttributeSet attrs) {
      return new Supply(loc, attrs, this);
    }

    // The supply bar lies above its end, the ground symbol below it.
    public Bounds getOffsetBounds(AttributeSet attrs) {
      if(value == Value.TRUE) {
        return Bounds.create(-10, -10, 20, 10);
      } else {
        return Bounds.create(-10, 0, 20, 17);
      }
    }

    public void drawGhost(ComponentDrawContext context, Color color, int x, int y, AttributeSet attrs) {
      Graphics g = context.getGraphics();
      g.setColor(color);
      drawShape(g, value, x, y, 10);
    }

    // Draw the icon in the Component Selector bar, within a 16x16 region.
    public void paintIcon(ComponentDrawContext context, int x, int y, AttributeSet attrs) {
      Graphics g = context.getGraphics();
      g.setColor(Color.black);
      drawShape(g, value, x+8, value == Value.TRUE ? y+13 : y+2, 6);
    }
  }

  private Factory factory;

  private Supply(Location loc, AttributeSet attrs, Factory factory) {
    super(loc, attrs, 1);
    this.factory = factory;
    setEnd(0, loc, BitWidth.ONE, EndData.OUTPUT_ONLY);
  }

  public ComponentFactory getFactory() {
    return factory;
  }

  public void propagate(CircuitState state) {
    state.setValue(getLocation(), factory.value, this, 1);
  }

  public void draw(ComponentDrawContext context) {
    Graphics g = context.getGraphics();
    Location loc = getLocation();
    g.setColor(Color.BLACK);
    drawShape(g, factory.value, loc.getX(), loc.getY(), 10);
    if(!context.isPrintView()) {
      context.drawPin(this, 0);
    }
  }

  // A line of the given size from the end at (x,y): up to a bar for the supply, down to three
  // shortening bars for the ground.
  private static void drawShape(Graphics g, Value value, int x, int y, int size) {
    GraphicsUtil.switchToWidth(g, 2);
    if(value == Value.TRUE) {
      g.drawLine(x, y, x, y-size);
      g.drawLine(x-size, y-size, x+size, y-size);
    } else {
      g.drawLine(x, y, x, y+size);
      for(int i = 0; i < 3; i++) {
        int half = size - 4*i*size/10;
        int yb = y + size + i*size/3;
        g.drawLine(x-half, yb, x+half, yb);
      }
    }
  }

}
