package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Plain stand-in for the push messaging service (the cloud messaging client that gives the device
 * a token and delivers what the app's server pushes to it), which cannot be had here. The token is
 * made once per install and kept in the app's preferences; push hands a payload (an order
 * notification as the server pushes it) to the receiver the app set, on the main thread, as the
 * service would.
 */
public class PushMessaging {

    public interface Receiver {
        void onMessageReceived(JSONObject payload);
    }

    private static Receiver receiver;

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);

        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }

        return token;
    }

    public static void setReceiver(Receiver value) {
        receiver = value;
    }

    /**
     * What the server's push does: delivers payload to the app.
     */
    public static void push(JSONObject payload) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (receiver != null) {
                receiver.onMessageReceived(payload);
            }
        });
    }
}
