/*
 * Drives the whole application through Messager.main. One test checks that it adds a single tray
 * icon with a quit item and shows a received message in a window. The other checks that it still
 * exits with status 0 when the port is already taken. That check runs this class's own main in a
 * child JVM, since Messager.exit ends the process.
 */
package io.github.brareria.messager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// By name, so that quitsEvenWhenThePortIsTaken runs before Messager.main binds the port here.
@TestMethodOrder(MethodOrderer.MethodName.class)
class MessagerTest
{
    @Test
    void showsEachReceivedMessageFromTheTray() throws Exception
    {
        Messager.main(new String[0]);

        TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, trayIcons.length);
        // The first popup item is expected to be the quit item.
        assertEquals("退出", trayIcons[0].getPopupMenu().getItem(0).getLabel());

        // The receiver binds on its own thread, so a message sent too early may be lost.
        MessageSender sender = new MessageSender();
        boolean shown = false;
        // 25 tries at 200 ms allow about five seconds; |= keeps shown true once any showing window
        // holds a matching label.
        for (int i = 0; i < 25 && !shown; i++)
        {
            sender.sendMessage("你好");
            Thread.sleep(200);
            for (Window window : Window.getWindows())
            {
                shown |= window.isShowing() && holdsLabel(window, "你好");
            }
        }
        sender.close();
        assertTrue(shown);
    }

    @Test
    void quitsEvenWhenThePortIsTaken() throws Exception
    {
        try (DatagramSocket held = new DatagramSocket(MessagerConstants.PORT))
        {
            // Starts this class's main with the same Java binary and class path, so the child
            // loads the same classes; inheritIO sends its output to this console.
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), MessagerTest.class.getName()).inheritIO().start();
            boolean ended = process.waitFor(20, TimeUnit.SECONDS);
            // Kills a hung child so it does not outlive the test; exitValue is read only after
            // ended is asserted, as it throws while the process still runs.
            process.destroyForcibly();
            assertTrue(ended);
            assertEquals(0, process.exitValue());
        }
    }

    // Run by quitsEvenWhenThePortIsTaken in a JVM of its own, as exit() ends the JVM.
    public static void main(String[] args) throws Exception
    {
        Messager.main(args);
        Messager.exit();
    }

    /**
     * Searches the component tree depth first; && binds tighter than ||, so a Label with the text,
     * or any nested Container holding one, counts.
     */
    private static boolean holdsLabel(Container container, String text)
    {
        for (Component component : container.getComponents())
        {
            if (component instanceof Label label && text.equals(label.getText())
                    || component instanceof Container child && holdsLabel(child, text))
            {
                return true;
            }
        }
        return false;
    }
}
