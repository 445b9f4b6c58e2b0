/*
 * Listens on one fixed UDP port, decodes each datagram as text in the shared charset and hands it
 * to every registered handler in list order. The lifecycle only moves forward: start binds the
 * socket and enters the receive loop, and close marks the receiver closed before closing the
 * socket so the loop can tell shutdown apart from other I/O errors. Without an executor, start
 * blocks its caller until close.
 */
package io.github.brareria.messager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class MessageReceiver
{
    private static final int LIFECYCLE_INIT = 0;
    private static final int LIFECYCLE_RUNNING = 1;
    private static final int LIFECYCLE_CLOSED = 2;

    private List<Consumer<String>> handlerList = new ArrayList<>();
    /**
     * Volatile because close usually runs on another thread than the receive loop that reads it.
     */
    private volatile int lifecycle = LIFECYCLE_INIT;
    private DatagramSocket socket;

    public List<Consumer<String>> getHandlerList()
    {
        return handlerList;
    }

    public void start() throws SocketException
    {
        start(null);
    }

    public void start(Executor executor) throws SocketException
    {
        if (lifecycle != LIFECYCLE_INIT)
        {
            throw new IllegalStateException();
        }
        // Binding comes before the state change, so if the port is taken the receiver stays in its
        // initial state and start may be called again.
        socket = new DatagramSocket(MessagerConstants.PORT);
        lifecycle = LIFECYCLE_RUNNING;
        if (executor != null)
        {
            executor.execute(this::work);
        }
        else
        {
            work();
        }
    }

    // Receives until the socket is closed by close(); other I/O errors are ignored.
    private void work()
    {
        byte[] buffer = new byte[MessagerConstants.BUFFER_SIZE];
        // Datagrams longer than BUFFER_SIZE bytes are cut off by receive.
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (true)
        {
            try
            {
                socket.receive(packet);
                String message = new String(packet.getData(), packet.getOffset(), packet.getLength(), MessagerConstants.CHARSET);
                // Handlers run on the receiving thread, and a runtime exception from one is not
                // caught here and ends the loop.
                handlerList.forEach(handler -> handler.accept(message));
            }
            catch (IOException ex)
            {
                if (lifecycle == LIFECYCLE_CLOSED)
                {
                    return;
                }
            }
        }
    }

    public void close()
    {
        if (lifecycle == LIFECYCLE_RUNNING)
        {
            // Must be set before closing the socket, since the loop checks it when the blocked
            // receive throws.
            lifecycle = LIFECYCLE_CLOSED;
            socket.close();
        }
        else if (lifecycle != LIFECYCLE_CLOSED)
        {
            // Calling close before start throws, and calling it again after closing does nothing.
            throw new IllegalStateException();
        }
    }

}
