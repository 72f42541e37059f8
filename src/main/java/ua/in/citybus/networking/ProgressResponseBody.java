/*
 * Wraps an OkHttp response body so that every read through its source reports three things to a
 * ProgressListener: the running byte count, the body's content length and whether the end was
 * reached.
 */
package ua.in.citybus.networking;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private ResponseBody body;
    private ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytes = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws java.io.IOException {
                long bytesRead = super.read(sink, byteCount);
                if (bytesRead != -1) {
                    totalBytes += bytesRead;
                }
                if (listener != null) {
                    // The total size comes from the wrapped body and is -1 when unknown. The
                    // end-of-stream call passes done as true and leaves the total unchanged.
                    listener.onProgress(totalBytes, body.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }

    @Override
    public BufferedSource source() {
        // Cached, so every caller shares one stream and one running count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    public interface ProgressListener {
        void onProgress(long totalBytes, long totalSize, boolean done);
    }
}
