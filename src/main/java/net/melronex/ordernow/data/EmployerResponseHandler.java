/*
 * Converts a consumer_employers reply into Shop objects, each with its logo decoded from a locally
 * cached copy, and passes the list to the callback of the EmployerFetchTask that sent the request.
 * The context for resources and the callback both come from that task.
 */
package net.melronex.ordernow.data;

import java.util.ArrayList;

import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow_capanno.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.network.Connector;

class EmployerResponseHandler implements Connector.ResponseCallback {
    final EmployerFetchTask task;

    EmployerResponseHandler(EmployerFetchTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String error, JSONObject response) {
        try {
            // A result key holding JSON null, or anything that is not an object, makes
            // getJSONObject throw. That case is reported through the catch as connector_noJson.
            final JSONObject result = (error == null && response != null && response.has("result") ? response.getJSONObject("result") : null);
            final ArrayList<Shop> data;
            if (error == null && result != null && result.has("employer") && result.get("employer") instanceof JSONArray) {
                // The logo is sized at 45 density-independent pixels. For example, a density of
                // 2.0 gives 45 * 2.0 = 90 pixels.
                final float scale = task.context.getResources().getDisplayMetrics().density;
                data = new ArrayList<>();

                final JSONArray jsonEmployers = result.getJSONArray("employer");
                for (int i = 0; i < jsonEmployers.length(); i++) {
                    Shop shop = Shop.fromJson(jsonEmployers.getJSONObject(i));
                    if (shop != null)  {
                        if (shop.logoUrl != null && shop.logoUrl.length() > 0) {
                            // The cached file is looked up by URL together with the shop's
                            // lastModified date, and a local path is returned.
                            final String localLogoImage = Connector.getInstance().getCachedFile(task.context, shop.logoUrl, shop.lastModified);
                            // A logo that cannot be fetched leaves shop.logo unset.
                            if (localLogoImage != null)
                                shop.logo = OrderGateway.getInstance().loadBitmap(task.context, localLogoImage, (int) (45 * scale));
                        }
                        // A shop is added even when it has no logo.
                        data.add(shop);
                    }
                }
            } else {
                data = null;
            }

            // The caller's error is passed through unchanged. A reply with no employer array and
            // no error therefore reports a null error together with null data.
            task.callback.onResult(error, data);
        } catch (JSONException e) {
            // Any malformed element or value reports connector_noJson with no data. The
            // exception's own message is not passed on.
            task.callback.onResult(task.context.getString(R.string.connector_noJson), null);
        }
    }
}
