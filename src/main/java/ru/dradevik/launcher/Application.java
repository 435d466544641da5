/*
 * Bootstraps and supervises an external launcher process. All services are built as fields, and
 * start() runs the launch sequence. First it checks for a usable root directory and takes the
 * single-instance lock. It then opens a file-based messenger, loads the manifest, downloads
 * whatever the integrity check reports, builds a command line and launches the process. After
 * launch, launchedProcess starts the update listener and waits for the process to exit, then picks
 * restart() or stop() from the volatile reopen flag, which messenger callbacks set on other
 * threads. Every failure path shows an error dialog and ends in stop(), which tears down the
 * scheduler, front window, messenger and lock.
 */
package ru.dradevik.launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.client.LauncherManifestClient;
import ru.dradevik.launcher.client.impl.DefaultLauncherManifestClient;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerErrorException;
import ru.dradevik.launcher.exception.lmc.LauncherManifestClientServerResponseIsNotSuccessfulException;
import ru.dradevik.launcher.exception.lms.LauncherManifestServiceCreateCacheException;
import ru.dradevik.launcher.listener.LauncherProcessListener;
import ru.dradevik.launcher.listener.UpdateListener;
import ru.dradevik.launcher.listener.impl.DefaultLauncherProcessListener;
import ru.dradevik.launcher.listener.impl.DefaultUpdateListener;
import ru.dradevik.launcher.messenger.Messenger;
import ru.dradevik.launcher.messenger.impl.FileMessenger;
import ru.dradevik.launcher.messenger.messages.DevKeyInputMessage;
import ru.dradevik.launcher.messenger.messages.NewUpdateMessage;
import ru.dradevik.launcher.messenger.messages.UpdateMeMessage;
import ru.dradevik.launcher.messenger.messages.UserConnectedMessage;
import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.model.LauncherManifest;
import ru.dradevik.launcher.model.Progress;
import ru.dradevik.launcher.scheduler.DefaultScheduler;
import ru.dradevik.launcher.scheduler.Scheduler;
import ru.dradevik.launcher.service.AppInstanceService;
import ru.dradevik.launcher.service.DevKeyApplyService;
import ru.dradevik.launcher.service.EncoderService;
import ru.dradevik.launcher.service.ErrorDialogService;
import ru.dradevik.launcher.service.FileDownloadService;
import ru.dradevik.launcher.service.FileService;
import ru.dradevik.launcher.service.FrontService;
import ru.dradevik.launcher.service.IntegrityCheckService;
import ru.dradevik.launcher.service.Launcher;
import ru.dradevik.launcher.service.LauncherManifestService;
import ru.dradevik.launcher.service.LauncherStringBuilder;
import ru.dradevik.launcher.service.OperationSystemService;
import ru.dradevik.launcher.service.impl.Base64EncoderService;
import ru.dradevik.launcher.service.impl.DefaultAppInstanceService;
import ru.dradevik.launcher.service.impl.DefaultDevDialogService;
import ru.dradevik.launcher.service.impl.DefaultDevKeyApplyService;
import ru.dradevik.launcher.service.impl.DefaultDevKeyStorageService;
import ru.dradevik.launcher.service.impl.DefaultErrorDialogService;
import ru.dradevik.launcher.service.impl.DefaultFileDownloadService;
import ru.dradevik.launcher.service.impl.DefaultFileService;
import ru.dradevik.launcher.service.impl.DefaultFrontService;
import ru.dradevik.launcher.service.impl.DefaultIntegrityCheckService;
import ru.dradevik.launcher.service.impl.DefaultLauncher;
import ru.dradevik.launcher.service.impl.DefaultLauncherManifestService;
import ru.dradevik.launcher.service.impl.DefaultLauncherStringBuilder;
import ru.dradevik.launcher.service.impl.DefaultOperationSystemService;
import ru.dradevik.launcher.updateinstaller.UpdateInstaller;
import ru.dradevik.launcher.updateinstaller.impl.DefaultUpdateInstaller;

@Slf4j
public class Application {

    private final Scheduler scheduler = new DefaultScheduler();
    private final FrontService frontService;
    private final FileService fileService = new DefaultFileService();
    private final FileDownloadService fileDownloadService = new DefaultFileDownloadService(fileService, 16384, 10, 7);
    private final ErrorDialogService errorDialogService = new DefaultErrorDialogService();
    private final IntegrityCheckService integrityCheckService = new DefaultIntegrityCheckService(fileService);
    private final LauncherStringBuilder launcherStringBuilder = new DefaultLauncherStringBuilder();
    private final Launcher launcher = new DefaultLauncher();
    private final OperationSystemService operationSystemService = new DefaultOperationSystemService();
    /**
     * Shares the same scheduler as updateListener and the messenger, so the single
     * scheduler.stop() in stop() or restart() halts all of them together.
     */
    private final LauncherProcessListener launcherProcessListener = new DefaultLauncherProcessListener(scheduler);
    private final UpdateInstaller updateInstaller = new DefaultUpdateInstaller(
            fileService,
            operationSystemService,
            integrityCheckService,
            fileDownloadService
    );
    private final EncoderService encoderService = new Base64EncoderService();
    private Messenger messenger;
    /**
     * Field initializers run in textual order, so this must stay below operationSystemService. It
     * may be null on an unsupported OS, which is why the fields below check it before resolving
     * paths: construction must not throw before start() can report the problem.
     */
    private final Path rootDirectory = operationSystemService.getRootDirectory();
    /**
     * The server base comes from the launcher.updateServer system property, falling back to the
     * default URL. The last argument is a path template whose ${versionId} placeholder appears
     * twice.
     */
    private final LauncherManifestClient launcherManifestClient = new DefaultLauncherManifestClient(
            System.getProperty("launcher.updateServer", "https://updates.example/"),
            null,
            "/launcher/versioncontrol/version",
            "launcher/versions/${versionId}/launcher-manifest-${versionId}.json"
    );
    private final LauncherManifestService launcherManifestService = new DefaultLauncherManifestService(
            launcherManifestClient,
            rootDirectory == null ? null : rootDirectory.resolve("launcher_manifest.json")
    );
    private final UpdateListener updateListener = new DefaultUpdateListener(launcherManifestService, scheduler);
    private final AppInstanceService appInstanceService = new DefaultAppInstanceService();
    /**
     * Written by messenger callbacks and read by the process-exit callback, possibly on different
     * threads. Once true, the exit callback calls restart() instead of stop().
     */
    private volatile boolean reopen = false;
    private final DevKeyApplyService devKeyApplyService = new DefaultDevKeyApplyService(
            new DefaultDevDialogService(),
            launcherManifestService,
            rootDirectory == null ? null : new DefaultDevKeyStorageService(rootDirectory.resolve("userdata").resolve("dev_key.mcrul"))
    );
    /**
     * Volatile because messenger callbacks read it on other threads.
     */
    private volatile Process launcherProcess;

    /**
     * A null frontService falls back to DefaultFrontService, which is how Main calls it. The
     * window is shown and given a first progress status before start() runs, so it is visible
     * during the update check.
     */
    public Application(FrontService frontService) {
        this.frontService = Objects.requireNonNullElseGet(frontService, DefaultFrontService::new);
        this.frontService.show();
        this.frontService.publishProgress(new Progress("Проверка обновлений", "", -1));
    }

    /**
     * Any unexpected exception from the steps below lands in the outer catch. That catch shows the
     * stack trace in a dialog and stops the application.
     */
    public void start() {
        try {
            log.info("Starting application");
            // Returns before the lock or messenger exist, so stop() runs here with messenger still
            // null.
            if (rootDirectory == null) {
                log.error("Root directory is null. Operating system is not supported");
                errorDialogService.showDialog(ErrorDialogService.OS_NOT_SUPPORTED);
                stop();
                return;
            }
            log.debug("Root directory: {}", rootDirectory.toAbsolutePath());
            devKeyApplyService.loadCacheIfExists();
            // The lock file path must be set before the already-open check and the lock call that
            // follow.
            appInstanceService.setPath(rootDirectory.resolve("userdata").resolve("lockfile.mclfl"));
            try {
                if (appInstanceService.isAppInstAlreadyOpen()) {
                    log.error("Launcher already working. No exception");
                    errorDialogService.showDialog(ErrorDialogService.LAUNCHER_ALREADY_WORKING);
                    stop();
                    return;
                }
                appInstanceService.lockAppInstance();
                // Messages are exchanged with the launched process through output and input
                // folders under userdata/messenger, encoded by the Base64 encoder service.
                messenger = new FileMessenger(
                        scheduler,
                        rootDirectory.resolve("userdata").resolve("messenger").resolve("output").toString(),
                        rootDirectory.resolve("userdata").resolve("messenger").resolve("input").toString(),
                        encoderService
                );
                // Before launch there is no process to kill; UpdateMeMessage then only sets reopen,
                // so the launcher's later exit restarts instead of stopping.
                messenger.listenMessages(message -> {
                    if (message instanceof UpdateMeMessage) {
                        log.info("Update launcher message listened!");
                        reopen = true;
                        if (launcherProcess != null) launcherProcess.destroyForcibly();
                    }
                    if (message instanceof UserConnectedMessage) {
                        log.info("User connected");
                    }
                    if (message instanceof DevKeyInputMessage) {
                        // A dev key is only handled while a live launcher process exists;
                        // otherwise the message is logged and dropped.
                        if (launcherProcess == null || !launcherProcess.isAlive()) { // Если лаунчер еще не запущен
                            log.error("Try input dev key but launcher process is null");
                            return;
                        }
                        log.info("Try input dev key");
                        // When this returns true, reopen is set before the process is killed. The
                        // exit callback then sees it and restarts rather than stops.
                        if (devKeyApplyService.askUserDevKeyIfKeyExistsExitLauncher()) {
                            reopen = true;
                            launcherProcess.destroyForcibly();
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure while checking the lock, locking, or setting up the messenger is
                // reported to the user as the launcher already running.
                log.error("Launcher already working", e);
                errorDialogService.showDialog(ErrorDialogService.LAUNCHER_ALREADY_WORKING);
                stop();
                return;
            }
            LauncherManifest launcherManifest = loadManifest();
            // loadManifest has already shown its dialog and called stop() when it returns null, so
            // nothing more is needed here.
            if (launcherManifest == null) return;
            log.info("Checking modules to compatibility");
            // The OS-filtered module list is used both for the integrity check and later for
            // building the launch command.
            List<ru.dradevik.launcher.model.Module> modules = operationSystemService.check(launcherManifest.getModules());
            log.info("Integrity checking {}", launcherManifest.getVersion());
            List<Download> downloads = integrityCheckService.checkManifest(
                    modules,
                    launcherManifest.getLibraries(),
                    launcherManifest.getJavaAgents(),
                    rootDirectory.resolve("launcher"),
                    true
            );
            // An empty list means every file passed the integrity check, and the download step is
            // skipped entirely.
            if (!downloads.isEmpty()) {
                log.info("Downloading update {}. Files to download: {}", launcherManifest.getVersion(), downloads.size());
                frontService.publishProgress(new Progress("Обновление лаунчера","", -1));
                try {
                    // Each progress update from the downloader has its status overwritten before
                    // it is forwarded to the window.
                    fileDownloadService.download(downloads, progress -> {
                        progress.setStatus("Обновление лаунчера");
                        frontService.publishProgress(progress);
                    });
                } catch (IOException e) {
                    // Any IOException during download is treated as a lost connection. The window
                    // is brought forward for the dialog, then hidden and stopped before the full
                    // stop().
                    log.error("No internet connection", e);
                    frontService.toFront();
                    errorDialogService.showDialog(ErrorDialogService.NO_INTERNET);
                    frontService.hide();
                    frontService.stop();
                    stop();
                    return;
                }
                log.info("Update was downloaded.");
            }
            frontService.publishProgress(new Progress("Запускаем лаунчер","", -1));
            // Points to the java binary in the bundled jvm folder under the root directory, with
            // the OS-specific file extension appended.
            Path javaPath = rootDirectory.resolve("jvm").resolve("bin").resolve("java" + operationSystemService.getFileExtension());
            String[] launchString = launcherStringBuilder.build(launcherManifest, javaPath, modules);
            // Assigned before launchedProcess so that messenger callbacks can see and kill the
            // process from now on.
            launcherProcess = launcher.launch(launchString);
            launchedProcess(launcherManifest, launcherProcess);
        } catch (Exception e) {
            log.error("Unknown error", e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTrace = sw.toString();
            frontService.toFront();
            errorDialogService.showDialog("Example Launcher Произошла непредвиденная ошибка.", stackTrace);
            stop();
        }
    }

    // Завершение работы лаунчера.
    public void stop() {
        // Safe to reach from any failure point, including before the lock is taken, because each
        // resource is released independently.
        log.info("Application stop");
        scheduler.stop();
        frontService.stop();
        // Мессенджер может быть еще не создан
        if (messenger != null) {
            messenger.stop();
        }
        appInstanceService.unlockAppInstance();
    }

    /**
     * Reached from the exit callback, by which point the messenger exists, so no null check is
     * made here.
     */
    public void restart() {
        log.info("Application restart");
        // Перезагрузка лаунчера.
        log.info("Application restarting...");
        messenger.stop();
        scheduler.stop();
        // The lock is released before the new instance starts, so its already-open check does not
        // reject it.
        appInstanceService.unlockAppInstance();
        if (launcherProcess != null && launcherProcess.isAlive()) {
            launcherProcess.destroyForcibly();
        }
        // The same front window is reused and shown again by the new instance's constructor. This
        // instance never calls frontService.stop() on this path.
        new Application(frontService).start();
    }

    /**
     * Starts update polling, then registers two callbacks: one hides the window once the launcher
     * shows itself, the other handles process exit.
     */
    private void launchedProcess(@NonNull LauncherManifest manifest, @NonNull Process process) {
        log.info("Launcher is launchd :)");
        checkUpdate(manifest);
        launcherProcessListener.listenExitAndShowSplashScreen(process, s -> {
            // Закрываем окно
            frontService.hide();
        }, output -> {
            log.info("Launcher finished work");
            // The error dialog appears only for exit codes other than 0, -1 and 1 with non-blank
            // output. For example, exit code 2 with text shows it, while exit code 1 never does.
            if (process.exitValue() != 0 && process.exitValue() != -1 && process.exitValue() != 1 && !output.isBlank()) {
                log.error("Unknown error when launcher is working {} \n {}", process.exitValue(), output);
                errorDialogService.showDialog("Ошибка при работе лаунчера", output);
            }
            log.info("Check and installing update.");
            // A pending update is installed after the process exits and before choosing between
            // restart and stop, so a restart picks up the new files.
            updateInstaller.installIfExists(rootDirectory);
            if (reopen) {
                restart();
            } else {
                stop();
            }
        });
    }

    /**
     * Each new manifest found is installed at once. A NewUpdateMessage carrying its version is
     * then sent to the running launcher over the messenger.
     */
    private void checkUpdate(@NonNull LauncherManifest manifest) {
        log.info("Starting update listener.");
        updateListener.listen(manifest, newManifest -> {
            log.info("New update listened! {}", newManifest.getVersion());
            log.info("Installing new update.");
            updateInstaller.installNewUpdate(newManifest, rootDirectory);
            messenger.sendMessage(new NewUpdateMessage("NewUpdateMessage", newManifest.getVersion()));
        });
    }

    /**
     * Returns the cached manifest, or fetches and caches the current one. Server errors and
     * cache-write errors each show their own dialog, stop the application and return null. Other
     * exceptions propagate to start()'s outer catch.
     */
    private LauncherManifest loadManifest() {
        try {
            return launcherManifestService.getCachedLauncherManifestOrGetActualIfCacheNotExistsAndSave();
        } catch (LauncherManifestClientServerResponseIsNotSuccessfulException | LauncherManifestClientServerErrorException e) {
            log.error("Error when trying download server manifest. Since there is no local manifest, the launcher cannot be launched.", e);
            frontService.toFront();
            errorDialogService.showDialog(ErrorDialogService.NO_INTERNET);
            frontService.hide();
            frontService.stop();
            stop();
        } catch (LauncherManifestServiceCreateCacheException e) {
            log.error("Error when trying save to cache actual manifest", e);
            frontService.toFront();
            errorDialogService.showDialog(ErrorDialogService.FILE_EXCEPTION);
            frontService.hide();
            frontService.stop();
            stop();
        }
        return null;
    }
}
