package com.zenvira.whitenoise.market.WebClient;

import com.zenvira.library.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/* Request body that streams a file to the sink and reports the running total of
    bytes written to a progress listener. */
public class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(int percents, long current, long total);
    }

    /**
     * Static, so it applies to every upload. It sleeps after each 2048-byte chunk: a 1 MiB file is
     * 512 chunks, about 10.24 s at 20 ms.
     */
    private static boolean throttleEnabled = false;
    private static int throttleMillis = 20;

    private File file;
    private ProgressListener progressListener;
    private MediaType mediaType;

    public ProgressRequestBody(final MediaType mediaType, final File file) {
        this.file = file;
        this.mediaType = mediaType;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        // Total bytes this body will write to the sink.
        long total = file.length();
        // We create a buffer here for bookkeeping.
        byte[] buffer = new byte[2048];
        // Create a stream to read from the file.
        FileInputStream in = new FileInputStream(file);

        try {
            // We'll use this to track our total for progress.
            long uploaded = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                uploaded += read;
                // Write this buffer chunk to the sink.
                sink.write(buffer, 0, read);
                // 100 * uploaded is computed in long before the division, e.g. 1024 of 4096 gives
                // 25. An empty file never enters the loop, so total is never a zero divisor here.
                if(progressListener != null) {
                    // Calc percents and call the listener.
                    progressListener.onProgress((int)(100 * uploaded / total), uploaded, total);
                }
                if(throttleEnabled) {
                    Thread.sleep(throttleMillis);
                }
            }
        }
        catch(Exception e) {
            // Errors, including an interrupted sleep, are logged and rethrown, so the upload fails.
            Log.e("ProgressRequestBody", "Exception writing file: " + e.getMessage());
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        finally {
            in.close();
        }
    }

    public void setProgressListener(final ProgressListener listener) {
        this.progressListener = listener;
    }
}
