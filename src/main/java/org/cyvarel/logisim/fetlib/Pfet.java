/*
 * Models a p-channel transistor as a Logisim component with three one-bit ends: end 0 is the
 * driven terminal, end 1 is the source and end 2 is the gate. The nested Factory builds each
 * instance from a fixed facing/swap/strength attribute set, and supplies its bounds, ghost outline
 * and toolbar icon. The constructor places the pins, and the attribute listener places them again
 * whenever swap or strength changes. propagate drives end 0 from the gate and source and saves
 * both inputs in gateState and sourceState. drawShape later reads those saved values to colour the
 * symbol, so colours follow the latest propagate.
 */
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

class Pfet extends ManagedComponent implements AttributeListener, WireRepair {

	public static ComponentFactory pfetFactory = new Factory();
	/**
	 * fixedSet pairs ATTRIBUTES with DEFAULTS by index, so both arrays must keep the same order:
	 * facing defaults to EAST, swap to SWAP_NO and strength to STRENGTH_STRONG.
	 */
	private static final Attribute[] ATTRIBUTES = { TransistorAttributes.facing_attr,
			TransistorAttributes.swap_attr,
			TransistorAttributes.strength_attr };
	private static final Object[] DEFAULTS = { Direction.EAST,
			TransistorAttributes.SWAP_NO, TransistorAttributes.STRENGTH_STRONG };
	/**
	 * When this resource yields null, paintIcon falls back to the line drawing in paintHelper.
	 */
	private static final Icon pfetIcon = Icons.getIcon("Pfet.gif");
	
	private Value gateState;    // gate value seen at last propagate
	private Value sourceState;  // source (s1) value seen at last propagate

	private Factory factory;

	private static class Factory extends AbstractComponentFactory {

		public String getName() {
			// This string is the key stored in circuit files, and RemapCircuit writes this exact
			// text into remapped comp entries, so the two must stay identical.
			return "pmos transitor";
		}

		public String getDisplayName() {
			return Strings.get("pmos transistor");
		}

		@Override
		public AttributeSet createAttributeSet() {
			return AttributeSets.fixedSet(ATTRIBUTES, DEFAULTS);
		}

		public Component createComponent(Location loc, AttributeSet attrs) {
			return new Pfet(loc, attrs, this);
		}

		/**
		 * With the default EAST facing the box is 30 wide to the left of the location and 40 tall
		 * below it, which covers drawShape's bubble at x-30 and its channel from y to y+40; the
		 * other facings turn the same box, e.g. NORTH gives 40 wide by 30 tall starting at the
		 * location.
		 */
		@Override
		public Bounds getOffsetBounds(AttributeSet attrs) {
			int w = 30;
			Direction facing = attrs.getValue(TransistorAttributes.facing_attr);
			if (facing == Direction.NORTH) {
				return Bounds.create(0, 0, 40, w);
			} else if (facing == Direction.SOUTH) {
				return Bounds.create(-40, -w, 40, w);
			} else if (facing == Direction.WEST) {
				return Bounds.create(0, -40, w, 40);
			} else {
				return Bounds.create(-w, 0, w, 40);
			}
		}

		@Override
		public void drawGhost(ComponentDrawContext context, Color color,
				int x, int y, AttributeSet attrs) {
			Graphics g = context.getGraphics();
			g.setColor(color);
			drawGhostShape(g, attrs, x, y);
		}

		@Override
		public void paintIcon(ComponentDrawContext context, int x, int y,
				AttributeSet attrs) {
			Graphics g = context.getGraphics(); 
		if (pfetIcon != null) {
			 pfetIcon.paintIcon(context.getDestination(),
				g, x + 2, y + 2);
		} else {
				paintHelper(g, x + 2, y);
			}
		}
		
		/**
		 * Draws a small transistor outline in black about 8 pixels square, used only when the gif
		 * icon is missing.
		 */
		private void paintHelper(Graphics g, int x, int y) {
            g.setColor(Color.black);
            int[] xp = new int[6];
            int[] yp = new int[6];
            xp[0] = x+1; yp[0] = y+5;
            xp[1] = x+3; yp[1] = y+5;
            g.drawLine(xp[0], yp[0], xp[1], yp[1]);
            xp[0] = x+3; yp[0] = y+7;
            xp[1] = x+3; yp[1] = y+3;
            g.drawLine(xp[0], yp[0], xp[1], yp[1]);
            xp[0] = x+6; yp[0] = y+9;
            xp[1] = x+6; yp[1] = y+7;
            xp[2] = x+4; yp[2] = y+7;
            xp[3] = x+4; yp[3] = y+3;
            xp[4] = x+6; yp[4] = y+3;
            xp[5] = x+6; yp[5] = y+1;
            g.drawPolyline(xp, yp, 6);
        }
		
		@Override
	    public Object getFeature(Object key, AttributeSet attrs) {
	        if (key == FACING_ATTRIBUTE_KEY) return TransistorAttributes.facing_attr;
	        else return super.getFeature(key, attrs);
	    }
	}

	private Pfet(Location loc, AttributeSet attrs, Factory factory) {
		// The three ends keep fixed indices whatever the swap setting: 0 is driven, 1 is read as
		// the source, 2 is read as the gate.
		super(loc, attrs, 3);
		this.factory = factory;
		// Facing cannot change after placement, so attributeValueChanged only needs to handle swap
		// and strength.
		attrs.setReadOnly(TransistorAttributes.facing_attr, true);
		attrs.addAttributeListener(this);
		setPins();
	}

	private void setPins() {
		AttributeSet attrs = getAttributeSet();
		Direction dir = attrs.getValue(TransistorAttributes.facing_attr);
		BitWidth w = BitWidth.ONE;

		// Swapping only exchanges which of ends 0 and 1 sits on the component's location; the gate
		// offset and the end indices stay the same, so propagate needs no swap handling.
		if (attrs.getValue(TransistorAttributes.swap_attr) == TransistorAttributes.SWAP_YES) {
			// mirrored gate source
			Location loc0 = getLocation();
			Location loc1 = loc0.translate(dir.reverse(), 0, -40);
			Location loc2 = loc0.translate(dir.reverse(), 30, -20);

			// A strong device only writes end 0. A weak one must also read end 0's current value
			// in propagate, hence INPUT_OUTPUT.
			if (attrs.getValue(TransistorAttributes.strength_attr) == TransistorAttributes.STRENGTH_STRONG) {
				setEnd(0, loc0, w, EndData.OUTPUT_ONLY);
			} else {
				setEnd(0, loc0, w, EndData.INPUT_OUTPUT);
			}

			setEnd(1, loc1, w, EndData.INPUT_ONLY);
			setEnd(2, loc2, BitWidth.ONE, EndData.INPUT_ONLY);
		} else {
			// non-mirrored gate souce
			Location loc1 = getLocation();
			Location loc0 = loc1.translate(dir.reverse(), 0, -40);
			Location loc2 = loc1.translate(dir.reverse(), 30, -20);

			if (attrs.getValue(TransistorAttributes.strength_attr) == TransistorAttributes.STRENGTH_STRONG) {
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
	
	/**
	 * Every write targets end 0 with a delay of 1, so a gate or source change reaches the output
	 * one propagation step later.
	 */
	public void propagate(CircuitState state) {
		AttributeSet attrs = getAttributeSet();
		Value control = state.getValue(getEndLocation(2));
		if (attrs.getValue(TransistorAttributes.strength_attr) == TransistorAttributes.STRENGTH_STRONG) {
			// A FALSE gate conducts and copies the source. A TRUE, UNKNOWN or any other gate value
			// leaves end 0 UNKNOWN, and an ERROR gate forces ERROR.
			if (control == Value.FALSE) {
				Value in = state.getValue(getEndLocation(1));
				state.setValue(getEndLocation(0), in, this, 1);
			} else if (control == Value.ERROR) {
				state.setValue(getEndLocation(0), Value.ERROR, this, 1);
			} else {
				state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
			}
		} else {
			// weak drive
	        Value out = state.getValue(getEndLocation(0));
	        if (out == Value.ERROR)
	        	state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
	            
			if (control == Value.FALSE || control == Value.UNKNOWN) {
				Value in = state.getValue(getEndLocation(1));

				Value newState = Value.UNKNOWN;

				// The source passes only if end 0 is not already its opposite. For example, source
				// TRUE with end 0 FALSE gives UNKNOWN, while source TRUE with end 0 UNKNOWN gives
				// TRUE.
				if (out != in.not()) {
					newState = in;
				}

				if (out == Value.ERROR) {
					newState = Value.UNKNOWN;
				}

				state.setValue(getEndLocation(0), newState, this, 1);
			} else {
                if (control == Value.ERROR) {
                	state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
                } else if (control == Value.TRUE) {
                    if (out != Value.ERROR) {
                    	state.setValue(getEndLocation(0), out, this, 1);
                    }
                } else {state.setValue(getEndLocation(0), Value.UNKNOWN, this, 1);
                }		
			}
		}
		// Read after the writes above, these snapshots are what draw uses; until the first
		// propagate both are null.
		gateState = state.getValue(getEndLocation(2));
		sourceState = state.getValue(getEndLocation(1));
	}

	public void attributeListChanged(AttributeEvent e) {
	}

	public void attributeValueChanged(AttributeEvent e) {
		Attribute attr = e.getAttribute();
		// Only these two attributes move pins or change end types; facing is read-only, and no
		// other attribute is handled here.
		if (attr == TransistorAttributes.swap_attr || attr == TransistorAttributes.strength_attr) {
			setPins();
		}
	}

	public void draw(ComponentDrawContext context) {
		AttributeSet attrs = getAttributeSet();
		Graphics g = context.getGraphics();

		Location loc = getLocation();
		int x = loc.getX();
		int y = loc.getY();

		drawShape(g, attrs, x, y, context.isPrintView());

		// Pin markers are left out of print view, so printed output shows only the symbol.
		if (!context.isPrintView()) {
			context.drawPin(this, 0);
			context.drawPin(this, 1);
			context.drawPin(this, 2);
		}

	} 
    	
    public Object getFeature(Object key) {
	    if (key == WireRepair.class) return this;
	    else return super.getFeature(key);
	}

	/**
	 * Only a wire ending on the gate end is repaired; wires at ends 0 and 1 are not.
	 */
	public boolean shouldRepairWire(WireRepairData data) {
		// repair wire if it is loc2 (the gate terminal)
		return data.getPoint().equals(getEndLocation(2));
	}

	/**
	 * A null state, which is what draw sees before any propagate, matches none of the branches and
	 * gets NIL_COLOR.
	 */
	private Color getColorFromState(Value state) {
		Color drawColor;
	    // choose color based on gate state
        if (state == Value.TRUE) drawColor = Value.TRUE_COLOR;
        else if (state == Value.FALSE) drawColor = Value.FALSE_COLOR;
        else if (state == Value.UNKNOWN) drawColor = Value.UNKNOWN_COLOR;
        else if (state == Value.ERROR) drawColor = Value.ERROR_COLOR;
        else drawColor = Value.NIL_COLOR;
	    return drawColor;
	}
	
	private static void drawGhostShape(Graphics oldG, AttributeSet attrs, int x,
			int y) {
		Direction facing = attrs.getValue(TransistorAttributes.facing_attr);
		Graphics g = oldG;
		int swap_y_adder;

		if (attrs.getValue(TransistorAttributes.swap_attr) == TransistorAttributes.SWAP_YES) {
			swap_y_adder = 20;
		} else {
			swap_y_adder = 0;
		}

		// Non-EAST facings rotate a copy of the graphics about (x, y), so all coordinates below
		// are written for EAST. A non-Graphics2D context gets no rotation at all.
		if (facing != Direction.EAST && oldG instanceof Graphics2D) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.rotate(-facing.toRadians(), x, y);
			g = g2;
		}

		// The width is set on g, so for EAST facing it changes the caller's graphics rather than a
		// copy.
		GraphicsUtil.switchToWidth(g, 3);

		int[] xp = new int[6];
		int[] yp = new int[6];

		// vertical bar from +
		xp[0] = x - 20;
		yp[0] = y + 10;
		xp[1] = x - 20;
		yp[1] = y + 30;

		g.drawLine(xp[0], yp[0], xp[1], yp[1]);

		// channel
		xp[0] = x + 0;
		yp[0] = y + 0;
		xp[1] = x + 0;
		yp[1] = y + 10;
		xp[2] = x - 15;
		yp[2] = y + 10;
		xp[3] = x - 15;
		yp[3] = y + 30;
		xp[4] = x + 0;
		yp[4] = y + 30;
		xp[5] = x + 0;
		yp[5] = y + 40;
		g.drawPolyline(xp, yp, 6);

		// arrow
		xp[0] = x - 5;
		// With swap on, the arrow moves 20 pixels down to the other channel end, so it follows the
		// source position chosen in setPins.
		yp[0] = y + 7 + swap_y_adder;
		xp[1] = x - 10;
		yp[1] = y + 10 + swap_y_adder;
		xp[2] = x - 5;
		yp[2] = y + 13 + swap_y_adder;
		g.drawPolyline(xp, yp, 3);

		// bubble
		g.drawOval(x - 30, y + 15, 9, 9);
		if (g != oldG) g.dispose(); // the rotated copy made above

	}

	private void drawShape(Graphics oldG, AttributeSet attrs, int x, int y, boolean isPrintView) {
	    Color nonConductingGateColor = new Color(185, 185, 185);

		Direction facing = attrs.getValue(TransistorAttributes.facing_attr);
		Graphics g = oldG;
		Color gateColor;
		Color channelColor;
		int swap_y_adder;

		if (attrs.getValue(TransistorAttributes.swap_attr) == TransistorAttributes.SWAP_YES) {
			swap_y_adder = 20;
		} else {
			swap_y_adder = 0;
		}
		
		// In print view everything is black. Otherwise the gate follows the last gate value, and
		// the channel shows the source colour only for a FALSE gate, the case where the strong
		// model passes the source; any other gate value gives a grey channel.
		if (!isPrintView) {
		    gateColor = getColorFromState(gateState);
		    if (gateState == Value.FALSE) {
		        channelColor = getColorFromState(sourceState);
		    } else {
		        channelColor = nonConductingGateColor;
		    }
	    } else {
	        gateColor = Color.BLACK;
	        channelColor = Color.BLACK;
	    }

		if (facing != Direction.EAST && oldG instanceof Graphics2D) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.rotate(-facing.toRadians(), x, y);
			g = g2;
		}

		GraphicsUtil.switchToWidth(g, 3);
		// paint gate in color of last state seen
		g.setColor(gateColor);

		int[] xp = new int[6];
		int[] yp = new int[6];

		// vertical bar from +
		xp[0] = x - 20;
		yp[0] = y + 10;
		xp[1] = x - 20;
		yp[1] = y + 30;

		g.drawLine(xp[0], yp[0], xp[1], yp[1]);

		// channel
		// paint channel in color of source side S1 (terminal[1])
		g.setColor(channelColor);
		xp[0] = x + 0;
		yp[0] = y + 0;
		xp[1] = x + 0;
		yp[1] = y + 10;
		xp[2] = x - 15;
		yp[2] = y + 10;
		xp[3] = x - 15;
		yp[3] = y + 30;
		xp[4] = x + 0;
		yp[4] = y + 30;
		xp[5] = x + 0;
		yp[5] = y + 40;
		g.drawPolyline(xp, yp, 6);

		// arrow
		xp[0] = x - 5;
		yp[0] = y + 7 + swap_y_adder;
		xp[1] = x - 10;
		yp[1] = y + 10 + swap_y_adder;
		xp[2] = x - 5;
		yp[2] = y + 13 + swap_y_adder;
		g.drawPolyline(xp, yp, 3);

		// bubble
		g.setColor(gateColor);
		g.drawOval(x - 30, y + 15, 9, 9);
		if (g != oldG) g.dispose(); // the rotated copy made above

	}

}
