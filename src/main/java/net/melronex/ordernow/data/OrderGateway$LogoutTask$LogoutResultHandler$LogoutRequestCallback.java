package net.melronex.ordernow.data;

import lib.core.app.network.ImageLoader;

import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

class OrderGateway$LogoutTask$LogoutResultHandler$LogoutRequestCallback implements ImageLoader.ResponseCallback {

    final OrderGateway$LogoutTask$LogoutResultHandler handler;

    OrderGateway$LogoutTask$LogoutResultHandler$LogoutRequestCallback(OrderGateway$LogoutTask$LogoutResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(String error, JSONObject result) {
        if (error == null && result != null)
            handler.task.callback.onResult(null, true);
        else
            handler.task.callback.onResult(error == null ?
                    handler.task.context.getString(R.string.connector_requestError) : error, false);
    }
}
