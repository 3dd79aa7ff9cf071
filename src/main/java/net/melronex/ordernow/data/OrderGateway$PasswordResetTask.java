package net.melronex.ordernow.data;

import android.content.Context;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$PasswordResetTask implements Runnable {

    final String email;
    final Context context;
    final OrderGateway.ResultCallback callback;

    OrderGateway$PasswordResetTask(OrderGateway gateway, String email, Context context, OrderGateway.ResultCallback callback) {
        this.email = email;
        this.context = context;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "consumer_reset_password");
        data.put("email", email);

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().request(context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                new OrderGateway$PasswordResetTask$PasswordResetCallback(this));
    }
}
