package net.melronex.ordernow.data;

import android.content.Context;

import lib.core.app.network.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

class OrderGateway$NotificationSeenTask implements Runnable {

    final OrderGateway gateway;
    final ArrayList ids;
    final Context context;
    final OrderGateway.ResultCallback callback;

    OrderGateway$NotificationSeenTask(OrderGateway gateway, ArrayList ids, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.ids = ids;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        String nids = "";
        for (String id : (ArrayList<String>) ids)
            nids += (nids == "" ? "" : ",") + id;

        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "notification_seen");
        data.put("nids", nids);
        data.put("did", gateway.sessionDeviceId);
        data.put("uuid", gateway.venue.uid);

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().requestWithOption(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                false, new OrderGateway$NotificationSeenTask$NotificationSeenCallback(this));
    }
}
