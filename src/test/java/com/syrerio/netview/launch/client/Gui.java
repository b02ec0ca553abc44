package com.syrerio.netview.launch.client;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Finds the launch pane's components the way a user sees them (by their text or label) and works
 * them on the event thread.
 */
class Gui {

    static void edt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static <T> T edt(final Callable<T> question) throws Exception {
        final AtomicReference<T> answer = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                answer.set(question.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return answer.get();
    }

    static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child)))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (null != found)
                    return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        if (null == button)
            fail("no button " + text);
        return button;
    }

    static void click(Container root, String text) throws Exception {
        edt(() -> button(root, text).doClick());
    }

    /** The component that the label with this text is for. */
    static Component labelled(Container root, String label) {
        return find(root, JLabel.class, l -> label.equals(l.getText())).getLabelFor();
    }

    static JComboBox combo(Container root, String label) {
        return (JComboBox) labelled(root, label);
    }

    static String text(JComboBox combo) throws Exception {
        return edt(() -> ((JTextComponent) combo.getEditor().getEditorComponent()).getText());
    }

    /** Types into a field as a user would: a key release, then the field loses the focus. */
    static void type(Container root, String label, String text) throws Exception {
        edt(() -> {
            Component field = labelled(root, label);
            if (field instanceof JComboBox)
                field = ((JComboBox) field).getEditor().getEditorComponent();
            ((JTextComponent) field).setText(text);
            // Straight to the field's key listeners: a dispatched key event goes to the focus owner.
            KeyEvent released = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
            for (KeyListener listener : field.getKeyListeners())
                listener.keyReleased(released);
            // Then the user moves on to another field.
            FocusEvent lost = new FocusEvent(field, FocusEvent.FOCUS_LOST, false);
            for (FocusListener listener : field.getFocusListeners())
                listener.focusLost(lost);
        });
    }

    static JDialog dialog(String title) {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isDisplayable() && title.equals(((JDialog) window).getTitle()))
                return (JDialog) window;
        fail("no dialog " + title);
        return null;
    }

    /** Waits for a question or message box whose message holds this text, and gives its pane. */
    static JOptionPane optionPane(String message) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing()
                    ? find((Container) window, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(message)) : null;
                if (null != pane)
                    return pane;
            }
            Thread.sleep(50);
        }
        fail("no message box with " + message);
        return null;
    }

    static void disposeAll() throws Exception {
        edt(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }
}
