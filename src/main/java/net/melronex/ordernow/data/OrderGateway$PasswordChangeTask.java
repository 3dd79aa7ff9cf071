package net.melronex.ordernow.data;

import android.content.Context;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$PasswordChangeTask implements Runnable {
    final OrderGateway gateway;
    final String oldPassword;
    final String newPassword;
    final Context context;
    final OrderGateway.ResultCallback callback;

    OrderGateway$PasswordChangeTask(OrderGateway gateway, String oldPassword, String newPassword, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "consumer_password");
        data.put("uid", gateway.consumer.uid);
        data.put("password", gateway.consumer.password);
        data.put("old_password", oldPassword);
        data.put("new_password", newPassword);

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().request(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                new OrderGateway$PasswordChangeTask$PasswordChangeCallback(this));
    }
}
