/*
 * Reads an MP4 with mp4parser to get video size, bitrate and duration, then works out scaled
 * dimensions, a target bitrate and an estimated output size. The constructor rejects files without
 * an mp4a audio sample entry, an avc1 video sample entry, or a track with non-zero width and
 * height, and it always closes the IsoFile. isUnderSizeLimit compares the estimate with a 50 MiB
 * cap, and VideoValidator uses it to accept or reject a file.
 */
package com.brirorix.instateam.video;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;

import java.io.IOException;
import java.util.List;

public class VideoInfo {

    /**
     * Pixel size from the last track with non-zero width and height, truncated to int.
     */
    public int width;
    public int height;
    /**
     * Holds seconds (duration / timescale) during the track loop and is only multiplied by 1000
     * into milliseconds after it; each track overwrites it, so the last track's value wins.
     */
    float durationMs;
    /**
     * Bits per second of the chosen video track, rounded down to a multiple of 100000.
     */
    int bitrate;
    int targetBitrate;
    int scaledWidth;
    int scaledHeight;
    long estimatedSize;
    private long totalSampleBytes = 0;
    private long nonVideoBytes = 0;


    /**
     * The whole parse sits in try/finally so the IsoFile is closed even when a check throws.
     */
    VideoInfo(String mp4Path) throws IOException {
        IsoFile dataSource = new IsoFile(mp4Path);
        try {
        List<Box> trackBoxes = Path.getPaths(
                dataSource,
                "/moov/trak/");
        boolean hasVideo = false;
        boolean hasAudio = false;

        // Only the first mp4a sample entry is looked up; without one the else branch throws
        // IllegalArgumentException.
        Box audioTrackBox = Path.getPath(
                dataSource,
                "/moov/trak/mdia/minf/stbl/stsd/mp4a/");
        hasAudio = audioTrackBox != null;

        if (hasAudio) {
            Box videoTrackBox = Path.getPath(
                    dataSource,
                    "/moov/trak/mdia/minf/stbl/stsd/avc1/");
            hasVideo = videoTrackBox != null;

            TrackHeaderBox videoTrackHeaderBox = null;
            for (Box trackBox : trackBoxes) {
                TrackBox track = (TrackBox) trackBox;
                long trackSize = 0;
                long trackDuration;
                try {
                    MediaBox mdia = track.getMediaBox();
                    MediaHeaderBox mdhd = mdia.getMediaHeaderBox();
                    // Adds up every sample size to get the track's byte count.
                    for (long size : mdia.getMediaInformationBox().getSampleTableBox().getSampleSizeBox().getSampleSizes()) {
                        trackSize += size;
                    }
                    trackDuration = mdhd.getDuration();
                    durationMs = (float) trackDuration / (float) mdhd.getTimescale();
                    // Reuses trackDuration to hold bits per second: 8 × bytes / seconds, for
                    // example 1,000,000 bytes over 8 s gives 1,000,000.
                    trackDuration = (int) ((8 * trackSize) / durationMs);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                TrackHeaderBox trackHeaderBox = track.getTrackHeaderBox();
                // Tracks with a zero width or height count toward nonVideoBytes; the rest set
                // bitrate and become the chosen video header.
                if (!((trackHeaderBox.getWidth() == 0) || (trackHeaderBox.getHeight() == 0))) {
                    // Integer division rounds down, so 1,234,567 becomes 1,200,000.
                    bitrate = (int) (trackDuration / 100000 * 100000);
                    targetBitrate = bitrate;
                    totalSampleBytes += trackSize;
                    videoTrackHeaderBox = trackHeaderBox;
                } else {
                    nonVideoBytes += trackSize;
                }
            }
            // No track had both dimensions non-zero, so there is nothing to measure.
            if (videoTrackHeaderBox == null) {
                throw new RuntimeException("video file cannot processed");
            }
            Matrix matrix = videoTrackHeaderBox.getMatrix();
            // Rotation is detected but not applied to the size estimate
            int rotationDegressCcw = 0;
            if (matrix.equals(Matrix.ROTATE_90) || matrix.equals(Matrix.ROTATE_270)) {
                rotationDegressCcw = 90;
            } else if (matrix.equals(Matrix.ROTATE_180)) {
                rotationDegressCcw = 180;
            }
            width = (int) videoTrackHeaderBox.getWidth();
            height = (int) videoTrackHeaderBox.getHeight();

            // Checked after width and height are set, so a file with a sized track but no avc1
            // entry still fails here.
            if (!hasVideo) {
                throw new RuntimeException("video file cannot processed");
            }

            scaledWidth = width;
            scaledHeight = height;
            durationMs *= 1000;

            boolean bitrateSet = false;
            // Caps targetBitrate at 900000 while bitrate keeps the measured value.
            if (bitrate > 900000) {
                bitrateSet = true;
                targetBitrate = 900000;
            }

            boolean sizeSet = false;
            // Scales so the longer side becomes 640: 1920x1080 gives scale 0.3333 and 640x360. A
            // non-zero bitrate is cut by the same scale but by no more than half, so 900000
            // becomes 450000.
            if (width > 640 || height > 640) {
                sizeSet = true;
                float scale = 640.0f / (width > height ? width : height);
                scaledWidth *= scale;
                scaledHeight *= scale;
                if (bitrate != 0) {
                    targetBitrate *= Math.max(0.5f, scale);
                }
            }
            // Sizes are snapped to multiples of 16 only when a cap applied, so 640x360 becomes
            // 640x352.
            if (bitrateSet || sizeSet) {
                scaledWidth = roundTo(scaledWidth);
                scaledHeight = roundTo(scaledHeight);
            }

            AudioVideoTotalSize();
        } else {
            throw new IllegalArgumentException("Not valid video file");
        }
        } finally {
            dataSource.close();
        }
    }

    /**
     * Rounds to the nearest multiple of 16, with a remainder of exactly 8 going down: 110 gives
     * 112, 100 gives 96 and 360 gives 352.
     */
    private int roundTo(int x) {
        int reminder = x % 16;
        if (reminder == 0) {
            return x;
        }
        if (reminder <= 8) {
            return x - reminder;
        } else {
            return (x + (16 - reminder));
        }
    }

    /**
     * Divides targetBitrate by 8, multiplies by the duration in seconds and adds nonVideoBytes,
     * then adds 16 bytes for each full 32768. With targetBitrate 800000, 10000 ms and 200,000
     * non-video bytes the total is 1,200,000 and the estimate 1,200,576. It must run after
     * durationMs has been converted to milliseconds.
     */
    void AudioVideoTotalSize() {
        int audioBitrate = targetBitrate / 8;
        long audioBytes = (long) (audioBitrate * durationMs / 1000);
        long videoSize = nonVideoBytes + audioBytes;
        videoSize += videoSize / (32 * 1024) * 16;
        estimatedSize = videoSize;
    }

    /**
     * The cap is 52,428,800 bytes, and an estimate equal to it is rejected.
     */
    boolean isUnderSizeLimit() {
        int MAX_FILE_SIZE_MB = 50;
        int KB_IN_MB = 1024;
        int BYTES_IN_KB = 1024;
        int MAX_FILE_SIZE_BYTES = MAX_FILE_SIZE_MB * BYTES_IN_KB * KB_IN_MB;
        if (estimatedSize < MAX_FILE_SIZE_BYTES) {
            return true;
        }
        return false;
    }
}
