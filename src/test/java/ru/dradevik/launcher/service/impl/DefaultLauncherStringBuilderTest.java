/*
 * Checks the launch command DefaultLauncherStringBuilder builds from a manifest. The command holds
 * the java binary, one -javaagent per agent, the JVM arguments, a class path of this system's
 * modules followed by the libraries, and the main class. The expected class path holds the Linux
 * module, so the test expects to run on Linux.
 */
package ru.dradevik.launcher.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import ru.dradevik.launcher.model.LauncherManifest;

class DefaultLauncherStringBuilderTest {

    @Test
    void buildsJavaAgentsArgumentsClassPathAndMainClassForThisSystemsModules() {
        Path root = Path.of("root").toAbsolutePath();
        // The replace gives each empty download object a sha1 of "0".
        var manifest = new Gson().fromJson("""
                {"mainClass": "Main", "version": "1.0", "jvmArguments": ["-Xmx1G", "-Da=b"], "force": false,
                 "libraries": [{"name": "a.jar", "download": {}}, {"name": "b.jar", "download": {}}],
                 "javaAgents": [{"name": "agent.jar", "download": {}}],
                 "modules": [{"name": "linux.so", "os": "LINUX", "download": {}}, {"name": "win.dll", "os": "WINDOWS", "download": {}}]}
                """.replace("{}", "{\"sha1\": \"0\"}"), LauncherManifest.class);
        // Keeps only the modules for the running system, which on Linux is linux.so.
        var modules = new DefaultOperationSystemService().check(manifest.getModules());
        // The result is ignored. The call gives each download a path under root: libraries and
        // agents under libraries, modules under modules.
        new DefaultIntegrityCheckService(new DefaultFileService()).checkManifest(modules, manifest.getLibraries(), manifest.getJavaAgents(), root, true);

        String[] command = new DefaultLauncherStringBuilder().build(manifest, root.resolve("jvm/bin/java"), modules);

        assertArrayEquals(new String[]{
                root.resolve("jvm/bin/java").toString(),
                "-javaagent:" + root.resolve("libraries/agent.jar"),
                "-Xmx1G", "-Da=b",
                "-cp", String.join(File.pathSeparator, root.resolve("modules/linux.so").toString(),
                root.resolve("libraries/a.jar").toString(), root.resolve("libraries/b.jar").toString()),
                "Main"}, command);
    }
}
