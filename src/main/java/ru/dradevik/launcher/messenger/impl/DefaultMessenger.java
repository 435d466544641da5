/*
 * Exchanges newline-delimited JSON messages with one peer over a TCP socket bound to the loopback
 * address. The constructor opens the server socket and schedules a loop. That loop accepts a peer,
 * tells every listener with a UserConnectedMessage, reads lines until the stream ends, then
 * accepts again. Outgoing messages go into a queue that sendMessage drains onto the current peer.
 * The peer socket, the queue and the listener list are shared between the scheduled loop and
 * callers.
 */
package ru.dradevik.launcher.messenger.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.messenger.GsonMessageDeserializer;
import ru.dradevik.launcher.messenger.Messenger;
import ru.dradevik.launcher.messenger.messages.Message;
import ru.dradevik.launcher.messenger.messages.UserConnectedMessage;
import ru.dradevik.launcher.scheduler.Scheduler;

@Slf4j
public class DefaultMessenger implements Messenger {
    /**
     * Messages not yet written; they stay here while no peer is connected or after a failed write.
     */
    private final List<Message> messageQueue = new ArrayList<>();
    private final Gson deserializer;
    private final ServerSocket serverSocket;
    /**
     * The current peer, replaced by the accept loop once the previous one is closed; null until
     * the first connection.
     */
    private Socket user;
    private final List<Consumer<Message>> listeners = new ArrayList<>();
    private final Scheduler scheduler;

    @SneakyThrows
    public DefaultMessenger(int port, Scheduler scheduler) {
        deserializer = new GsonBuilder().registerTypeAdapter(Message.class, new GsonMessageDeserializer()).create();

        // Backlog 0 lets the platform choose its default; binding to loopback accepts only local
        // connections.
        serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        this.scheduler = scheduler;

        log.info("Messenger socket open on port {}", port);
        // The constructor returns at once while accepting runs on the scheduler.
        waitUser();
    }

    /**
     * Closing the server socket makes a blocked accept throw, which the loop rethrows, ending the
     * scheduled task.
     */
    @Override
    @SneakyThrows
    public void stop() {
        if (serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
        if (user != null && user.isConnected()) user.close();
    }

    private void waitUser() {
        scheduler.schedule(() -> {
            // Serves one peer at a time; after its stream ends, the loop accepts again once the
            // socket is closed.
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    if (user != null) try {
                        user.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                    return;
                }

                if (user == null || user.isClosed()) {
                    try {
                        user = serverSocket.accept();

                        log.info("User connected!");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                    // An interrupt set while accept was blocking is noticed only here; the new
                    // peer is then closed without notifying listeners.
                    if (!Thread.currentThread().isInterrupted()) {
                        final UserConnectedMessage userConnectedMessage = new UserConnectedMessage();
                        listeners.forEach(listener -> listener.accept(userConnectedMessage));

                        // Blocks this thread on the peer's input, so the next accept happens only
                        // after this returns.
                        listenMessages();
                    } else {
                        try {
                            user.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        return;
                    }
                }

            }
        });
    }

    private void listenMessages() {
        try {
            log.info("Waiting messages");

            final InputStream inputStream = user.getInputStream();
            final Scanner scanner = new Scanner(inputStream);

            // Checking the interrupt before and after nextLine lets a cancelled task close the
            // peer without handling a line it just read.
            while (scanner.hasNext()) {
                if (Thread.currentThread().isInterrupted()) {
                    user.close();

                    return;
                }

                String stringMessage = scanner.nextLine();

                if (Thread.currentThread().isInterrupted()) {
                    user.close();

                    return;
                }

                log.debug("Read message {}", stringMessage);


                Message message;
                try {
                    message = deserializer.fromJson(stringMessage, Message.class);
                } catch (RuntimeException e) {
                    // A line that is no message is skipped, so reading goes on.
                    log.error("Unreadable message {}", stringMessage, e);
                    continue;
                }

                // Listeners run on the scheduler thread, in the order they were added, once per
                // parsed line.
                listeners.forEach(listener -> listener.accept(message));
            }
            // The peer closed its stream; closing the scanner closes the socket, so a new peer is
            // accepted.
            scanner.close();
        } catch (IOException e) {
            log.error("Unknown error when try listen messages.", e);
        }
    }

    @SneakyThrows
    private void pushQueue() {
        if (user == null || user.isClosed()) return;

        OutputStream outputStream = user.getOutputStream();
        // The writer is never closed, since closing it would close the socket's output stream and
        // with it the socket.
        final PrintWriter printWriter = new PrintWriter(outputStream, false, StandardCharsets.UTF_8);

        for (Message message : messageQueue) {
            // One JSON object per line, matching the line-by-line reading in listenMessages.
            printWriter.write(new Gson().toJson(message) + "\n");
            printWriter.flush();
            // PrintWriter hides write errors; on one the backlog stays queued for a later send.
            if (printWriter.checkError()) return;
            log.info("Message {} send to launcher", message);
        }

        messageQueue.clear();
    }

    @Override
    @SneakyThrows
    public void sendMessage(@NonNull Message message) {
        // The queue is drained only by a sendMessage call, so a backlog waits for the next send
        // after a peer connects.
        messageQueue.add(message);
        log.info("Send message {} to queue", message);
        pushQueue();
    }

    @Override
    public void listenMessages(@NonNull Consumer<Message> listener) {
        listeners.add(listener);
    }
}
