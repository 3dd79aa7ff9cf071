package net.melronex.ordernow.data;

import lib.core.app.network.ImageLoader;

import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

class OrderGateway$LogoutTask$LogoutFallbackCallback implements ImageLoader.ResponseCallback {

    final OrderGateway$LogoutTask task;

    OrderGateway$LogoutTask$LogoutFallbackCallback(OrderGateway$LogoutTask task) {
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
