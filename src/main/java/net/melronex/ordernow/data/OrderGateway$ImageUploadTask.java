package net.melronex.ordernow.data;

import android.content.Context;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$ImageUploadTask implements Runnable {
    final OrderGateway gateway;
    final String filePath;
    final Context context;
    final OrderGateway.ResultCallback callback;
    final OrderGateway.ResultCallback progressCallback;

    OrderGateway$ImageUploadTask(OrderGateway gateway, String filePath, Context context,
              OrderGateway.ResultCallback callback, OrderGateway.ResultCallback progressCallback) {
        this.gateway = gateway;
        this.filePath = filePath;
        this.context = context;
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    @Override
    public void run() {
        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "consumer_image");
        data.put("uid", gateway.consumer.uid);
        data.put("password", gateway.consumer.password);
        final String lastSlash = "/";
        data.put("filename", filePath == null ? null :
                filePath.substring(filePath.lastIndexOf(lastSlash) + lastSlash.length()));

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().request(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                new OrderGateway$ImageUploadTask$ImageUploadCallback(this));
    }
}
