/*
 * Downloads artifacts to their target paths, one at a time or as a parallel batch, and reports
 * progress as Progress events. The batch method runs the single-artifact download on a bounded
 * pool of virtual threads. It adds each task's per-update byte counts into one shared total and
 * waits on a latch before reporting FINISHED. A single download skips a file whose SHA-1 already
 * matches. Otherwise it streams into a temp file, checks the hash and only then copies the result
 * over the target, making up to maxRetryCount attempts. calculateProgress builds the figures for
 * both per-file and aggregate events.
 */
package ru.dradevik.launcher.service.impl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import ru.dradevik.launcher.model.Download;
import ru.dradevik.launcher.model.Progress;
import ru.dradevik.launcher.service.FileDownloadService;
import ru.dradevik.launcher.service.FileService;

@Slf4j
@AllArgsConstructor
public class DefaultFileDownloadService implements FileDownloadService {
    /**
     * Hashes both existing targets and freshly downloaded temp files.
     */
    private FileService fileService;
    /**
     * Size of the read buffer in observableTransferTo, so each progress event covers at most this
     * many bytes.
     */
    private int bufferSize;
    /**
     * Total attempts per artifact, not extra retries: with 3 the URL is fetched at most three
     * times.
     */
    private int maxRetryCount;
    /**
     * Upper bound on how many artifacts of a batch download at the same moment.
     */
    private int multiThreadsCount;

    /**
     * Status id carried by every Progress event this class emits.
     */
    private static final String DOWNLOADING_STATUS_ID = "DOWNLOADING";

    @Override
    public void download(@NonNull List<Download> artifacts, @NonNull Consumer<Progress> progressListener) throws InterruptedException, IOException {
        AtomicReference<Exception> exceptionRef = new AtomicReference<>();

        // One count per artifact. An empty list gives a zero latch, so await returns at once and
        // FINISHED is reported with no work done.
        CountDownLatch latch = new CountDownLatch(artifacts.size());

        // Sum of the declared sizes, used as the denominator of the aggregate percent.
        long totalFilesSize = artifacts.stream()
                .map(Download::getSize)
                .mapToLong(Long::longValue)
                .sum();

        long nanoStartTime = System.nanoTime();

        // Shared counter updated from several pool threads.
        AtomicLong totalTransferred = new AtomicLong();

        // Closing the executor at the end of this block waits for submitted tasks, so tasks still
        // running after a failure finish before the exception leaves.
        try (var executorService = createExecutorService()) {
            for (var artifact : artifacts) {
                executorService.execute(() -> {
                    try {
                        download(artifact, (progress) -> {
                            // Every per-file event adds its byte delta to the shared total, so the
                            // aggregate reflects all threads. EXISTS adds a whole file size and
                            // RETRY subtracts a failed attempt's bytes.
                            long transferred = totalTransferred.addAndGet(progress.getTransferredPerProgressUpdate());
                            progressListener.accept(calculateProgress(totalFilesSize, transferred, nanoStartTime, progress.getTransferredPerProgressUpdate()));
                        });
                        latch.countDown();
                    } catch (Exception e) {
                        exceptionRef.compareAndSet(null, e);
                        // Draining the latch wakes the waiting caller at once instead of after the
                        // other artifacts, and their later countDown calls on a zero latch do
                        // nothing.
                        while (latch.getCount() > 0) { // all multi tasks must be released
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Interrupts running downloads, and rawDownload turns a socket closed by interrupt
                // into InterruptedException.
                executorService.shutdownNow();
                throw e;
            }

            var exception = exceptionRef.get();
            if (exception != null) {
                throw new IOException("Error during download", exception);
            }

            // Reached only when every artifact succeeded: percent 1 and every other figure zero.
            progressListener.accept(new Progress(DOWNLOADING_STATUS_ID, "FINISHED", 1, 0, 0, 0, 0, 0, 0));
        }
    }

    @Override
    public void download(@NonNull Download artifact, @NonNull Consumer<Progress> progressListener) throws IOException, InterruptedException {
        var path = artifact.getPath();
        // The URL is parsed before the null checks, so a malformed string fails here with
        // MalformedURLException, which is an IOException.
        var url = new URL(artifact.getUrl());

        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(url, "url");

        try {
            // A true result means the target exists and its hash equals the expected SHA-1
            // case-sensitively, so the network is not touched.
            if (createDirectoriesOrCheckForSha1(path, artifact.getSha1())) {
                log.warn("Artifact {} with sha1 {} already exists", path.getFileName(), artifact.getSha1());
                // The full size goes in the per-update byte field, so the batch total counts the
                // skipped file as transferred.
                progressListener.accept(new Progress(DOWNLOADING_STATUS_ID, "EXISTS", 1, 0, 0, 0, 0, 0, artifact.getSize()));
                return;
            }
        } catch (IOException e) {
            throw new IOException("Unknown error when try access to downloading file", e);
        }
        var fileName = path.getFileName().toString();
        // The random UUID keeps parallel downloads of same-named files from sharing a temp file,
        // and each retry writes this same temp file from the start.
        var tempFile = Files.createTempFile("mcrul_download_artifact", fileName + UUID.randomUUID());
        Files.createDirectories(tempFile.getParent());

        for (int i = 0; i < maxRetryCount; i++) {
            // Bytes from a failed attempt are reported in the RETRY event as a negative count, so
            // a running total drops them.
            var transferred = new AtomicLong();
            try {
                log.info("Downloading artifact {}", path.getFileName());
                rawDownload(tempFile, url, progress -> {
                    progress.setCurrent(fileName);
                    progressListener.accept(progress);
                    transferred.addAndGet(progress.getTransferredPerProgressUpdate());
                });
                var expectedSha1 = artifact.getSha1();
                if (expectedSha1 != null && !expectedSha1.isEmpty()) {
                    var actualSha1 = fileService.calculateSha1(tempFile);
                    // Unlike the skip check, this comparison ignores case, and a hash that cannot
                    // be computed counts as a mismatch and leads to another attempt.
                    if (actualSha1 == null || !actualSha1.equalsIgnoreCase(expectedSha1)) {
                        throw new IOException("SHA-1 mismatch for artifact " + fileName + ": expected " + expectedSha1 + ", got " + actualSha1);
                    }
                }
                // The target is replaced only after verification, so a failed attempt never
                // overwrites it.
                Files.copy(tempFile, path, StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(tempFile);
                log.info("Downloaded artifact {}", path.getFileName());
                return;
            } catch (IOException e) {
                // On the last attempt the temp file is removed and the error escapes, while
                // earlier failures emit RETRY and loop.
                if (i == maxRetryCount - 1) {
                    Files.deleteIfExists(tempFile);
                    throw new IOException("After attempts have expired", e);
                }
                progressListener.accept(new Progress(DOWNLOADING_STATUS_ID, "RETRY", 0, 0, 0, 0, 0, 0, -transferred.get()));
                log.error("Failed to download artifact. Retry № {}", i, e);
            }
        }
        // Reached only with a retry count of zero or less.
        Files.deleteIfExists(tempFile);
    }

    private void rawDownload(@NonNull Path path, @NonNull URL url, @NonNull Consumer<Progress> progressListener) throws IOException, InterruptedException {
        var connection = url.openConnection();
        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(path.toAbsolutePath().toString())) {
            var fileName = path.getFileName().toString();
            // URLConnection gives -1 when no length is sent, and that value is passed on as the
            // file size.
            observableTransferTo(inputStream, outputStream, connection.getContentLength(), (progress) -> {
                progress.setCurrent(fileName);
                progressListener.accept(progress);
            });
        } catch (SocketException e) {
            // Maps this message to InterruptedException so cancellation leaves download, which
            // catches only IOException, instead of being retried.
            if ("Closed by interrupt".equals(e.getMessage())) {
                throw new InterruptedException();
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns true only when the file exists and its hash matches. A missing file gets its parent
     * directories created and returns false, and an existing file with no expected hash also
     * returns false, so it is fetched again.
     */
    private boolean createDirectoriesOrCheckForSha1(@NonNull Path path, String fileSha1) throws IOException {
        if (!Files.exists(path)) {
            if (Files.exists(path.getParent())) {
                return false;
            }
            Files.createDirectories(path.getParent());
        } else if (fileSha1 != null && !fileSha1.isEmpty()) {
            var sha1 = fileService.calculateSha1(path);
            return sha1 != null && sha1.equals(fileSha1);
        }
        return false;
    }

    private void observableTransferTo(@NonNull InputStream in, @NonNull OutputStream out, long fileSize, @NonNull Consumer<Progress> progressListener) throws IOException {
        long startTime = System.nanoTime();
        long transferred = 0L;
        byte[] buffer = new byte[bufferSize];
        int read;
        // read returns -1 at end of stream, and every chunk before that, even a zero-length one,
        // is written and reported.
        while ((read = in.read(buffer, 0, bufferSize)) >= 0) {
            out.write(buffer, 0, read);
            // The running count saturates at Long.MAX_VALUE instead of wrapping to a negative
            // value.
            if (transferred < Long.MAX_VALUE) {
                try {
                    transferred = Math.addExact(transferred, read);
                } catch (ArithmeticException ignore) {
                    transferred = Long.MAX_VALUE;
                }
            }
            progressListener.accept(calculateProgress(fileSize, transferred, startTime, read));
        }
    }

    private Progress calculateProgress(long totalFileSize, long totalTransferred, long nanoStartTime, long transferredPerTick) {
        // For 5,000,000 of 10,000,000 bytes after 2 s: percent 0.5, speed 2,500,000 B/s reported
        // as 20 Mbit/s, and remaining time 5,000,000 / 2,500,000 = 2 s.
        double percent = (double) totalTransferred / totalFileSize;
        double speed = totalTransferred / ((System.nanoTime() - nanoStartTime) / 1_000_000_000.0); // bytes per second
        // With no bytes transferred yet the speed is zero, and the estimate is Integer.MAX_VALUE.
        int estimatedTimeRemaining = speed > 0 ? (int) ((totalFileSize - totalTransferred) / speed) : Integer.MAX_VALUE;
        return new Progress(DOWNLOADING_STATUS_ID, "PROGRESS", percent, totalTransferred, (totalFileSize - totalTransferred), totalFileSize, (speed * 8) / 1_000_000.0, estimatedTimeRemaining, transferredPerTick);
    }

    private ExecutorService createExecutorService() {
        log.trace("Created executor service for {} virtual threads", multiThreadsCount);
        // A fixed pool of virtual threads lets at most multiThreadsCount run at once, and
        // newFixedThreadPool throws IllegalArgumentException for a count below one.
        return Executors.newFixedThreadPool(multiThreadsCount, Thread.ofVirtual().factory());
    }

}
