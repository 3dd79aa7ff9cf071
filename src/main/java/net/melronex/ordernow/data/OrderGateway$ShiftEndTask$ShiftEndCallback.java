package net.melronex.ordernow.data;

import android.content.Context;
import android.content.SharedPreferences;

import lib.core.app.network.ImageLoader;

import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

class OrderGateway$ShiftEndTask$ShiftEndCallback implements ImageLoader.ResponseCallback {

    final OrderGateway$ShiftEndTask task;

    OrderGateway$ShiftEndTask$ShiftEndCallback(OrderGateway$ShiftEndTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject result) {
        task.gateway.clearSession(task.context);
        if (error != null || result == null)
            task.callback.onResult(error == null ? task.context.getString(
                    R.string.connector_requestError) : error, false);
        else {
            ImageLoader.getInstance().clearCache(task.context);

            task.gateway.consumer.shiftStaffId = null;
            task.gateway.consumer.shiftStart = null;
            task.gateway.consumer.shiftUserAppname = null;
            task.gateway.consumer.shiftUserId = null;

            SharedPreferences.Editor sp = task.context.getSharedPreferences(
                    "session", Context.MODE_PRIVATE).edit();
            sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
            sp.apply();

            if (task.gateway.countListener != null) task.gateway.countListener.onCountChanged(0);
            task.callback.onResult(null, true);
        }
    }
}
