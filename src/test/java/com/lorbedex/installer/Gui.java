package com.lorbedex.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the installer's real windows in a test: starts it as a user does, finds what is showing
 * and clicks it.
 */
final class Gui {

    static Thread start() {
        Thread main = new Thread(() -> Main.main(new String[0]), "main");
        main.setDaemon(true); // a run that a test leaves at a screen does not hold the JVM
        main.start();
        return main;
    }

    /** The first showing component of that type that passes the test, or null. */
    static <T extends Component> T any(Class<T> type, Predicate<T> test) {
        for (Window window : Window.getWindows()) {
            T found = search(window, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits up to 20 seconds for a component that any would return. */
    static <T extends Component> T find(Class<T> type, Predicate<T> test) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            T found = any(type, test);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showing as expected");
    }

    private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = search(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the enabled button with that text, the way a user does, on the event thread. */
    static void click(String text) throws InterruptedException {
        AbstractButton button = find(AbstractButton.class, b -> b.isEnabled() && text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a message or option dialog and returns its message. */
    static String dialog() throws InterruptedException {
        return String.valueOf(find(JOptionPane.class, p -> true).getMessage());
    }

    /** Clicks the button with that text in the dialog showing, and waits until the dialog is gone. */
    static void answer(String text) throws Exception {
        JOptionPane pane = find(JOptionPane.class, p -> true);
        // A dialog resets its answer when its shown event is handled, so a click must come after.
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { });
        click(text);
        for (int i = 0; i < 400 && pane.isShowing(); i++) {
            Thread.sleep(50);
        }
    }

    /** Chooses the other launcher, types the folder and goes on to the summary. */
    static void chooseOther(Path folder) throws Exception {
        click(ResolveMessage.resolve("BUTTON_OTHER_LAUNCHER"));
        JTextField field = find(JTextField.class, f -> f.isEditable());
        SwingUtilities.invokeAndWait(() -> field.setText(folder.toString()));
        click(ResolveMessage.resolve("NEXT"));
    }

    static void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }
}
