/*
 * Fetches the server's status page in doInBackground, strips its tags and splits the comma list
 * into TrackMetadata. Any failure calls the listener's onError on the worker thread and yields
 * empty metadata, which onPostExecute still hands to onMetadata on the main thread unless the task
 * was cancelled.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's server in the background: listeners, status,
 * bitrate and the song on the air. A failure is reported to the listener with a code (-1 the
 * server can't be read, -3 the page is not a status page), then the empty metadata is delivered.
 */
final class LocalTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements MetadataTask {
    private StreamStatusListener listener;

    LocalTrackInfoTask(StreamStatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return failed(url, -1);
                }
                // The page is read as UTF-8 and its lines are joined with no separator.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                for (String line; (line = in.readLine()) != null; ) {
                    page.append(line);
                }
                in.close();
                // "<html><body>current,status,peak,max,unique,bitrate,song title</body></html>"
                String body = page.toString().replaceAll("<[^>]*>", "");
                // The limit of 7 leaves commas in the song title intact: "1,1,5,50,3,128,A, B"
                // gives the title "A, B".
                String[] fields = body.split(",", 7);
                if (fields.length < 7) {
                    return failed(url, -3);
                }
                // Arguments go in the order of fields 1, 0, 4, 2, 3 and 5, then the raw song text,
                // untrimmed.
                return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            // A numeric field that won't parse counts as a page that is not a status page.
            return failed(url, -3);
        } catch (IOException e) {
            return failed(url, -1);
        }
    }

    private TrackMetadata failed(String url, int code) {
        if (listener != null) {
            listener.onError(url, code);
        }
        return TrackMetadata.empty();
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A cancelled task delivers nothing, even if its lookup finished.
        if (!isCancelled() && listener != null) {
            listener.onMetadata(metadata);
        }
    }
}
