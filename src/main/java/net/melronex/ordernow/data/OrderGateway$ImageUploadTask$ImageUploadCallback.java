package net.melronex.ordernow.data;

import android.content.Context;
import android.content.SharedPreferences;

import lib.core.app.network.ImageLoader;

import java.io.File;
import java.util.Date;

import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

class OrderGateway$ImageUploadTask$ImageUploadCallback implements ImageLoader.ResponseCallback {

    final OrderGateway$ImageUploadTask task;

    OrderGateway$ImageUploadTask$ImageUploadCallback(OrderGateway$ImageUploadTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject result) {
        if (error != null || result == null)
            task.callback.onResult(error == null ? task.context.getString(
                    R.string.connector_requestError) : error, null);

        else if (task.filePath == null) {
            task.gateway.consumer.imageUrl = null;
            task.gateway.consumer.lastModified = new Date();

            // remote profile image was deleted
            SharedPreferences.Editor sp = task.context.getSharedPreferences(
                    "session", Context.MODE_PRIVATE).edit();
            sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
            sp.apply();

            task.callback.onResult(null, task.gateway.consumer.imageUrl);

        } else {
            File f = new File(task.filePath);
            task.gateway.uploadImageChunk(task.context, task.filePath, 0, f.length(),
                    task.progressCallback, task.callback);
        }
    }

}
