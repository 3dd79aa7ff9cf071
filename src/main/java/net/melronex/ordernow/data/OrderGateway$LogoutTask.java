package net.melronex.ordernow.data;

import android.content.Context;
import android.content.SharedPreferences;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$LogoutTask implements Runnable {

    final OrderGateway gateway;
    final Context context;
    final OrderGateway.ResultCallback callback;

    OrderGateway$LogoutTask(OrderGateway gateway, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (gateway.consumer != null && gateway.consumer.shiftStaffId != null && gateway.consumer.shiftUserId != null) {
            // a shift is active: run loadSession first and log out once it reports back
            gateway.loadSession(context, new OrderGateway$LogoutTask$LogoutResultHandler(this));
        } else {
            // no active shift: log out right away
            SharedPreferences.Editor sp = context.getSharedPreferences(
                    "session", Context.MODE_PRIVATE).edit();
            sp.remove("consumer_username");
            sp.remove("consumer_password");
            sp.remove("consumer_uid");
            sp.remove("consumer_data");
            sp.apply();

            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "consumer_logout");
            data.put("uid", gateway.consumer.uid);
            data.put("password", gateway.consumer.password);
            if (gateway.sessionId != null && gateway.sessionDeviceId != null) {
                data.put("sid", gateway.sessionId);
                data.put("did", gateway.sessionDeviceId);
            }

            if (gateway.consumer.image != null && ! gateway.consumer.image.isRecycled())
                gateway.consumer.image.recycle();
            gateway.consumer = null;
            if (gateway.venue != null) gateway.venue.needsRefresh = true;

            ImageLoader.getInstance().setLoading(false);
            ImageLoader.getInstance().request(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                    new OrderGateway$LogoutTask$LogoutFallbackCallback(this));
        }
    }
}
