/*
 * Finds which libraries, java agents and modules on disk fail the file service's integrity check
 * and returns those items. Each item's download path is first set under the libraries or modules
 * subdirectory of the root, then the check is delegated with the fast flag. checkManifest runs all
 * three checks and gathers the failing downloads.
 */
package ru.dradevik.launcher.service.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.model.Library;
import ru.dradevik.launcher.model.Module;
import ru.dradevik.launcher.service.FileService;
import ru.dradevik.launcher.service.IntegrityCheckService;

@Slf4j
@RequiredArgsConstructor
public class DefaultIntegrityCheckService implements IntegrityCheckService {
    private final FileService fileService;

    @Override
    public List<Library> checkLibraries(@NonNull List<Library> libraries, Path rootDirectory, boolean fast) {
        Path librariesDirectory = rootDirectory.resolve("libraries");
        List<Library> result = new ArrayList<>();
        for (Library library : libraries) {
            library.getDownload().setPath(resolveInside(librariesDirectory, library.getName()));
            log.info("Integrity checking library {} from path {}", library.getName(), library.getDownload().getPath());
            if (!fileService.integrityCheck(library.getDownload(), fast)) {
                log.info("Library {} failed integrity check", library.getName());
                result.add(library);
            }
        }
        return result;
    }

    @Override
    public List<Module> checkModules(@NonNull List<Module> modules, Path rootDirectory, boolean fast) {
        Path modulesDirectory = rootDirectory.resolve("modules");
        List<Module> result = new ArrayList<>();
        for (Module module : modules) {
            module.getDownload().setPath(resolveInside(modulesDirectory, module.getName()));
            log.info("Integrity checking module {} from path {}", module.getName(), module.getDownload().getPath());
            if (!fileService.integrityCheck(module.getDownload(), fast)) {
                log.info("Module {} failed integrity check", module.getName());
                result.add(module);
            }
        }
        return result;
    }

    @Override
    public List<Download> checkManifest(@NonNull List<Module> modules, @NonNull List<Library> libraries, @NonNull List<Library> javaAgents, @NonNull Path rootDirectory, boolean fast) {
        List<Download> result = new ArrayList<>();
        // The result holds libraries, then java agents, then modules. Agents are also resolved
        // under the libraries directory.
        result.addAll(checkLibraries(libraries, rootDirectory, fast).stream().map(Library::getDownload).collect(Collectors.toList()));
        result.addAll(checkLibraries(javaAgents, rootDirectory, fast).stream().map(Library::getDownload).collect(Collectors.toList()));
        result.addAll(checkModules(modules, rootDirectory, fast).stream().map(Module::getDownload).collect(Collectors.toList()));
        return result;
    }

    /**
     * Rejects names that normalise to the base itself or to a path outside it. For example, base
     * /root/libraries with ../x.jar gives /root/x.jar and throws. The exception aborts the calling
     * loop, and earlier items keep their updated paths.
     */
    private static Path resolveInside(Path baseDirectory, String name) {
        Path base = baseDirectory.toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Path " + name + " is outside of " + baseDirectory);
        }
        // Returns the path built from the given base without normalising it, so it stays relative
        // if the base was relative.
        return baseDirectory.resolve(name);
    }
}
