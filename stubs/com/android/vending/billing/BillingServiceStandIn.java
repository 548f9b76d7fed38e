// Stand-in for Google Play's billing service, which can't be had here: it supports in-app items,
// gives each a price, and answers every purchase unpaid. A paid purchase exists only where a
// test overrides isPaid(); it is then owned until consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ERROR = 6;

    private final Context context;
    private final Map<String, JSONObject> ownedPurchases = new LinkedHashMap<String, JSONObject>();

    public BillingServiceStandIn(Context curContext) {
        context = curContext;
    }

    protected boolean isPaid() {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app items count as supported here, whereas the real service also reports
        // subscriptions as supported.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_ERROR;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                // Every SKU gets the same fixed price and no title, description or currency
                // fields, unlike the real service, which answers from the store listing.
                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "0,99 €").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(context, PurchaseScreen.class);
        if (isPaid()) {
            String token = UUID.randomUUID().toString();
            JSONObject purchaseData = new JSONObject();
            try {
                purchaseData.put("orderId", "order." + token).put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            ownedPurchases.put(token, purchaseData);
            purchase.putExtra("RESPONSE_CODE", RESULT_OK);
            purchase.putExtra("INAPP_PURCHASE_DATA", purchaseData.toString());
            purchase.putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            purchase.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (JSONObject purchase : ownedPurchases.values()) {
            items.add(purchase.optString("productId"));
            data.add(purchase.toString());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        // No INAPP_DATA_SIGNATURE_LIST is returned and the type and continuation token are
        // ignored, unlike the real service.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ERROR;
    }
}
