package net.melronex.ordernow.data;

import lib.core.app.network.ImageLoader;

import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

class OrderGateway$PasswordResetTask$PasswordResetCallback implements ImageLoader.ResponseCallback {

    final OrderGateway$PasswordResetTask task;

    OrderGateway$PasswordResetTask$PasswordResetCallback(OrderGateway$PasswordResetTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject result) {
        if (error == null && result != null)
            task.callback.onResult(null, true);
        else
            task.callback.onResult(error == null ? task.context.getString(
                    R.string.connector_requestError) : error, false);
    }
}
