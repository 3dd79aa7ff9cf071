package net.melronex.ordernow.data;

import android.content.Context;
import android.content.SharedPreferences;

import lib.core.app.network.ImageLoader;

import java.util.HashMap;

class OrderGateway$LogoutTask$LogoutResultHandler implements OrderGateway.ResultCallback<Boolean> {

    final OrderGateway$LogoutTask task;

    OrderGateway$LogoutTask$LogoutResultHandler(OrderGateway$LogoutTask task) {
        this.task = task;
    }

    @Override
    public void onResult(String errorMessage, Boolean loginOk) {
        SharedPreferences.Editor sp = task.context.getSharedPreferences(
                "session", Context.MODE_PRIVATE).edit();
        sp.remove("consumer_username");
        sp.remove("consumer_password");
        sp.remove("consumer_uid");
        sp.remove("consumer_data");
        sp.apply();

        HashMap<String, String> data = new HashMap<>();
        data.put("cmd", "consumer_logout");
        data.put("uid", task.gateway.consumer.uid);
        data.put("password", task.gateway.consumer.password);
        if (task.gateway.sessionId != null && task.gateway.sessionDeviceId != null) {
            data.put("sid", task.gateway.sessionId);
            data.put("did", task.gateway.sessionDeviceId);
        }

        if (task.gateway.consumer.image != null && ! task.gateway.consumer.image.isRecycled())
            task.gateway.consumer.image.recycle();
        task.gateway.consumer = null;
        if (task.gateway.venue != null) task.gateway.venue.needsRefresh = true;

        ImageLoader.getInstance().setLoading(false);
        ImageLoader.getInstance().request(task.context, ImageLoader.HttpMethod.POST, "gateway.php", data,
                new OrderGateway$LogoutTask$LogoutResultHandler$LogoutRequestCallback(this));
    }
}
