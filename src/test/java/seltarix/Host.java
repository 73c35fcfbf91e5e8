package seltarix;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;
import evex.EvexServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The plug-in as the stand-in host loads it, once for all tests, with evex.server pointing at the EVEX
 * stand-in on a free port, which answers from a copy of stubs/evex/events.tsv; and the steps a user
 * takes in the plug-in's dialogs.
 */
class Host {
    static EVEXPlugin plugin;
    static Path events;

    static synchronized void start() throws Exception {
        if (plugin != null) return;
        // Tests append to or move this copy, so stubs/evex/events.tsv itself stays as it is.
        events = Files.createTempFile("events", ".tsv");
        Files.copy(Paths.get("stubs/evex/events.tsv"), events, StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port. The property is set before the plug-in is
        // created, so it is in place whenever the plug-in reads it.
        System.setProperty("evex.server", "http://localhost:" + EvexServer.start(0, events).getAddress().getPort());
        plugin = new EVEXPlugin();
    }

    /** A new current network holding a node for each identifier, all of them selected. */
    static CyNetwork network(String... ids) {
        CyNetwork network = Cytoscape.createNetwork("test");
        for (String id : ids) network.addNode(Cytoscape.getCyNode(id, true));
        // The actions work on the selected nodes. A test narrows them by deselecting some
        // afterwards.
        network.setSelectedNodeState(network.nodesList(), true);
        return network;
    }

    /** The items of Plugins > SeltaRix. */
    static List<JMenuItem> menu_items() {
        JMenu plugins = menu(Cytoscape.getDesktop().getCyMenus().getComponents(), "Plugins");
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        // Every entry of the SeltaRix menu must be a JMenuItem, or the cast throws
        // ClassCastException.
        for (Component item : menu(plugins.getMenuComponents(), "SeltaRix").getMenuComponents()) items.add((JMenuItem) item);
        return items;
    }

    private static JMenu menu(Component[] items, String name) {
        for (Component item : items) {
            if (item instanceof JMenu && ((JMenu) item).getText().equals(name)) return (JMenu) item;
        }
        throw new AssertionError("no menu " + name);
    }

    /** Chooses Plugins > SeltaRix > name; the action runs on the event thread while the test answers its dialogs. */
    static void run(String name) {
        for (JMenuItem item : menu_items()) {
            if (item.getText().equals(name)) {
                // invokeLater and not invokeAndWait: the action opens modal dialogs, which would
                // hold the test thread until they were closed.
                SwingUtilities.invokeLater(item::doClick);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    /** Answers the options dialog: returns the choices it showed, makes the given ones and presses the button. */
    static List<Object> options(String button, String... choices) throws Exception {
        JDialog dialog = dialog("SeltaRix options");
        List<JComboBox> boxes = find(dialog, JComboBox.class);
        List<Object> shown = new ArrayList<Object>();
        // The boxes are read and set on the event thread, in layout order: ID field, family,
        // negation, speculation.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < boxes.size(); i++) {
                shown.add(boxes.get(i).getSelectedItem());
                // Boxes beyond the given choices keep their selection, so options("Cancel") only
                // reads them.
                if (i < choices.length) boxes.get(i).setSelectedItem(choices[i]);
            }
        });
        press(dialog, button);
        return shown;
    }

    /** Answers the plug-in's next message or question with the button, and returns its text. */
    static String answer(String button) throws Exception {
        JDialog dialog = dialog("SeltaRix plugin");
        // The message comes from the first option pane in the dialog. String.valueOf also copes
        // with a message that is not a String.
        String message = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
        press(dialog, button);
        return message;
    }

    /** Closes the dialog with this title as its window's close button does, and lets the action go on to its next dialog or end. */
    static void close(String title) throws Exception {
        JDialog dialog = dialog(title);
        // WINDOW_CLOSING is the event that the window's close button sends.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        // This empty task returns only after the events queued by the closing have run.
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Moves the EVEX stand-in's data file away, so that it fails each request, or back. */
    static void events_present(boolean present) throws IOException {
        // Both moves throw if their source is missing, so calls must alternate between false and
        // true.
        Path aside = Paths.get(events + ".aside");
        if (present) Files.move(aside, events);
        else Files.move(events, aside);
    }

    private static JDialog dialog(String title) throws InterruptedException {
        // The dialog appears later on the event thread, so this polls 400 times at 25 ms, about
        // ten seconds, before failing.
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                // isShowing skips dialogs that were closed but are still listed by getWindows.
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) return (JDialog) window;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog " + title);
    }

    private static void press(JDialog dialog, String button) throws Exception {
        for (AbstractButton candidate : find(dialog, AbstractButton.class)) {
            if (button.equals(candidate.getText())) {
                SwingUtilities.invokeAndWait(candidate::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    /**
     * The search is depth-first in layout order, so get(0) is the first match as laid out.
     */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(find((Container) component, type));
        }
        return found;
    }
}
