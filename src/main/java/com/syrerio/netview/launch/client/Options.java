/*
 * Builds an options panel with two editable combo boxes, two check boxes and OK/Apply/Cancel
 * buttons, plus the non-modal dialog that hosts it. Edits stay in the widgets until apply copies
 * them into the current* fields, pushes those to launchPane and bookmarks, and asks launchPane to
 * rewrite the properties file. Cancel puts the widgets back from the current* fields.
 * getProperties saves the current* values and dialog bounds into a Properties object, and
 * setProperties loads them back into the widgets and applies them without saving. createDialog
 * must run before open or close, because both use the dialog it creates.
 */
package com.syrerio.netview.launch.client;

import com.syrerio.netview.ui.EditableComboBox;
import com.syrerio.pfdk.uil.util.UilButtonPanel;
import com.syrerio.pfdk.uil.util.UilGridBagHelper;
import com.syrerio.pfdk.uil.util.UilLabelledComponent;
import com.syrerio.pfdk.uil.util.UilTitledPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

class Options extends JPanel implements LaunchResourceBundle.Keys {

    private EditableComboBox javaOptionsField;
    private EditableComboBox nvwcOptionsField;
    private JCheckBox doAutoCloseWebConsoles;
    private JCheckBox doUseShortnameForScriptURLColumnCells;

    /**
     * Last applied values. These, not whatever is in the widgets, are what applyFields pushes,
     * getProperties saves and Cancel restores.
     */
    private String currentJavaOptions;
    private String currentNVWCOptions;
    private boolean currentDoAutoCloseWebConsoles;
    private boolean currentDoUseShortnameForScriptURLColumnCells;

    private JButton okButton;
    private JButton applyButton;
    private JButton cancelButton;

    private LaunchPane launchPane;
    private Bookmarks bookmarks;
    private JDialog dialog;

    /**
     * Stays null until setProperties loads saved bounds or createDialog computes defaults, and it
     * follows every later move or resize of the dialog.
     */
    Rectangle currentBounds;

    /**
     * These keys are the names used in the saved properties. Renaming one means values saved under
     * the old name are no longer read back.
     */
    static final String BOUNDS_PROPERTY_NAME = "optionsBounds";
    static final String JAVA_OPTIONS_PROPERTY_NAME = "webConsoleJavaOptions";
    static final String NVWC_OPTIONS_PROPERTY_NAME = "webConsoleNVWCOptions";
    static final String AUTO_CLOSE_WEB_CONSOLES_PROPERTY_NAME = "autoCloseWebConsoles";
    static final String USE_SHORTNAMES_FOR_SCRIPT_URL_CELLS = "bookmarksUseShortnamesForScriptURLCells";

    /**
     * <p>Constructor for Options.</p>
     *
     * @param launchPane a {@link com.syrerio.netview.launch.client.LaunchPane} object.
     * @param bookmarks a {@link com.syrerio.netview.launch.client.Bookmarks} object.
     */
    Options(LaunchPane launchPane, Bookmarks bookmarks) {
        super(new BorderLayout());

        this.launchPane = launchPane;
        this.bookmarks = bookmarks;

        // Set their initial values.
        currentJavaOptions = "";
        currentNVWCOptions = "";
        currentDoAutoCloseWebConsoles = false;
        currentDoUseShortnameForScriptURLColumnCells = false;

        String webConsoleSettingsTitle =
                                       LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.webconsolelaunchsettings");
        String bookmarkSettingsTitle =
                                     LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.bookmarksettings");

        UilTitledPanel webConsoleSettingsPanel =
                                               new UilTitledPanel(webConsoleSettingsTitle,
                                                                  0);

        javaOptionsField = new EditableComboBox();
        nvwcOptionsField = new EditableComboBox();

        UilLabelledComponent javaOptionsLabeledComponent =
                                                         createLabeledComponent(javaOptionsField,
                                                                                "com.syrerio.netview.launch.client.javaoptions");
        UilLabelledComponent nvwcOptionsLabeledComponent =
                                                         createLabeledComponent(nvwcOptionsField,
                                                                                "com.syrerio.netview.launch.client.netviewclientoptions");

        doAutoCloseWebConsoles =
                               new JCheckBox(
                                             LaunchResourceBundle
                                                     .getLocalizedString("com.syrerio.netview.launch.client.automaticallyclosewebconsoleswhenlaucherisclosed"));

        UilGridBagHelper webConsoleSettingsGridBagHelper = new UilGridBagHelper(webConsoleSettingsPanel);

        webConsoleSettingsGridBagHelper.nextRow();
        webConsoleSettingsGridBagHelper.addItem(javaOptionsLabeledComponent);

        webConsoleSettingsGridBagHelper.nextRow();
        webConsoleSettingsGridBagHelper.addItem(nvwcOptionsLabeledComponent);

        webConsoleSettingsGridBagHelper.nextRow();
        webConsoleSettingsGridBagHelper.addItem(doAutoCloseWebConsoles);

        UilTitledPanel bookmarkSettingsPanel =
                                             new UilTitledPanel(bookmarkSettingsTitle,
                                                                0);

        doUseShortnameForScriptURLColumnCells =
                                              new JCheckBox(
                                                            LaunchResourceBundle
                                                                    .getLocalizedString("com.syrerio.netview.launch.client.useashortpathnamewhendisplayingscripturl"));

        UilGridBagHelper bookmarkSettingsGridBagHelper = new UilGridBagHelper(bookmarkSettingsPanel);

        bookmarkSettingsGridBagHelper.nextRow();
        bookmarkSettingsGridBagHelper.addItem(doUseShortnameForScriptURLColumnCells);

        UilButtonPanel uilButtonPanel = new UilButtonPanel(SwingConstants.HORIZONTAL);
        // All three buttons start enabled and are never disabled by this class.
        okButton = createButton("com.syrerio.netview.launch.client.ok", true);
        applyButton = createButton("com.syrerio.netview.launch.client.apply", true);
        cancelButton = createButton("com.syrerio.netview.launch.client.cancel", true);
        uilButtonPanel.add(okButton);
        uilButtonPanel.add(applyButton);
        uilButtonPanel.add(cancelButton);

        add(webConsoleSettingsPanel, BorderLayout.NORTH);
        add(bookmarkSettingsPanel, BorderLayout.CENTER);
        add(uilButtonPanel, BorderLayout.SOUTH);

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // dialog.pack() in createDialog sizes the dialog from this preferred size, which in turn
        // feeds the default centered bounds.
        setPreferredSize(new Dimension(500, 300));

        //
        // Add listeners.
        //
        ActionListener okListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Apply runs before the dialog hides, so OK both stores the values and writes the
                // file.
                apply();
                close();
            }
        };
        okButton.addActionListener(okListener);

        ActionListener applyListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                apply();
            }
        };
        applyButton.addActionListener(applyListener);

        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Put back the values last applied, so cancelled edits are not applied later.
                javaOptionsField.getEditor().setItem(currentJavaOptions);
                nvwcOptionsField.getEditor().setItem(currentNVWCOptions);
                doAutoCloseWebConsoles.setSelected(currentDoAutoCloseWebConsoles);
                doUseShortnameForScriptURLColumnCells.setSelected(currentDoUseShortnameForScriptURLColumnCells);
                // Cancel writes nothing; the properties file keeps the last applied values.
                close();
            }
        };
        cancelButton.addActionListener(cancelListener);
    }

    //
    // Utility methods.
    //
    private JButton createButton(String bundleKey, boolean enabled) {
        JButton button = new JButton();

        button.setText(LaunchResourceBundle.getLocalizedString(bundleKey));

        // Label text and mnemonic come from the same bundle key, so one key change updates both.
        LaunchResourceBundle.setMnemonicFor(button, bundleKey);

        button.setEnabled(enabled);

        return button;
    }

    private UilLabelledComponent createLabeledComponent(JComponent component, String bundleKey) {
        String labelText = LaunchResourceBundle.getLocalizedString(bundleKey);
        UilLabelledComponent labeledComponent = new UilLabelledComponent(labelText, component);
        LaunchResourceBundle.setMnemonicFor(labeledComponent, bundleKey);

        return labeledComponent;
    }

    private void setCurrentFieldValues() {
        // The cast assumes each editor holds a String, which is what setProperties puts in and
        // what typed text yields.
        currentJavaOptions = (String) javaOptionsField.getEditor().getItem();
        currentNVWCOptions = (String) nvwcOptionsField.getEditor().getItem();

        currentDoAutoCloseWebConsoles = doAutoCloseWebConsoles.isSelected();
        currentDoUseShortnameForScriptURLColumnCells = doUseShortnameForScriptURLColumnCells.isSelected();
    }

    /**
     * <p>applyFields.</p>
     */
    public void applyFields() {
        // Only the snapshot taken by setCurrentFieldValues is pushed, so unapplied widget edits
        // never reach launchPane or bookmarks.
        launchPane.setWebConsoleJavaOptions(currentJavaOptions);
        launchPane.setWebConsoleNVWCOptions(currentNVWCOptions);
        launchPane.setAutoCloseWebConsoles(currentDoAutoCloseWebConsoles);

        bookmarks.setScriptURLColumnUsesShortnames(currentDoUseShortnameForScriptURLColumnCells);
    }

    /**
     * <p>apply.</p>
     */
    public void apply() {
        // The order matters: the widgets are captured first, then the values are applied, then the
        // file is written last so it sees the refreshed values.
        setCurrentFieldValues();
        applyFields();
        updatePropertiesFile();
    }

    /**
     * <p>open.</p>
     */
    public void open() {
        // dialog is null until createDialog has run.
        dialog.setVisible(true);
    }

    /**
     * <p>close.</p>
     */
    public void close() {
        dialog.setVisible(false);
    }

    /**
     * Gets the properties that are part of the Options panel and stores them into the given
     * properties.
     * @param properties a {@link java.util.Properties} object.
     * @return a {@link java.util.Properties} object.
     */
    public Properties getProperties(Properties properties) {
        // Bounds are written only once they are known; otherwise any value already in properties
        // under that key is left as it is.
        if (null != currentBounds) {
            properties.setProperty(BOUNDS_PROPERTY_NAME, BoundsProperty
                    .getBoundsAsPropertyValue(currentBounds));
        }

        properties.setProperty(JAVA_OPTIONS_PROPERTY_NAME, currentJavaOptions);
        properties.setProperty(NVWC_OPTIONS_PROPERTY_NAME, currentNVWCOptions);

        // Stored as the text "true" or "false", which Boolean.valueOf in setProperties reads back.
        Boolean colValue = (currentDoAutoCloseWebConsoles ? Boolean.TRUE : Boolean.FALSE);
        properties.setProperty(AUTO_CLOSE_WEB_CONSOLES_PROPERTY_NAME, colValue.toString());

        colValue = (currentDoUseShortnameForScriptURLColumnCells ? Boolean.TRUE : Boolean.FALSE);
        properties.setProperty(USE_SHORTNAMES_FOR_SCRIPT_URL_CELLS, colValue.toString());

        return properties;
    }

    /**
     * Read previously saved properties of the Options panel and updates the Options fields.
     *
     * @param properties a {@link java.util.Properties} object.
     * @return a {@link java.util.Properties} object.
     */
    public Properties setProperties(Properties properties) {
        String boundsValue = properties.getProperty(BOUNDS_PROPERTY_NAME);
        String javaOptionsValue = properties.getProperty(JAVA_OPTIONS_PROPERTY_NAME);
        String nvwcOptionsValue = properties.getProperty(NVWC_OPTIONS_PROPERTY_NAME);
        String doAutoCloseWebConsolesValue =
                                           properties.getProperty(AUTO_CLOSE_WEB_CONSOLES_PROPERTY_NAME);
        String doUseShortnameForScriptURLColumnCellsValue =
                                                          properties.getProperty(USE_SHORTNAMES_FOR_SCRIPT_URL_CELLS);

        // Each key is optional: a missing one leaves its widget or currentBounds unchanged, for
        // example the empty editor or unchecked box from construction.
        if (null != boundsValue) {
            currentBounds = BoundsProperty.getBoundsFromPropertyValue(boundsValue);
        }

        if (null != javaOptionsValue) {
            ComboBoxEditor editor = javaOptionsField.getEditor();
            editor.setItem(javaOptionsValue);
        }

        if (null != nvwcOptionsValue) {
            ComboBoxEditor editor = nvwcOptionsField.getEditor();
            editor.setItem(nvwcOptionsValue);
        }

        if (null != doAutoCloseWebConsolesValue) {
            // Boolean.valueOf(String) is true only for "true" in any letter case; any other text
            // unchecks the box.
            doAutoCloseWebConsoles.setSelected(Boolean.valueOf(doAutoCloseWebConsolesValue));
        }

        if (null != doUseShortnameForScriptURLColumnCellsValue) {
            doUseShortnameForScriptURLColumnCells
                    .setSelected(Boolean.valueOf(doUseShortnameForScriptURLColumnCellsValue));
        }

        // The loaded values become the applied state and are pushed out, but the file is not
        // rewritten here.
        setCurrentFieldValues();
        applyFields();

        return properties;
    }

    /**
     * <p>updatePropertiesFile.</p>
     */
    public void updatePropertiesFile() {
        launchPane.updatePropertiesFile();
    }

    /**
     * <p>createDialog.</p>
     *
     * @param owner a {@link java.awt.Frame} object.
     * @return a {@link javax.swing.JDialog} object.
     */
    public JDialog createDialog(Frame owner) {
        String title = LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.optionstitle");

        dialog = new JDialog(owner, title, false); // non-modal
        JPanel dialogPanel = (JPanel) dialog.getContentPane();
        dialogPanel.setLayout(new BorderLayout());
        dialogPanel.add(this, BorderLayout.CENTER);
        dialog.pack();

        // Pressing Enter in the dialog triggers the OK action, which applies the values and closes
        // the dialog.
        dialog.getRootPane().setDefaultButton(okButton);

        // With no saved bounds, the packed size is centered on the screen. For example, a
        // 1920x1080 screen and a 520x340 dialog give x = (1920-520)/2 = 700 and y = (1080-340)/2 =
        // 370.
        if (null == currentBounds) {
            // Compute the default bounds of the dialog.
            int width = dialog.getWidth();
            int height = dialog.getHeight();

            // Center dialog on screen.
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            int x = (screenSize.width - width) / 2;
            int y = (screenSize.height - height) / 2;

            currentBounds = new Rectangle(x, y, width, height);
            dialog.setBounds(currentBounds);
        } else {
            // Saved bounds are applied as they are, with no check against the current screen size.
            dialog.setBounds(currentBounds);
        }

        // Closing only hides the dialog, so open can show it again with its widgets and bounds
        // intact.
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog.addComponentListener(new ComponentAdapter() {
            // Every move or resize event rewrites the properties file, which can happen many times
            // during a single drag.
            public void componentMoved(ComponentEvent event) {
                currentBounds = event.getComponent().getBounds();
                updatePropertiesFile();
            }

            public void componentResized(ComponentEvent event) {
                currentBounds = event.getComponent().getBounds();
                updatePropertiesFile();
            }
        });

        return dialog;
    }

    // The logger category is Bookmarks', not this class's.
    static final Category LOG = Category.getInstance(Bookmarks.class.getName());

}
