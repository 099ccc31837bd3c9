package id.norlavan.kacapisuling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's server status from the Shoutcast page 7.html beside the stream. A page
 * it cannot read is reported through onPathResolved, and the empty status is loaded instead, so
 * the info dialog still opens.
 */
final class ShoutcastMetadataTask extends MetadataLoadTask<String, ShoutcastInfo> {
    interface Callback {
        /** Called on the main thread. */
        void onTrackLoaded(ShoutcastInfo info);

        /** Called on the task's thread: type -1 when the page cannot be fetched, -3 when it does not parse. */
        void onPathResolved(String path, int type);
    }

    private final Callback callback;

    ShoutcastMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override protected ShoutcastInfo doInBackground(String... uris) {
        String uri = uris[0];
        String page;
        try {
            page = fetchStatusPage(uri);
        } catch (IOException e) {
            callback.onPathResolved(uri, -1);
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            callback.onPathResolved(uri, -3);
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override protected void onPostExecute(ShoutcastInfo info) {
        callback.onTrackLoaded(info);
    }

    /**
     * The page is <scheme://host:port>/7.html of the stream's server. Shoutcast sends the stream
     * itself instead to clients that do not look like a browser, so a browser User-Agent goes
     * along, and at most 8 KB are read.
     */
    private static String fetchStatusPage(String uri) throws IOException {
        URL stream = new URL(uri);
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((out.size() < 8192) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page reads "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>", where the song title may hold commas.
     * Null when the page is not like that.
     */
    private static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
