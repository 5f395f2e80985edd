/*
 * Uploads a file as an OkHttp request body while reporting how much has been sent. writeTo copies
 * the file into the sink in 4096-byte chunks and, before each chunk, posts a ProgressUpdater to
 * the main thread, which turns the bytes already written into a percentage for the listener.
 */
package com.brirorix.instateam.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressFileBody extends RequestBody {

    private File file;
    private ProgressListener listener;
    private String mediaType;

    public ProgressFileBody(String mediaType, File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
        this.mediaType = mediaType;
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long totalBytes = file.length();
        byte[] buffer = new byte[4096];
        FileInputStream stream = new FileInputStream(file);
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            int nread;
            long progress = 0;
            // Progress is posted before the chunk is counted, so reads that fill the buffer on a
            // 10000-byte file report 0, 40 and 81. An empty file posts nothing.
            while ((nread = stream.read(buffer)) != -1) {
                handler.post(new ProgressUpdater(progress, totalBytes));
                progress += nread;
                sink.write(buffer, 0, nread);
            }
        }
        finally {
            stream.close();
        }
    }

    private class ProgressUpdater implements Runnable {
        private long bytesWritten;
        private long totalBytes;

        public ProgressUpdater(long writtenBytes, long totalBytes) {
            this.bytesWritten = writtenBytes;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run() {
            // Runs on the main thread. totalBytes is nonzero here because a zero-length file never
            // enters the posting loop.
            listener.onProgress((int) ((100L * bytesWritten) / totalBytes));
        }
    }

    public interface ProgressListener {
        void onProgress(int percent);
    }
}
