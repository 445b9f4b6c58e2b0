/*
 * Holds the port, buffer size, charset and broadcast address that sender and receiver share.
 */
package io.github.brareria.messager;

import java.nio.charset.Charset;

public final class MessagerConstants
{
    private MessagerConstants(){}

    public static final int PORT = 38604;
    public static final int BUFFER_SIZE = 2048;
    public static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * Set through the system property messager.broadcastAddr when the class is first initialized.
     */
    public static final String BROADCAST_ADDR = System.getProperty("messager.broadcastAddr", "192.168.0.255");
}
