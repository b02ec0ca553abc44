/*
 * Supplies the launcher's English UI strings and keyboard mnemonics. The Keys constants name each
 * entry. The contents table pairs each key with its text and reaches the ResourceBundle machinery
 * through getContents, while the mnemonics table maps some of the same keys to a character.
 * getLocalizedString and format look strings up by passing this class's own name to
 * ResourceBundleHelper as the bundle base name. The setMnemonicFor overloads apply a mnemonic to a
 * button or labelled component only when its key has one.
 */
package com.syrerio.netview.launch.client;

import com.syrerio.netview.util.ResourceBundleHelper;
import com.syrerio.pfdk.uil.util.UilLabelledComponent;

import java.util.Hashtable;
import java.util.ListResourceBundle;

import javax.swing.AbstractButton;

/**
 * Internationalized strings for Launcher.
 * @see java.util.ResourceBundle
 */
public class LaunchResourceBundle extends ListResourceBundle
{
  /**
   * Resource keys.
   */
  public interface Keys
  {
    //
    //
    //  !! NOTE: If you change keys here, make sure you change them in the contents table below as well.
    //
    //

    /**
     * The namespace used by this class.
     */
    static final String NAMESPACE = "com.syrerio.netview.launch.client";
    /**
     * Each key is the namespace plus a lower-case suffix, e.g. PORT is
     * "com.syrerio.netview.launch.client.port". Because they are built from constants with +, they
     * are compile-time constants, usable in the static tables and, in classes that implement Keys
     * such as Locate, by simple name.
     */
    static final String DISPLAY_NAME_KEY = NAMESPACE + ".displayName",
    SHORT_DESCRIPTION_KEY = NAMESPACE + ".shortDescription",
      APPLY_KEY = NAMESPACE + ".apply",
      CLOSE_KEY = NAMESPACE + ".close",
      CONNECT_SERVER = NAMESPACE + ".connectserver",
      USERNAME = NAMESPACE + ".username",
      PASSWORD = NAMESPACE + ".password",
      HOSTNAME = NAMESPACE + ".hostname",
      PORT = NAMESPACE + ".port",
      SCRIPT_URL = NAMESPACE + ".scripturl",
      TARGET_NODE = NAMESPACE + ".targetnode",
      TITLE = NAMESPACE + ".title",
      FIND_KEY = NAMESPACE + ".find",
      SERVER_HOSTNAME_KEY = NAMESPACE + ".serverhostname",
      SERVER_PORT_KEY = NAMESPACE + ".serverport",
      TARGET_HOSTNAME_KEY = NAMESPACE + ".targethostname",
      OK_KEY = NAMESPACE + ".ok",
      LOCATE_TARGET_KEY = NAMESPACE + ".locatetarget",
      LOCATE_KEY = NAMESPACE + ".locate",
      HOSTNAME_OR_IP_ADDRESS_KEY = NAMESPACE + ".hostnameoripaddress",
        ADD_BOOKMARK_KEY = NAMESPACE + ".addbookmark",
        BOOKMARKS_KEY = NAMESPACE + ".bookmarks",
        OPEN_KEY = NAMESPACE + ".open",
      OPTIONS_TITLE_KEY = NAMESPACE + ".optionstitle",
      WEB_CONSOLE_LAUNCH_SETTINGS_KEY = NAMESPACE + ".webconsolelaunchsettings",
        BOOKMARK_SETTINGS_KEY = NAMESPACE + ".bookmarksettings",
        JAVA_OPTIONS_KEY = NAMESPACE + ".javaoptions",
        NETVIEWCLIENT_OPTIONS_KEY = NAMESPACE + ".netviewclientoptions",
        USE_A_SHORT_PATH_NAME_WHEN_DISPLAYING_SCRIPTURL_KEY = NAMESPACE + ".useashortpathnamewhendisplayingscripturl",
      CANCEL_KEY = NAMESPACE + ".cancel",
      OPTIONS_KEY = NAMESPACE + ".options",
      AUTOMATICALLY_CLOSE_WEB_CONSOLES_WHEN_LAUCHER_IS_CLOSED_KEY =
        NAMESPACE + ".automaticallyclosewebconsoleswhenlaucherisclosed",
      TARGET_NOT_FOUND_FIRST_MSG_KEY = NAMESPACE + ".targetnotfoundfirstmsg",
      TARGET_NOT_FOUND_SUBSEQUENT_MSG_KEY = NAMESPACE + ".targetnotfoundsubsequentmsg",
      TARGET_FOUND_MSG_KEY = NAMESPACE + ".targetfoundmsg";
  }

  //////////////////////////////////////////////////////////////////////////////////////
  //
  // TABLE OF CONTENTS
  // -----------------
  //  <NOTE: Make sure these keys match the ones in Keys interface above>
  //
  static final Object[][] contents = {
  // KEY                                                                     | VALUE
  // ==============================================================================
            {Keys.DISPLAY_NAME_KEY, "Authentication Required"},
            {Keys.SHORT_DESCRIPTION_KEY, "NetView Sign-On"},
            {Keys.APPLY_KEY, "Apply"},
            {Keys.CLOSE_KEY, "Close"},
            {Keys.CONNECT_SERVER, "Tivoli NetView Sign-On"},
            {Keys.USERNAME, "User ID"},
            {Keys.PASSWORD, "Password"},
            {Keys.HOSTNAME, "Hostname"},
            {Keys.PORT, "Port"},
            {Keys.SCRIPT_URL, "Script URL"},
            {Keys.TARGET_NODE, "Target Node"},
            {Keys.TITLE, "Tivoli NetView Web Console Launcher"},
            {Keys.FIND_KEY, "Find"},
            {Keys.SERVER_HOSTNAME_KEY, "Server Hostname"},
            {Keys.SERVER_PORT_KEY, "Server Port"},
            {Keys.TARGET_HOSTNAME_KEY, "Target Hostname"},
            {Keys.OK_KEY, "OK"},
            {Keys.LOCATE_TARGET_KEY, "Locate Target"},
            {Keys.LOCATE_KEY, "Locate..."},
            {Keys.HOSTNAME_OR_IP_ADDRESS_KEY, "Hostname or IP Address"},
            {Keys.ADD_BOOKMARK_KEY, "Add Bookmark"},
            {Keys.BOOKMARKS_KEY, "Bookmarks"},
            {Keys.OPEN_KEY, "Open"},
            {Keys.OPTIONS_TITLE_KEY, "Options Title"},
            {Keys.WEB_CONSOLE_LAUNCH_SETTINGS_KEY, "Web Console Launch Settings"},
            {Keys.BOOKMARK_SETTINGS_KEY, "Bookmark Settings"},
            {Keys.JAVA_OPTIONS_KEY, "Java Options"},
            {Keys.NETVIEWCLIENT_OPTIONS_KEY, "NetViewClient Options"},
            {Keys.USE_A_SHORT_PATH_NAME_WHEN_DISPLAYING_SCRIPTURL_KEY,
              "Use a short path name when displaying ScriptURL"},
            {Keys.CANCEL_KEY, "Cancel"},
            {Keys.OPTIONS_KEY, "Options"},
            {Keys.AUTOMATICALLY_CLOSE_WEB_CONSOLES_WHEN_LAUCHER_IS_CLOSED_KEY, "Automatically Close Web Consoles when Laucher is Closed"},
            {Keys.TARGET_NOT_FOUND_FIRST_MSG_KEY, "No object was found with hostname or IP address \"{0}\".\n\nThe object may be found on another NetView Server.\n\nLaunch another Web Console?"},
            {Keys.TARGET_NOT_FOUND_SUBSEQUENT_MSG_KEY, "No object was found with hostname or IP address \"{0}\"\nin the Web Console attached to NetView server {1}.\n\nThe object may be found on another NetView Server.\n\nLaunch another Web Console?"},
            {Keys.TARGET_FOUND_MSG_KEY, "An object was found on server {0} with hostname or IP address \"{1}\"."},
  
  //
  //
  //  !! NOTE: When you add keys here, make sure you add them above in the Keys interface as well
  //
  //
  };

  /**
   * A mnemonic table for this resource.
   */
  static final Hashtable mnemonics = new Hashtable();
  /**
   * Runs once when the class is initialized, so the table is filled before any setMnemonicFor call
   * can read it. Only keys put here get a mnemonic; setMnemonicFor skips every other key without
   * error.
   */
  static
  {
    // Mnemonics are looked up by the same resource keys used for the label text, so a component's
    // label and its mnemonic share one key.
    mnemonics.put(LaunchResourceBundle.Keys.USERNAME, new Character('U'));
    mnemonics.put(LaunchResourceBundle.Keys.PASSWORD, new Character('P'));
    mnemonics.put(LaunchResourceBundle.Keys.HOSTNAME, new Character('H'));
    // PORT uses lower-case 't' while PASSWORD holds 'P'. AbstractButton.setMnemonic(char) turns a
    // lower-case letter into its upper-case key code, so the case does not matter for buttons.
    mnemonics.put(LaunchResourceBundle.Keys.PORT, new Character('t'));
    mnemonics.put(LaunchResourceBundle.Keys.SCRIPT_URL, new Character('S'));
    mnemonics.put(LaunchResourceBundle.Keys.TARGET_NODE, new Character('T'));
    mnemonics.put(LaunchResourceBundle.Keys.OK_KEY, new Character('O'));
    mnemonics.put(LaunchResourceBundle.Keys.APPLY_KEY, new Character('A'));
    mnemonics.put(LaunchResourceBundle.Keys.CANCEL_KEY, new Character('C'));
    mnemonics.put(LaunchResourceBundle.Keys.FIND_KEY, new Character('F'));

    // ADD_BOOKMARK_KEY takes 'd' from its label "Add Bookmark" rather than the leading 'A', which
    // APPLY_KEY holds.
    mnemonics.put(LaunchResourceBundle.Keys.ADD_BOOKMARK_KEY, new Character('d'));
    mnemonics.put(LaunchResourceBundle.Keys.BOOKMARKS_KEY, new Character('B'));
    mnemonics.put(LaunchResourceBundle.Keys.LOCATE_KEY, new Character('L'));
    // OK_KEY, OPEN_KEY and OPTIONS_KEY all map to 'O', and CANCEL_KEY and CLOSE_KEY both map to
    // 'C'. Entries are keyed by resource key, so each put adds its own entry rather than replacing
    // another.
    mnemonics.put(LaunchResourceBundle.Keys.OPEN_KEY, new Character('O'));
    mnemonics.put(LaunchResourceBundle.Keys.OPTIONS_KEY, new Character('O'));
    mnemonics.put(LaunchResourceBundle.Keys.CLOSE_KEY, new Character('C'));

  }

  /**
   * @see ListResourceBundle#getContents()
   */
  public Object[][] getContents()
  {
    // Returns the shared static array itself, not a copy. ListResourceBundle reads its key/value
    // pairs from it, so each row must be a {String key, value} pair with a unique key.
    return contents;
  }

  /**
   * A null name makes Hashtable.get throw NullPointerException; a name with no entry leaves the
   * button's mnemonic unchanged.
   */
  public static void setMnemonicFor(AbstractButton button, String name)
  {

    Character m = (Character)mnemonics.get(name);
    if (null != m)
      button.setMnemonic(m.charValue());
  }

  /**
   * Same lookup as the button overload, but it passes the Character object itself to the labelled
   * component rather than a char.
   */
  public static void setMnemonicFor(UilLabelledComponent component, String name)
  {

    Character m = (Character)mnemonics.get(name);
    if (null != m)
      component.setDisplayedMnemonic(m);
  }

  /**
   * Gets the localized string with the given key from the resource pertaining to this class.
   *
   * @param key
   *          The key referring to the string.
   */
  public static String getLocalizedString(String key) {
    // CLASS_NAME is set further down. It is always assigned before any call can
    // reach this method, because class initialization finishes first.
    return ResourceBundleHelper.getString (CLASS_NAME, key);
  }

  /**
   * Gets a formatted, localized string.
   *
   */
  public static String format (String key, Object [] arguments) {

    // Keys whose text holds placeholders, such as TARGET_FOUND_MSG_KEY with {0} for the server and
    // {1} for the hostname, are meant for this method. The arguments are ordered to match the
    // placeholder numbers.
    return ResourceBundleHelper.format (CLASS_NAME, key, arguments);

  }

  /**
   * Cached so that the ResourceBundleHelper can be used. This class's own fully qualified name is
   * the base name passed to ResourceBundleHelper.
   */
  static final String CLASS_NAME = LaunchResourceBundle.class.getName();
}
