package net.melronex.ordernow.data;

class OrderGateway$RetryDelayTask$RetryTask implements Runnable {

    final OrderGateway$RetryDelayTask task;

    OrderGateway$RetryDelayTask$RetryTask(OrderGateway$RetryDelayTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.gateway.checkSessionExpired(task.context, true);
    }
}
