/*
 * Plays the player's part in the game tests from a daemon thread. It waits for each expected
 * dialog, fills in its text field or colour chooser, and then presses the named button or closes
 * the window. The label texts of each dialog it answers are added to seen, so tests can check what
 * was shown.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

// answers the game's modal dialogs one after another, as a player does:
// waits until the dialog shows, types into its field, presses its button
class Player extends Thread {
  String[] steps;  // pairs: the text to type (or null), the button to press (null closes the note window)
  String seen = ""; // the labels of the dialogs answered

  Player(String... steps) {
    this.steps = steps;
    // As a daemon, a Player still waiting for a dialog does not keep the JVM running.
    setDaemon(true);
    // The thread starts at once, so it is already polling before the test thread blocks on the
    // modal dialog.
    start();
  }

  @Override
  public void run() {
    try {
      for (int s = 0; s < steps.length; s += 2) {
        final String text = steps[s];
        final String label = steps[s + 1];
        JDialog dialog = null;
        // Polls every 100 ms. A dialog matches when it is showing and holds the named button, or a
        // JTextArea when no label is given.
        while (dialog == null) {
          sleep(100);
          for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing()
                && find(window, label == null ? JTextArea.class : AbstractButton.class, label) != null)
              dialog = (JDialog) window;
        }
        final JDialog shown = dialog;
        sleep(200);
        // The dialog's components are read and changed on the Swing event thread.
        SwingUtilities.invokeAndWait(() -> {
          seen += labels(shown);
          JColorChooser chooser = (JColorChooser) find(shown, JColorChooser.class, null);
          // The text is decoded as a colour for a colour chooser. Otherwise it goes into the first
          // text component found.
          if (chooser != null)
            chooser.setColor(Color.decode(text));
          else if (text != null)
            ((JTextComponent) find(shown, JTextComponent.class, null)).setText(text);
          if (label == null)
            shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
          else
            ((AbstractButton) find(shown, AbstractButton.class, label)).doClick();
        });
      }
    } catch (Exception e) {
      // run() cannot throw checked exceptions, so they are wrapped.
      throw new RuntimeException(e);
    }
  }

  /**
   * Depth-first search that returns the first match. When a label is given, the child is cast to
   * AbstractButton to compare its text.
   */
  static Component find(Container container, Class kind, String label) {
    for (Component child : container.getComponents()) {
      if (kind.isInstance(child) && (label == null || label.equals(((AbstractButton) child).getText())))
        return child;
      if (child instanceof Container) {
        Component found = find((Container) child, kind, label);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Collects the text of every JLabel, depth-first, one per line.
   */
  static String labels(Container container) {
    String text = "";
    for (Component child : container.getComponents()) {
      if (child instanceof JLabel) text += ((JLabel) child).getText() + "\n";
      if (child instanceof Container) text += labels((Container) child);
    }
    return text;
  }
}
