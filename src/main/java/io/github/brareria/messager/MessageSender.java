/*
 * Broadcasts text messages as UDP datagrams to the configured broadcast address on the receiver's
 * port. It uses one broadcast-enabled socket and one packet, which is addressed once in the
 * constructor and reused by every send.
 */
package io.github.brareria.messager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class MessageSender
{
    private DatagramSocket socket;
    private DatagramPacket packet;

    public MessageSender() throws SocketException
    {
        socket = new DatagramSocket();
        socket.setBroadcast(true);

        byte[] buffer = new byte[MessagerConstants.BUFFER_SIZE];
        packet = new DatagramPacket(buffer, buffer.length);
        packet.setSocketAddress(new InetSocketAddress(MessagerConstants.BROADCAST_ADDR, MessagerConstants.PORT));
    }

    public void sendMessage(String message) throws IOException
    {
        // setData also resets the length to the whole encoded array, so a message is not bounded
        // by the initial buffer.
        packet.setData(message.getBytes(MessagerConstants.CHARSET));
        socket.send(packet);
    }

    public void close()
    {
        socket.close();
    }
}
