package net.melronex.ordernow.data;

import android.content.Context;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$ShiftStartTask implements Runnable {
    final OrderGateway gateway;
    final Context context;
    final String eid;
    final OrderGateway.ResultCallback callback;

    OrderGateway$ShiftStartTask(OrderGateway gateway, Context context, String eid, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.context = context;
        this.eid = eid;
        this.callback = callback;
    }

    @Override
    public void run() {

        gateway.clearSession(context);
        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "consumer_shift_start");
        data.put("uid", gateway.consumer.uid);
        data.put("password", gateway.consumer.password);
        data.put("eid", eid);

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().request(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                new OrderGateway$ShiftStartTask$ShiftStartCallback(this));
    }
}
