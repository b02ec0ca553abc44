// Stand-in for the pfdk UI library's labelled component, which no registry serves: a label at least
// 150 pixels wide beside its component; the label's mnemonic focuses the component.
package com.syrerio.pfdk.uil.util;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UilLabelledComponent extends JPanel {

    private final JLabel label;

    public UilLabelledComponent(String text, JComponent component) {
        super(new BorderLayout(8, 0));
        label = new JLabel(text);
        Dimension size = label.getPreferredSize();
        label.setPreferredSize(new Dimension(Math.max(150, size.width), size.height));
        label.setLabelFor(component);
        add(label, BorderLayout.WEST);
        add(component, BorderLayout.CENTER);
    }

    public void setDisplayedMnemonic(Character mnemonic) {
        label.setDisplayedMnemonic(mnemonic.charValue());
    }
}
