package com.syrerio.netview.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up strings in a named resource bundle, and formats those with {0}, {1} ... placeholders.
 */
public class ResourceBundleHelper
{
  public static String getString(String bundleName, String key)
  {
    return ResourceBundle.getBundle(bundleName).getString(key);
  }

  public static String format(String bundleName, String key, Object[] arguments)
  {
    return MessageFormat.format(getString(bundleName, key), arguments);
  }
}
