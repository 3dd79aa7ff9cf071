package net.melronex.ordernow.data;

import android.content.Context;
import android.content.SharedPreferences;

import lib.core.app.network.ImageLoader;

import java.util.Date;

import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

class OrderGateway$NameUpdateTask$NameUpdateCallback implements ImageLoader.ResponseCallback {
    final OrderGateway$NameUpdateTask task;

    OrderGateway$NameUpdateTask$NameUpdateCallback(OrderGateway$NameUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject result) {
        if (error != null || result == null)
            task.callback.onResult(error == null ? task.context.getString(
                    R.string.connector_requestError) : error, false);
        else {
            task.gateway.consumer.name = task.name;
            task.gateway.consumer.lastModified = new Date();

            SharedPreferences.Editor sp = task.context.getSharedPreferences(
                    "session", Context.MODE_PRIVATE).edit();
            sp.putString("consumer_name", task.name);
            sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
            sp.apply();

            task.callback.onResult(null, true);
        }
    }
}
