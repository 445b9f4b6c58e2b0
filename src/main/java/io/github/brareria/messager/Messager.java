/*
 * Runs as a system-tray app that shows each received broadcast as a tray notification. main draws
 * a 16x16 icon with one letter and attaches a popup menu whose only item calls exit. It then
 * registers the notification handler, starts the receiver on its own thread and adds the icon to
 * the tray. main returns after that, and the process keeps running until exit.
 */
package io.github.brareria.messager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.net.SocketException;

public class Messager
{
    private static TrayIcon trayIcon;
    private static MessageReceiver messageReceiver;

    public static void main(String[] args) throws Exception
    {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x66CCFF));
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.BLACK);
        g.setFont(new Font("微软雅黑", Font.BOLD, 16));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // A baseline at y=14 keeps the 16-point glyph inside the 16-pixel image.
        g.drawString("M", 0, 14);
        trayIcon = new TrayIcon(image);

        PopupMenu popupMenu = new PopupMenu();

        MenuItem menuItem = new MenuItem("退出");
        menuItem.addActionListener((event) -> exit());
        popupMenu.add(menuItem);

        trayIcon.setPopupMenu(popupMenu);

        messageReceiver = new MessageReceiver();
        messageReceiver.getHandlerList().add((String message) -> trayIcon.displayMessage("有消息", message, TrayIcon.MessageType.INFO));
        // start without an executor blocks in the receive loop, so it gets its own thread. A
        // SocketException such as a taken port is only printed.
        new Thread(() ->
        {
            try
            {
                messageReceiver.start();
            }
            catch (SocketException ex)
            {
                ex.printStackTrace();
            }
        }).start();

        SystemTray.getSystemTray().add(trayIcon);
    }

    public static void exit()
    {
        // Closing the socket lets the receive loop end before the JVM exits. close() throws if
        // the receiver never started, e.g. when the port was taken, and the JVM exits all the same.
        try
        {
            messageReceiver.close();
        }
        finally
        {
            System.exit(0);
        }
    }
}
