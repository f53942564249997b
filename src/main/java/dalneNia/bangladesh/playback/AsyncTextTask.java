package dalneNia.bangladesh.playback;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the SHOUTcast server that a stream URL names, and hands the
 * stream's status to a LoadListener. A page that cannot be read or used is reported to
 * onError, then onMetadata gets null.
 */
public final class AsyncTextTask extends AsyncTask<String, Void, Object[]> implements AsyncTrackTask {
    static final int ERROR_IO = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;
    /** A status page is a few hundred bytes; reading stops here should the URL answer with audio. */
    private static final int MAX_LENGTH = 16 * 1024;

    private LoadListener listener;

    public AsyncTextTask(LoadListener listener) {
        this.listener = listener;
    }

    /** The result: { stream URL, StreamMetadata or null, error code }. */
    @Override
    protected Object[] doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast servers answer a browser with the page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new Object[] {url, null, code};
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while (text.size() < MAX_LENGTH && (n = in.read(buffer)) != -1 && !isCancelled()) {
                    text.write(buffer, 0, n);
                }
            }
            StreamMetadata metadata = StreamMetadata.parse(text.toString("ISO-8859-1"));
            return new Object[] {url, metadata, metadata == null ? ERROR_NOT_STATUS_PAGE : 0};
        } catch (IOException e) {
            return new Object[] {url, null, ERROR_IO};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        if (listener != null && !isCancelled()) {
            int code = (Integer) result[2];
            if (code != 0) {
                listener.onError((String) result[0], code);
            }
            listener.onMetadata((StreamMetadata) result[1]);
        }
    }
}
