package net.melronex.ordernow.data;

import android.content.Context;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$ShiftEndTask implements Runnable {

    final OrderGateway gateway;
    final Context context;
    final OrderGateway.ResultCallback callback;

    OrderGateway$ShiftEndTask(OrderGateway gateway, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {

        gateway.clearSession(context);
        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "consumer_shift_end");
        data.put("uid", gateway.consumer != null ? gateway.consumer.uid : null);
        data.put("password", gateway.consumer != null ? gateway.consumer.password : null);
        data.put("eid", gateway.consumer != null ? gateway.consumer.shiftUserId : null);

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().request(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                new OrderGateway$ShiftEndTask$ShiftEndCallback(this));
    }
}
