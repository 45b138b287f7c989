package org.cyvarel.logisim.fetlib;

import com.cburch.logisim.util.StringGetter;

import java.util.Locale;
import java.util.ResourceBundle;

class Strings {

  // Logisim's own LocaleManager loads bundles with Logisim's class loader, which cannot see the
  // files of a JAR library, so the library's English bundle is loaded with its own class loader.
  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      "org.cyvarel.logisim.fetlib.strings", Locale.ENGLISH, Strings.class.getClassLoader());

  public static String get(String key) {
    return bundle.getString(key);
  }

  public static StringGetter getter(final String key) {
    return new StringGetter() {
      public String get() {
        return Strings.get(key);
      }
    };
  }

}
