package net.melronex.ordernow.data;

import android.content.Context;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$NameUpdateTask implements Runnable {

    final OrderGateway gateway;
    final String name;
    final Context context;
    final OrderGateway.ResultCallback callback;

    OrderGateway$NameUpdateTask(OrderGateway gateway, String name, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.name = name;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "consumer_name");
        data.put("uid", gateway.consumer.uid);
        data.put("password", gateway.consumer.password);
        data.put("name", name);

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().request(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                new OrderGateway$NameUpdateTask$NameUpdateCallback(this));
    }
}
