package net.melronex.ordernow.data.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.network.Connector;

/**
 * One round of orders. Besides the item lines it keeps a special line for the cover charge, the
 * delivery option and the payment option, kept at the end and priced by setDeliveryOption and
 * setPaymentOption. An address means delivery (a new Address without uid: not chosen yet), none
 * means the table or take-away. fromJson reads both the gateway's orders and toJson's output.
 */
public class Order {

    public enum OrderStatus {
        New(0), Seen(1), Preparing(2), Done(3), Concluded(4), Rejected(5), Canceled(6), CanceledConfirmed(7), Unknown(-1);

        private final int value;

        OrderStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static OrderStatus fromValue(int value) {
            for (OrderStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }

            return Unknown;
        }
    }

    public String uid, deliveryDetails;
    public OrderStatus status = OrderStatus.New;
    public boolean paid, hidePaid;
    public int total;
    public Date date;
    public Address address;
    public ArrayList<OrderLine> lines = new ArrayList<>();
    private DeliveryOption deliveryOption;
    private PaymentOption paymentOption;

    public DeliveryOption getDeliveryOption() {
        return deliveryOption;
    }

    /**
     * Sets the delivery line, free once the items reach the option's free limit; null removes it.
     * The payment line follows it, its fee priced again.
     */
    public void setDeliveryOption(DeliveryOption option) {
        deliveryOption = option;
        removeLine(findLine("course"));

        if (option != null) {
            OrderLine line = specialLine("delivery", option.title, option.iconUrl, option.iconKey);
            line.item.course = option.key != null ? option.key : "";
            line.total = option.freeLimit > 0 && itemsTotal() >= option.freeLimit ? 0 : option.price;
            lines.add(line);
        }

        setPaymentOption(paymentOption);
    }

    public PaymentOption getPaymentOption() {
        return paymentOption;
    }

    /**
     * Sets the payment line with the option's fee, its fixed part plus its share of the rest of
     * the order; an option without code is "not chosen yet", null removes the line.
     */
    public void setPaymentOption(PaymentOption option) {
        paymentOption = option;
        removeLine(findLine("payment"));

        if (option != null) {
            int rest = 0;

            for (OrderLine line : lines) {
                rest += line.total;
            }

            OrderLine line = specialLine("payment", option.name, option.iconUrl, option.iconKey);
            line.item.payment = option.code != null ? option.code : "";
            line.total = option.code == null ? 0 : option.fee + (int) Math.round(rest * option.percentFee);
            lines.add(line);
        }
    }

    public OrderLine findCoverCharge() {
        return findLine("cover");
    }

    public void setCoverCharge(OrderLine coverCharge) {
        removeLine(findCoverCharge());

        if (coverCharge != null) {
            coverCharge.item.code = "cover";
            lines.add(coverCharge);
        }

        setDeliveryOption(deliveryOption);
    }

    private OrderLine findLine(String kind) {
        for (OrderLine line : lines) {
            if (kind.equals("course") ? line.item.course != null : kind.equals("payment") ? line.item.payment != null : line.item.isCoverCharge) {
                return line;
            }
        }

        return null;
    }

    private void removeLine(OrderLine line) {
        if (line != null) {
            lines.remove(line);
        }
    }

    private int itemsTotal() {
        int sum = 0;

        for (OrderLine line : lines) {
            sum += line.item.course == null && line.item.payment == null ? line.total : 0;
        }

        return sum;
    }

    /**
     * A line of kind code, the code a notification's copy of the line is matched by.
     */
    private static OrderLine specialLine(String code, String name, String iconUrl, Date iconKey) {
        OrderLine line = new OrderLine();
        line.item = new MenuItem();
        line.item.code = code;
        line.item.name = name != null ? name : "";
        line.item.imageUrl = iconUrl;
        line.item.imageVersion = iconKey;
        return line;
    }

    public static Order fromJson(JSONObject json) {
        Order order = new Order();

        try {
            order.readJson(json);
            return order;
        } catch (JSONException | ParseException e) {
            Log.e(Order.class.getName(), "Unable to parse json information: " + e, e);
        }

        return null;
    }

    /**
     * Takes the state of the gateway's copy of this order.
     */
    public void updateFromJson(JSONObject json) {
        try {
            readJson(json);
        } catch (JSONException | ParseException e) {
            Log.e(Order.class.getName(), "Unable to parse json information: " + e, e);
        }
    }

    private void readJson(JSONObject json) throws JSONException, ParseException {
        uid = JsonUtils.getOptionalString(json, "uid");
        status = json.has("status") && !json.isNull("status") ? OrderStatus.fromValue(json.getInt("status")) : OrderStatus.New;
        paid = JsonUtils.getBoolean(json, "paid", false);
        total = JsonUtils.getInt(json, "total");
        date = json.has("date") && !json.isNull("date") ? Connector.dateFormat.parse(json.getString("date")) : null;
        deliveryDetails = JsonUtils.getString(json, "delivery_details");
        address = json.optJSONObject("address") != null ? Address.fromJson(json.getJSONObject("address")) : null;
        deliveryOption = json.optJSONObject("delivery_option") != null ? DeliveryOption.fromJson(json.getJSONObject("delivery_option")) : null;
        paymentOption = json.optJSONObject("payment_option") != null ? PaymentOption.fromJson(json.getJSONObject("payment_option")) : null;
        lines = new ArrayList<>();
        JSONArray jsonLines = json.optJSONArray("lines");

        for (int i = 0; jsonLines != null && i < jsonLines.length(); i++) {
            OrderLine line = OrderLine.fromJson(jsonLines.getJSONObject(i));

            if (line != null) {
                // the gateway matches a line of a notification to ours by its position
                line.item.lineIndex = i;
                lines.add(line);
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            JSONArray jsonLines = new JSONArray();

            for (OrderLine line : lines) {
                jsonLines.put(line.toJson());
            }

            json.put("uid", uid);
            json.put("status", status.getValue());
            json.put("paid", paid);
            json.put("total", total);
            json.put("date", date != null ? Connector.dateFormat.format(date) : null);
            json.put("delivery_details", deliveryDetails);
            json.put("address", address != null ? address.toJson() : null);
            json.put("delivery_option", deliveryOption != null ? deliveryOption.toJson() : null);
            json.put("payment_option", paymentOption != null ? paymentOption.toJson() : null);
            json.put("lines", jsonLines);
        } catch (JSONException e) {
            Log.e(Order.class.getName(), "Unable to encode json information: " + e, e);
            json = null;
        }

        return json;
    }
}
