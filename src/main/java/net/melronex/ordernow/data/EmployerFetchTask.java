/*
 * Builds a consumer_employers POST to gateway.php from the gateway's current consumer credentials
 * and sends it when run. The reply goes to an EmployerResponseHandler, which reads this task's
 * context and callback to build and report the shop list.
 */
package net.melronex.ordernow.data;

import android.content.Context;

import java.util.HashMap;

import toolkit.common.core.network.Connector;

class EmployerFetchTask implements Runnable {
    final OrderGateway.ResultCallback callback;
    final Context context;
    final OrderGateway gateway;

    EmployerFetchTask(OrderGateway gateway, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        final HashMap<String, String> arguments = new HashMap<>();
        arguments.put("cmd", "consumer_employers");
        // gateway.consumer must be set before run, because its uid and password are read directly.
        arguments.put("uid", gateway.consumer.uid);
        arguments.put("password", gateway.consumer.password);

        final Connector connector = Connector.getInstance();
        connector.setShowProgress(false);
        // The flag argument is true whenever OrderGateway.setFlag and unsetFlag differ.
        connector.requestWithFlag(context, Connector.Method.POST, "gateway.php", arguments, OrderGateway.setFlag != OrderGateway.unsetFlag, new EmployerResponseHandler(this));
    }
}
