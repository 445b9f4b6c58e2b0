/*
 * Checks a MessageReceiver against real datagrams from a MessageSender. Each test builds a
 * receiver whose two handlers add tagged copies of every message to one shared queue, then polls
 * that queue to check content and handler order. The tests cover delivery to every handler in
 * order, cutting an over-long message, the rules on when start and close may be called, and
 * starting again after a failed bind.
 */
package io.github.brareria.messager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessageReceiverTest
{
    /**
     * Both handlers write here, so the queue order shows which handler ran first; JUnit makes a
     * new test object per method, so each test starts empty.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Runs the receive work on a fresh thread, leaving the test thread free to send.
     */
    private final Executor newThread = command -> new Thread(command).start();

    private MessageReceiver receiver()
    {
        MessageReceiver receiver = new MessageReceiver();
        receiver.getHandlerList().add(message -> received.add("first " + message));
        receiver.getHandlerList().add(message -> received.add("second " + message));
        return receiver;
    }

    private void assertReceived(String message) throws InterruptedException
    {
        // The five-second polls turn a lost datagram into a failed assertion, since poll yields
        // null, instead of a hang.
        assertEquals("first " + message, received.poll(5, TimeUnit.SECONDS));
        assertEquals("second " + message, received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void handsEachMessageToEveryHandlerInOrder() throws Exception
    {
        MessageReceiver receiver = receiver();
        receiver.start(newThread);
        MessageSender sender = new MessageSender();
        // Exactly BUFFER_SIZE characters, so sending it with "cut" appended expects the receiver
        // to drop the part that does not fit.
        String longest = "a".repeat(MessagerConstants.BUFFER_SIZE);

        sender.sendMessage("一条较长的消息");
        assertReceived("一条较长的消息");
        // A shorter message right after a longer one checks that no leftover characters from the
        // earlier message reach the handlers.
        sender.sendMessage("短");
        assertReceived("短");
        sender.sendMessage(longest + "cut");
        assertReceived(longest);

        sender.close();
        receiver.close();
    }

    @Test
    void startsOnceAndClosesOnce() throws Exception
    {
        MessageReceiver receiver = receiver();
        // Closing a receiver that was never started is expected to throw.
        assertThrows(IllegalStateException.class, receiver::close);

        // The no-argument start() is expected to stay in its receive loop, so it runs on its own
        // thread; the checked SocketException is rethrown unchecked because the lambda cannot
        // throw it.
        Thread blocking = new Thread(() ->
        {
            try
            {
                receiver.start();
            }
            catch (SocketException ex)
            {
                throw new RuntimeException(ex);
            }
        });
        blocking.start();
        // Once a message arrives, start() is in its receive loop.
        MessageSender sender = new MessageSender();
        // Up to 50 tries 100 ms apart, about five seconds, stopping as soon as a handler has
        // recorded a message.
        for (int i = 0; i < 50 && received.isEmpty(); i++)
        {
            sender.sendMessage("在吗");
            Thread.sleep(100);
        }
        sender.close();
        // A second start while the loop runs is expected to throw.
        assertThrows(IllegalStateException.class, receiver::start);

        receiver.close();
        // Close must end the blocking loop within five seconds; the second close after that is
        // expected not to throw.
        blocking.join(5000);
        assertFalse(blocking.isAlive());
        receiver.close();
    }

    @Test
    void failedBindLeavesTheReceiverStartable() throws Exception
    {
        MessageReceiver receiver = receiver();
        // Holding the port makes the first bind fail; the socket is freed when the try block ends,
        // before the retry.
        try (DatagramSocket held = new DatagramSocket(MessagerConstants.PORT))
        {
            assertThrows(SocketException.class, () -> receiver.start(newThread));
        }
        receiver.start(newThread);
        MessageSender sender = new MessageSender();
        sender.sendMessage("你好");
        assertReceived("你好");
        sender.close();
        receiver.close();
    }
}
