/*
 * Converts a consumer_shops reply, whose shops sit in the result.user array, into Shop objects
 * with decoded logos and reports them to the callback of the ShopsFetchTask that sent the request.
 */
package net.melronex.ordernow.data;

import java.util.ArrayList;

import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow_capanno.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.network.Connector;

class ShopsResponseHandler implements Connector.ResponseCallback {
    final ShopsFetchTask task;

    ShopsResponseHandler(ShopsFetchTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject response) {
        try {
            // A result that holds JSON null, or is not an object, makes getJSONObject throw. That
            // case is reported through the catch as connector_noJson.
            JSONObject result = (error == null && response != null && response.has("result") ? response.getJSONObject("result") : null);
            final ArrayList<Shop> data;
            // data stays null when there was an error or when result has no user array. The error
            // is then passed on as given, and it can be null.
            if (error == null && result != null && result.has("user") && result.get("user") instanceof JSONArray) {
                // The logo is sized at 45 density-independent pixels; for example, a density of
                // 3.0 gives 135 pixels.
                final float scale = task.context.getResources().getDisplayMetrics().density;
                data = new ArrayList<>();

                JSONArray jsonShops = result.getJSONArray("user");
                for (int i = 0; i < jsonShops.length(); i++) {
                    Shop shop = Shop.fromJson(jsonShops.getJSONObject(i));
                    // Shops rejected by Shop.fromJson are skipped, and logos are fetched into the
                    // cache and decoded.
                    if (shop != null)  {
                        if (shop.logoUrl != null && shop.logoUrl.length() > 0) {
                            final String localLogoImage = Connector.getInstance().getCachedFile(task.context, shop.logoUrl, shop.lastModified);
                            // A null path leaves shop.logo null, and the shop is still added
                            // below.
                            if (localLogoImage != null)
                                shop.logo = OrderGateway.getInstance().loadBitmap(task.context, localLogoImage, (int) (45 * scale));
                        }
                        data.add(shop);
                    }
                }
            } else {
                data = null;
            }

            task.callback.onResult(error, data);
        } catch (JSONException e) {
            // The exception's message is replaced with connector_noJson, and no data is passed.
            task.callback.onResult(task.context.getString(R.string.connector_noJson), null);
        }
    }
}
