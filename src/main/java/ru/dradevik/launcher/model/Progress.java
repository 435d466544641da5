/*
 * Holds the state of a transfer (status text, current item, fraction done, byte counts, speed and
 * remaining time) and renders it as one fixed-width line. Lombok supplies accessors, equality and
 * the no-args and all-args constructors. The shorter constructors set only the text fields and
 * percent.
 */
package ru.dradevik.launcher.model;

import java.text.DecimalFormat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Progress {
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.#");

    private String status;
    private String current;
    private double percent;

    /**
     * In the bytes
     */
    private long downloaded;
    private long remaining;
    private long size;

    /**
     * In bytes per second
     */
    private double speed;
    private double remainingTime;

    private long transferredPerProgressUpdate;

    /**
     * Sets current to empty and percent to -1, which toString prints as -100.0%; the byte counters
     * stay 0.
     */
    public Progress(@NonNull String status) {
        this.status = status;
        this.current = "";
        this.percent = -1d;
    }

    public Progress(@NonNull String status, @NonNull String current) {
        this.status = status;
        this.current = current;
        this.percent = -1d;
    }

    public Progress(@NonNull String status, @NonNull String current, double percent) {
        this.status = status;
        this.current = current;
        this.percent = percent;
    }

    /**
     * Copies every field except transferredPerProgressUpdate, which restarts at 0 in the copy.
     */
    public Progress(@NonNull Progress progress) {
        this(progress.getStatus(), progress.getCurrent(), progress.getPercent(),
                progress.getDownloaded(), progress.getRemaining(),
                progress.getSize(), progress.getSpeed(), progress.getRemainingTime(), 0);
    }

    @Override
    public String toString() {
        // Percent is stored as a fraction, so 0.425 becomes 42.5%; the default locale may print a
        // comma as the separator.
        String percentString = String.format("%.1f", this.percent * 100) + "%";
        // Bytes are divided by one million, so 2_500_000 prints as 2.5.
        String downloadedString = String.format("%.1f", this.downloaded / 1_000_000d);
        String sizeString = String.format("%.1f", this.size / 1_000_000d);
        String speedString = String.format("%.1f", this.speed / 1_000_000d);
        String remainingTimeString = String.format("%.1f", this.remainingTime);

        // Fixed field widths keep successive progress lines aligned in columns.
        return String.format("%-6s (%6s/%6s) %8s mb/s | Remaining: %6s sec", percentString, downloadedString, sizeString, speedString, remainingTimeString);
    }
}
