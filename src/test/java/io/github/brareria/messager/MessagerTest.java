package io.github.brareria.messager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;

import org.junit.jupiter.api.Test;

class MessagerTest
{
    @Test
    void showsEachReceivedMessageFromTheTray() throws Exception
    {
        Messager.main(new String[0]);

        TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, trayIcons.length);
        assertEquals("退出", trayIcons[0].getPopupMenu().getItem(0).getLabel());

        // The receiver binds on its own thread, so a message sent too early may be lost.
        MessageSender sender = new MessageSender();
        boolean shown = false;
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
