package net.melronex.ordernow.data;

import android.content.Context;
import android.os.Handler;

class OrderGateway$RetryDelayTask implements Runnable {

    final OrderGateway gateway;
    final Context context;
    final long delay;

    OrderGateway$RetryDelayTask(OrderGateway gateway, Context context, long delay) {
        this.gateway = gateway;
        this.context = context;
        this.delay = delay;
    }

    @Override
    public void run() {
        // check the session again after the given delay
        new Handler().postDelayed(new OrderGateway$RetryDelayTask$RetryTask(this), delay);
    }
}
