package com.welvitro.collaborator.tests;

import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.collaborator.json.api.JsonClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Helpers for tests that drive the plug-in's screens inside the workbench.
 */
public class UiTestUtils {
    /** The review server stand-in the test run started. */
    public static final String SERVER_URL = System.getProperty("reviewserver.url", "http://127.0.0.1:18811/");

    public static void setServerPrefs(String url, String user, String password) throws Exception {
        // The test harness makes error dialogs log instead of showing; the tests read them.
        ErrorDialog.AUTOMATED_MODE = false;
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.welvitro.collaborator");
        prefs.put("url", url);
        prefs.put("user", user);
        // The preference put does not take a null value, so a null password removes the key
        // instead.
        if (password == null) {
            prefs.remove("password");
        } else {
            prefs.put("password", password);
        }
        // The flush writes the node to its backing store, so readers of the stored preferences see
        // the new values.
        prefs.flush();
    }

    /** @return the control under root whose UI name (its data) is the given one */
    public static Control findNamed(Composite root, String name) {
        for (Control child : root.getChildren()) {
            // Matching runs depth first and returns the first hit; a child without data never
            // equals the name.
            if (name.equals(child.getData())) {
                return child;
            }
            if (child instanceof Composite) {
                Control found = findNamed((Composite) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the button with the given label under root (a shell, a view's page). */
    public static void press(Composite root, String label) {
        button(root, label).notifyListeners(SWT.Selection, new Event());
    }

    /** @return the first button under root with the given label (mnemonics aside) */
    public static Button button(Composite root, String label) {
        for (Button button : findAll(root, Button.class)) {
            // The mnemonic marks are dropped, so a button labelled "&Test" matches "Test".
            if (button.getText().replace("&", "").equals(label)) {
                return button;
            }
        }
        fail("No button " + label);
        // This return is never reached because fail throws; the compiler still requires it.
        return null;
    }

    /** @return the project's JSON client, logged in elsewhere as that user of the stand-in */
    public static JsonClient client(String user) throws Exception {
        GlobalOptions options = new GlobalOptions();
        options.setUrl(new URL(SERVER_URL));
        options.setUser(user);
        options.setPassword(user + "-pass");
        return new JsonClient(options, new NullClient());
    }

    /**
     * Locks the file from another process, as another client would while it writes the file.
     *
     * @return that process, which holds the lock until it is destroyed
     */
    public static Process lockInAnotherProcess(File file) throws Exception {
        File source = new File(Files.createTempDirectory("locker").toFile(), "Locker.java");
        // File locks belong to a whole process, so the lock must come from a separate JVM. The
        // child prints "locked" only once it holds the lock, then blocks reading stdin, keeping
        // the lock until destroyed.
        Files.write(source.toPath(), ("public class Locker { public static void main(String[] a) throws Exception {"
                + " java.nio.channels.FileChannel.open(java.nio.file.Paths.get(a[0]), java.nio.file.StandardOpenOption.WRITE)"
                + ".lock(); System.out.println(\"locked\"); System.in.read(); } }").getBytes(StandardCharsets.UTF_8));
        // The java launcher runs a single source file directly, so no separate compile step is
        // needed.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", source.getPath(), file.getPath())
                .redirectErrorStream(true).start();
        // The merged error stream means a compile or lock error becomes the first line read, and
        // that line is shown in the failure. If the child exits silently, the line is null.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (!"locked".equals(line)) {
            fail("Could not lock " + file + ": " + line);
        }
        return process;
    }

    /** @return the values as the arguments of a JSON operation */
    public static JsonArray args(Object... values) {
        JsonArray args = new JsonArray();
        for (Object value : values) {
            // Each value becomes a JSON tree of its own; a null value becomes JSON null.
            args.add(new Gson().toJsonTree(value));
        }
        return args;
    }

    /** @return every widget under root of the given class */
    public static <T> java.util.List<T> findAll(Composite root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(findAll((Composite) child, type));
            }
        }
        return found;
    }

    /** @return the first widget under root of the given class */
    public static <T> T find(Composite root, Class<T> type) {
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Composite) {
                T found = find((Composite) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the event loop until the condition holds, failing after the timeout. */
    public static void waitUntil(String what, long timeoutMillis, java.util.function.BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // When no event is pending, a 50 ms timer is armed before sleeping. This wakes the
            // loop so the condition is checked again even if no other event arrives.
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * Watches for the next shell whose title starts with the given text, records its title and
     * texts, then answers it (by default it closes it); works while that shell's modal loop runs.
     */
    public static class DialogCatcher {
        private final String titlePrefix;
        private final java.util.function.Consumer<Shell> answer;
        private volatile String title;
        private volatile boolean stopped;
        private final StringBuilder texts = new StringBuilder();

        public DialogCatcher(String titlePrefix) {
            this(titlePrefix, Shell::close);
        }

        public DialogCatcher(String titlePrefix, java.util.function.Consumer<Shell> answer) {
            this.titlePrefix = titlePrefix;
            this.answer = answer;
            // Polling starts here, so the catcher must be built on the UI thread, where the
            // current display is not null, and before whatever opens the dialog.
            poll();
        }

        private void poll() {
            Display display = Display.getCurrent();
            // Timer runnables also run inside a modal dialog's own event loop, so the check keeps
            // firing while that dialog blocks the caller. It re-arms every 100 ms until a dialog
            // is found or stop is called.
            display.timerExec(100, () -> {
                if (stopped) {
                    return;
                }
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && shell.getText().startsWith(titlePrefix)) {
                        // The texts are read before the answer runs, since closing the shell
                        // disposes its widgets.
                        collect(shell);
                        // The title is set only after collection, so await's check on the title
                        // also guarantees the texts are complete.
                        title = shell.getText();
                        answer.accept(shell);
                        return;
                    }
                }
                poll();
            });
        }

        private void collect(Composite composite) {
            for (Control child : composite.getChildren()) {
                if (child instanceof Label) {
                    texts.append(((Label) child).getText()).append('\n');
                } else if (child instanceof CLabel) {
                    texts.append(((CLabel) child).getText()).append('\n');
                } else if (child instanceof Link) {
                    texts.append(((Link) child).getText()).append('\n');
                } else if (child instanceof Text) {
                    texts.append(((Text) child).getText()).append('\n');
                }
                if (child instanceof Composite) {
                    collect((Composite) child);
                }
            }
        }

        /** Stops watching. @return whether the dialog had shown */
        public boolean stop() {
            stopped = true;
            return title != null;
        }

        /** @return the dialog's title and texts, once it has shown */
        public String await() {
            // The wait gives up after 20 seconds.
            waitUntil("a dialog titled " + titlePrefix, 20000, () -> title != null);
            return title + "\n" + texts;
        }
    }
}
