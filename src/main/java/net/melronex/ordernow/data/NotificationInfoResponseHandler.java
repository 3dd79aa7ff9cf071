/*
 * Passes the result object of a notification_info reply, without parsing it further, to the
 * callback of the NotificationInfoTask that issued the request.
 */
package net.melronex.ordernow.data;

import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.network.Connector;

class NotificationInfoResponseHandler implements Connector.ResponseCallback {
    final NotificationInfoTask task;

    NotificationInfoResponseHandler(NotificationInfoTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject response) {
        final JSONObject data;
        if (error == null && response != null && response.has("result") && !response.isNull("result")) {
            try {
                data = response.getJSONObject("result");
            } catch (JSONException e) {
                // This is reached when result is present but is not an object. Its exception
                // message becomes the error.
                this.task.callback.onResult(e.getMessage(), null);
                return;
            }
        } else {
            data = null;
        }

        // On success the error is null. Otherwise it is the given error, or connector_requestError
        // when none was given.
        this.task.callback.onResult(data == null ? (error != null ? error : this.task.context.getString(R.string.connector_requestError)) : null, data);
    }
}
