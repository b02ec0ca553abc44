// Stand-in for the pfdk UI library's titled panel, which no registry serves: a panel with a titled
// border. The second argument is taken and not used.
package com.syrerio.pfdk.uil.util;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class UilTitledPanel extends JPanel {

    public UilTitledPanel(String title, int style) {
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
