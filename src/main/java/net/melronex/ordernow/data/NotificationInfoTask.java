/*
 * Sends a notification_info POST to gateway.php for a given user, device and uuid, and routes the
 * reply through a NotificationInfoResponseHandler back to the stored callback. Unlike the fetch
 * tasks, it tolerates a missing consumer and passes false as the request flag.
 */
package net.melronex.ordernow.data;

import android.content.Context;

import java.util.HashMap;

import toolkit.common.core.network.Connector;

class NotificationInfoTask implements Runnable {
    final Context context;
    final OrderGateway.ResultCallback callback;
    final OrderGateway gateway;
    final String uid, deviceId, uuid;

    NotificationInfoTask(OrderGateway gateway, String uid, String deviceId, String uuid, Context context, OrderGateway.ResultCallback callback) {
        this.gateway = gateway;
        this.uid = uid;
        this.deviceId = deviceId;
        this.uuid = uuid;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        final HashMap<String, String> arguments = new HashMap();
        arguments.put("cmd", "notification_info");
        arguments.put("uid", this.uid);
        // With no consumer the password maps to null, and the uid argument is still sent as given.
        arguments.put("password", this.gateway.consumer != null ? this.gateway.consumer.password : null);
        // A null or empty deviceId falls back to the gateway's sessionDeviceId.
        arguments.put("did", (this.deviceId != null && this.deviceId.length() > 0 ? this.deviceId : this.gateway.sessionDeviceId));
        // The consumer's shift id is sent only when it is non-empty. Otherwise the key maps to null.
        arguments.put("user_staff_shift_id", (this.gateway.consumer != null && this.gateway.consumer.shiftId != null && this.gateway.consumer.shiftId.length() > 0 ? this.gateway.consumer.shiftId : null));
        // uuid is sent exactly as passed to the constructor.
        arguments.put("uuid", this.uuid);

        final Connector connector = Connector.getInstance();
        connector.setShowProgress(false);
        connector.requestWithFlag(this.context, Connector.Method.POST, "gateway.php", arguments, false, new NotificationInfoResponseHandler(this));
    }
}
