package net.melronex.ordernow.data;

import android.content.Context;
import android.content.SharedPreferences;

import lib.core.app.network.ImageLoader;

import java.util.Date;

import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

class OrderGateway$PasswordChangeTask$PasswordChangeCallback implements ImageLoader.ResponseCallback {

    final OrderGateway$PasswordChangeTask task;

    OrderGateway$PasswordChangeTask$PasswordChangeCallback(OrderGateway$PasswordChangeTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject result) {
        if (error != null || result == null)
            task.callback.onResult(error == null ? task.context.getString(
                    R.string.connector_requestError) : error, false);
        else {
            task.gateway.consumer.password = task.newPassword;
            task.gateway.consumer.lastModified = new Date();

            SharedPreferences.Editor sp = task.context.getSharedPreferences(
                    "session", Context.MODE_PRIVATE).edit();
            sp.putString("consumer_password", task.newPassword);
            sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
            sp.apply();

            task.callback.onResult(null, true);
        }
    }
}
