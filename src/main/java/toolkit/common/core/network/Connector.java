/*
 * Sends form-encoded HTTP requests to a base URL taken from the app's manifest meta-data, and
 * passes each parsed JSON reply to a callback on the calling thread. It also keeps downloaded
 * files in an on-disk cache. One shared instance holds the venue id in userUid, and three methods
 * read it: requestWithFlag adds it as uuid, getCachedFile picks its cache folder from it, and
 * reset deletes that folder's files before clearing it. Files fetched while no id is set go to the
 * "shared" folder, which reset never empties.
 */
package toolkit.common.core.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP helper. Requests are form POSTs to the gateway named by the manifest meta-data
 * net.melronex.appcore.BaseUrl; they run on the calling thread, and the callback gets the reply's
 * error text (or null) with the whole reply. The venue set with setUserUid is named (uuid) in
 * every request that names none. Images are downloaded once into the cache dir, in a folder of
 * that venue, which reset drops again.
 */
public class Connector {

    public enum Method { POST }

    public interface ResponseCallback {
        void onResponse(String error, JSONObject response);
    }

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Created lazily by getInstance, which is synchronized so that two threads calling it together
     * cannot each build their own instance.
     */
    private static Connector instance;

    private boolean showProgress;
    /**
     * Null means no venue: requests then carry no uuid, and cached files go to the "shared"
     * folder.
     */
    private String userUid;

    public static synchronized Connector getInstance() {
        if (instance == null) {
            instance = new Connector();
        }

        return instance;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public void request(Context context, Method method, String path, HashMap<String, String> params, ResponseCallback callback) {
        requestWithFlag(context, method, path, params, false, callback);
    }

    /**
     * With appScoped the request also names the app (bid), for commands the server answers per app.
     */
    public void requestWithFlag(Context context, Method method, String path, HashMap<String, String> params, boolean appScoped, ResponseCallback callback) {
        StringBuilder body = new StringBuilder();
        // Works on a copy, so adding bid or uuid never changes the caller's map, which must not be
        // null. The containsKey checks let explicit values win: if params already holds uuid "X",
        // "X" is sent instead of userUid.
        HashMap<String, String> fields = new HashMap<>(params);

        if (appScoped && !fields.containsKey("bid")) {
            fields.put("bid", context.getPackageName());
        }

        if (userUid != null && !fields.containsKey("uuid")) {
            fields.put("uuid", userUid);
        }

        JSONObject response;

        try {
            // Null values are dropped, and each key and value is URL-encoded, so {"q": "a b", "x":
            // null} becomes "q=a+b". Pairs come out in HashMap order, so that order is not fixed.
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (entry.getValue() != null) {
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }

            // The path is joined with "/", so a base URL that already ends in "/" yields a double
            // slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl(context) + "/" + path).openConnection();
            connection.setRequestMethod(method.name());
            connection.setDoOutput(true);
            // Waits at most 10 s to connect and 30 s for data. Expiry throws
            // SocketTimeoutException, an IOException, so it ends in the requestError callback.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // Closing the stream finishes the body before getResponseCode sends the request and
            // reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }

            // Replies with status 400 or above are read from the error stream, so a JSON error
            // body from the server is still parsed. A null error stream gives empty text, which
            // fails parsing below and is reported as connector_noJson.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            connection.disconnect();

            try {
                // Any text that is not a JSON object, such as "[]" or an HTML page, gets the
                // noJson message and a null response.
                response = new JSONObject(text);
            } catch (JSONException e) {
                callback.onResponse(context.getString(R.string.connector_noJson), null);
                return;
            }
        } catch (IOException e) {
            Log.e(Connector.class.getName(), "Request failed: " + e, e);
            callback.onResponse(context.getString(R.string.connector_requestError), null);
            return;
        }

        // {"error": null} or a missing key gives a null error, and {"error": "Bad"} gives "Bad".
        // The full response is passed even when an error is set, so callers must test the error
        // first.
        String error = response.has("error") && !response.isNull("error") ? response.optString("error") : null;
        callback.onResponse(error, response);
    }

    /**
     * Returns the path of the local copy of url for this version, downloading it when missing, or
     * null when it cannot be had.
     */
    public String getCachedFile(Context context, String url, Date version) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        File folder = new File(context.getCacheDir(), "images/" + (userUid != null ? userUid : "shared"));
        // The name is the URL's hash in hex, then "_", then the version's epoch millis; a version
        // at 1500 ms gives "<hash>_1500", and a null version gives "_0". A newer version gets a
        // new name and is downloaded again, while older copies stay on disk.
        File file = new File(folder, Integer.toHexString(url.hashCode()) + "_" + (version != null ? version.getTime() : 0));

        // A hit returns at once without opening a connection.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            // Only status 200 is accepted; any other code gives null, and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }

            byte[] data;

            try (InputStream in = connection.getInputStream()) {
                data = readAll(in);
            }

            // The mkdirs result is ignored; if the folder cannot be made, FileOutputStream throws
            // and the method returns null.
            folder.mkdirs();
            // Writing to ".part" first and then renaming means an interrupted write never leaves a
            // truncated file under the name the exists check accepts.
            File part = new File(folder, file.getName() + ".part");

            try (OutputStream out = new FileOutputStream(part)) {
                out.write(data);
            }

            // If the rename fails, the method returns null and the data stays in the ".part" file.
            return part.renameTo(file) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            Log.e(Connector.class.getName(), "Unable to fetch " + url + ": " + e, e);
            return null;
        }
    }

    /**
     * Forgets the venue and drops the images cached for it.
     */
    public void reset(Context context) {
        // Deletes only plain files directly inside the venue's folder; the "shared" folder is left
        // alone.
        if (userUid != null) {
            File[] files = new File(context.getCacheDir(), "images/" + userUid).listFiles();

            // listFiles returns null when the folder does not exist, and the empty array then
            // makes the loop a no-op.
            for (File file : files != null ? files : new File[0]) {
                file.delete();
            }
        }

        // Cleared only after deleting, because the folder path is built from the old id.
        userUid = null;
    }

    private static String getBaseUrl(Context context) throws IOException {
        try {
            // A missing package is wrapped as an IOException, so requestWithFlag reports it
            // through its usual requestError callback.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("net.melronex.appcore.BaseUrl");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads in 8 KB chunks until read returns -1 and keeps the whole body in memory; closing the
     * stream is up to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;

        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }

        return out.toByteArray();
    }
}
