package net.melronex.ordernow.data;

import android.content.Context;

import lib.shared.core.net.ImageLoader;

import java.util.HashMap;

/**
 * Fetches one page of shops starting at offset, either by filter or for the signed-in consumer.
 */
class ShopsFetchTask implements Runnable {
    final OrderGateway.ResultCallback callback;
    final Context context;
    final OrderGateway gateway;
    final int offset;
    final String filter;

    ShopsFetchTask(OrderGateway gateway, String filter, int offset, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.filter = filter;
        this.offset = offset;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, String> arguments = new HashMap<>();
        arguments.put("cmd", "consumer_shops");
        // Credentials are sent only when there is no filter, so a filtered search goes out without
        // uid and password.
        arguments.put("uid", this.filter == null ? this.gateway.consumer.uid : null);
        arguments.put("password", this.filter == null ? this.gateway.consumer.password : null);
        arguments.put("filter", this.filter);
        // offset is sent as decimal text, so 20 becomes "20".
        arguments.put("offset", String.valueOf(this.offset));

        final ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.setVerbose(false);
        imageLoader.request(this.context, ImageLoader.RequestMethod.POST, "gateway.php", arguments, OrderGateway.setFlag != OrderGateway.unsetFlag, new ShopsResponseHandler(this));
    }
}
