// Stand-in for the pfdk UI library's look and feel, which no registry serves: the JDK's own
// Metal look and feel under this name.
package com.syrerio.pfdk.uil.plaf;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class UilTivoliLookAndFeel extends MetalLookAndFeel {
}
