package net.melronex.ordernow.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import lib.core.app.network.ImageLoader;

import java.text.ParseException;

import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

class OrderGateway$ShiftStartTask$ShiftStartCallback implements ImageLoader.ResponseCallback {
    final OrderGateway$ShiftStartTask task;

    OrderGateway$ShiftStartTask$ShiftStartCallback(OrderGateway$ShiftStartTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject result) {
        try {
            if (error != null || result == null || ! result.has("result") ||
                    result.isNull("result")) {
                task.callback.onResult(error == null ? task.context.getString(
                        R.string.connector_requestError) : error, false);
            } else {
                JSONObject data = result.getJSONObject("result");
                if (data == null) {
                    task.callback.onResult(task.context.getString(R.string
                            .connector_requestError), false);
                } else {
                    task.gateway.consumer.note = data.has("shift_id") && ! data.isNull("shift_id") ?
                            data.getString("shift_id") : null;
                    task.gateway.consumer.shiftStaffId = data.has("shift_staff_id") && ! data.isNull("shift_staff_id") ?
                            data.getString("shift_staff_id") : null;
                    task.gateway.consumer.shiftStart = data.has("shift_start") && ! data.isNull("shift_start") ?
                            ImageLoader.DATE_FORMAT.parse(data.getString("shift_start")) : null;
                    task.gateway.consumer.shiftUserAppname = data.has("shift_user_appname") && ! data.isNull("shift_user_appname") ?
                            data.getString("shift_user_appname") : null;
                    task.gateway.consumer.shiftUserId = data.has("shift_user_id") && ! data.isNull("shift_user_id") ?
                            data.getString("shift_user_id") : null;

                    SharedPreferences.Editor sp = task.context.getSharedPreferences(
                            "session", Context.MODE_PRIVATE).edit();
                    sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
                    sp.apply();

                    task.callback.onResult(null, true);
                }
            }
        } catch (JSONException | ParseException e) {
            Log.e(OrderGateway.class.getName(), "Unable to parse response: " + e, e);
            task.callback.onResult(task.context.getString(R.string.connector_requestError), false);
        }
    }
}
