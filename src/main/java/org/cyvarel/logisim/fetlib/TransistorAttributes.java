package org.cyvarel.logisim.fetlib;

import com.cburch.logisim.data.Attribute;
import com.cburch.logisim.data.AttributeOption;
import com.cburch.logisim.data.Attributes;
import com.cburch.logisim.data.Direction;
import com.cburch.logisim.instance.StdAttr;

class TransistorAttributes {

  // Each option is one shared constant; Logisim's option attribute parses a saved value back to
  // that same constant, so Nfet and Pfet can compare them with == and !=.

  public static final Attribute<Direction> facing_attr = StdAttr.FACING;

  public static final AttributeOption SWAP_NO =
      new AttributeOption("no", Strings.getter("swapNo"));
  public static final AttributeOption SWAP_YES =
      new AttributeOption("yes", Strings.getter("swapYes"));
  public static final Attribute<AttributeOption> swap_attr = Attributes.forOption("swap",
      Strings.getter("swapAttr"), new AttributeOption[] { SWAP_NO, SWAP_YES });

  public static final AttributeOption STRENGTH_STRONG =
      new AttributeOption("strong", Strings.getter("strengthStrong"));
  public static final AttributeOption STRENGTH_WEAK =
      new AttributeOption("weak", Strings.getter("strengthWeak"));
  public static final Attribute<AttributeOption> strength_attr = Attributes.forOption("strength",
      Strings.getter("strengthAttr"), new AttributeOption[] { STRENGTH_STRONG, STRENGTH_WEAK });

}
