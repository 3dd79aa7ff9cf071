/*
 * Requests a page of shops with the consumer_shops command, starting at the given offset, either
 * for the current consumer or for a text filter. The reply is handled by a ShopsResponseHandler,
 * which reads this task's context and callback.
 */
package net.melronex.ordernow.data;

import android.content.Context;

import java.util.HashMap;

import toolkit.common.core.network.Connector;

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
        // When filter is null, the consumer's uid and password are sent, so gateway.consumer must
        // be set. With a filter, both map to null and the consumer is not read.
        arguments.put("uid", this.filter == null ? this.gateway.consumer.uid : null);
        arguments.put("password", this.filter == null ? this.gateway.consumer.password : null);
        arguments.put("filter", this.filter);
        // The offset is sent as decimal text; for example, 20 becomes "20".
        arguments.put("offset", String.valueOf(this.offset));

        final Connector connector = Connector.getInstance();
        connector.setShowProgress(false);
        connector.requestWithFlag(this.context, Connector.Method.POST, "gateway.php", arguments, OrderGateway.setFlag != OrderGateway.unsetFlag, new ShopsResponseHandler(this));
    }
}
