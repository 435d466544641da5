// STAND-IN: takes the place of the game launcher that the program downloads and starts; the real
// one can't be had here. The stand-in update server serves it as files/stub-launcher.jar.
//
// It prints the splash line and its version (the JVM argument -Dstub.version), writes a
// UserConnectedMessage for the program, prints every message the program writes to it, and exits
// when a file named "exit" appears in the root directory, with the code written in that file.
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public class StubLauncher {

    public static void main(String[] args) throws Exception {
        Path root = rootDirectory();
        Path toProgram = root.resolve("userdata").resolve("messenger").resolve("output");
        Path fromProgram = root.resolve("userdata").resolve("messenger").resolve("input");
        Path exit = root.resolve("exit");

        System.out.println("Splash screen was showed");
        System.out.println("Stand-in launcher " + System.getProperty("stub.version") + " started in " + root);
        send(toProgram, "{\"type\":\"UserConnectedMessage\"}");

        while (!Files.exists(exit)) {
            if (Files.isDirectory(fromProgram)) {
                List<Path> messages;
                try (Stream<Path> files = Files.list(fromProgram)) {
                    messages = files.filter(file -> file.toString().endsWith(".mclmsg")).toList();
                }
                for (Path message : messages) {
                    System.out.println("Message from the program: "
                            + new String(Base64.getDecoder().decode(Files.readString(message).strip()), StandardCharsets.UTF_8));
                    Files.delete(message);
                }
            }
            Thread.sleep(200);
        }
        int code = Integer.parseInt(Files.readString(exit).strip());
        Files.delete(exit);
        if (code != 0) {
            System.err.println("Stand-in launcher failed on purpose with exit code " + code);
        }
        System.out.println("Stand-in launcher exits with code " + code);
        System.exit(code);
    }

    /** The jar lies under root/launcher. */
    private static Path rootDirectory() throws URISyntaxException {
        Path path = Path.of(StubLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        while (!path.getFileName().toString().equals("launcher")) {
            path = path.getParent();
        }
        return path.getParent();
    }

    /** Written beside the message under another name and then renamed, as the program's messenger does. */
    private static void send(Path folder, String json) throws Exception {
        Files.createDirectories(folder);
        Path temp = Files.createTempFile(folder, "stub-launcher", ".tmp");
        Files.writeString(temp, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        Files.move(temp, folder.resolve(UUID.randomUUID() + ".mclmsg"), StandardCopyOption.REPLACE_EXISTING);
    }
}
