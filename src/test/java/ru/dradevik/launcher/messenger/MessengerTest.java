/*
 * Runs both messenger implementations against a fake launcher on the other side. FileMessenger
 * talks through two folders of Base64-encoded JSON files, and DefaultMessenger through a loopback
 * socket carrying one JSON object per line. Incoming messages land in a blocking queue polled with
 * timeouts, and replies are parsed with a Gson that uses GsonMessageDeserializer for Message. A
 * third test pins how that deserializer treats plain and unknown types. The shared
 * DefaultScheduler runs the listening threads and is stopped after each test.
 */
package ru.dradevik.launcher.messenger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dradevik.launcher.messenger.impl.DefaultMessenger;
import ru.dradevik.launcher.messenger.impl.FileMessenger;
import ru.dradevik.launcher.messenger.messages.DevKeyInputMessage;
import ru.dradevik.launcher.messenger.messages.Message;
import ru.dradevik.launcher.messenger.messages.NewUpdateMessage;
import ru.dradevik.launcher.messenger.messages.UpdateMeMessage;
import ru.dradevik.launcher.messenger.messages.UserConnectedMessage;
import ru.dradevik.launcher.scheduler.DefaultScheduler;
import ru.dradevik.launcher.service.impl.Base64EncoderService;

class MessengerTest {

    /**
     * Registering the deserializer for Message makes fromJson(..., Message.class) return the
     * subclass named by the type field.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Message.class, new GsonMessageDeserializer()).create();
    private final DefaultScheduler scheduler = new DefaultScheduler();
    /**
     * The queue is thread-safe because the listener callback runs on a scheduler thread while the
     * test polls on its own.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @TempDir
    Path folder;

    @AfterEach
    void stopScheduler() {
        // Interrupts the listening threads so they do not outlive the test.
        scheduler.stop();
    }

    @Test
    void fileMessengerReadsTheLaunchersFilesAndWritesNewUpdate() throws Exception {
        Path fromLauncher = folder.resolve("output");
        Path toLauncher = folder.resolve("input");
        // The launcher writes into output and reads from input, and neither folder exists yet.
        var messenger = new FileMessenger(scheduler, fromLauncher.toString(), toLauncher.toString(), new Base64EncoderService());
        messenger.listenMessages(received::add);

        // The folder is watched from another thread, so the first message is repeated until it is seen.
        Message first;
        do {
            writeAsTheLauncher(fromLauncher, "UpdateMeMessage");
        } while ((first = received.poll(1, SECONDS)) == null);
        assertInstanceOf(UpdateMeMessage.class, first);
        writeAsTheLauncher(fromLauncher, "DevKeyInputMessage");
        assertInstanceOf(DevKeyInputMessage.class, received.poll(5, SECONDS));
        writeAsTheLauncher(fromLauncher, "UserConnectedMessage");
        assertInstanceOf(UserConnectedMessage.class, received.poll(5, SECONDS));

        messenger.sendMessage(new NewUpdateMessage("NewUpdateMessage", "1.1"));
        List<Path> sent = List.of();
        // Polls every 100 ms for up to 50 rounds, about five seconds, until the input folder
        // exists and holds a file.
        for (int i = 0; i < 50 && sent.isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
            if (Files.isDirectory(toLauncher)) {
                try (var files = Files.list(toLauncher)) {
                    sent = files.toList();
                }
            }
        }
        // The file holds the Base64 text of the JSON, so it is decoded first and then parsed as a
        // Message.
        var message = gson.fromJson(new String(Base64.getDecoder().decode(Files.readString(sent.getFirst())), UTF_8), Message.class);
        assertEquals("1.1", assertInstanceOf(NewUpdateMessage.class, message).getVersion());
    }

    @Test
    void defaultMessengerTalksToALoopbackClient() throws Exception {
        int port;
        // Binding port 0 and closing the socket again yields a port that was free a moment ago,
        // which the messenger then listens on.
        try (var free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        var messenger = new DefaultMessenger(port, scheduler);
        messenger.listenMessages(received::add);
        try (var client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // The connection alone queues a UserConnectedMessage before any line is sent.
            assertInstanceOf(UserConnectedMessage.class, received.poll(5, SECONDS));
            // Lines that are no message are skipped.
            client.getOutputStream().write("not json\n{\"title\":\"no type\"}\n{\"type\":\"UpdateMeMessage\"}\n".getBytes(UTF_8));
            // Only the third line carries a type, so UpdateMeMessage is the next message queued
            // after the connect.
            assertInstanceOf(UpdateMeMessage.class, received.poll(5, SECONDS));

            messenger.sendMessage(new NewUpdateMessage("NewUpdateMessage", "1.1"));
            // The reply arrives as one newline-terminated line of JSON.
            String line = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8)).readLine();
            assertEquals("1.1", assertInstanceOf(NewUpdateMessage.class, gson.fromJson(line, Message.class)).getVersion());
        }
        try (var next = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // The peer that left is let go and the next one is served.
            assertInstanceOf(UserConnectedMessage.class, received.poll(5, SECONDS));
        } finally {
            // Stopped in finally so the messenger is ended even when an assertion above fails.
            messenger.stop();
        }
    }

    @Test
    void plainAndUnknownTypesComeBackAsAPlainMessageWithTheirTypeAndTitle() {
        // An unknown type still yields a base Message that keeps the type string as sent.
        Message message = gson.fromJson("{\"type\":\"Strange\",\"title\":\"t\"}", Message.class);
        assertEquals(Message.class, message.getClass());
        assertEquals("Strange", message.getType());

        Message plain = gson.fromJson("{\"type\":\"Message\",\"title\":\"t\"}", Message.class);
        assertEquals("Message", plain.getType());
        assertEquals("t", plain.getTitle());
        // A missing title comes back as an empty string rather than null.
        assertEquals("", gson.fromJson("{\"type\":\"Message\"}", Message.class).getTitle());
        // A subclass keeps its type field as sent.
        assertEquals("NewUpdateMessage", gson.fromJson("{\"type\":\"NewUpdateMessage\",\"title\":\"t\",\"version\":\"1.1\"}", Message.class).getType());
    }

    private static void writeAsTheLauncher(Path folder, String type) throws Exception {
        Files.createDirectories(folder);
        // The Base64 form of {"type": ...} goes to a temp file first, and that file is then moved
        // into the watched folder under a random name ending in .mclmsg.
        Path temp = Files.createTempFile("message", ".tmp");
        Files.writeString(temp, Base64.getEncoder().encodeToString(("{\"type\":\"" + type + "\"}").getBytes(UTF_8)));
        Files.move(temp, folder.resolve(UUID.randomUUID() + ".mclmsg"));
    }
}
