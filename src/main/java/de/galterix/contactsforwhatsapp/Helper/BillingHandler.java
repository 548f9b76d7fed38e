/*
 * Keeps one billing connection for one product. The constructor asks to bind the service, and the
 * connection callback stores it and starts SetupTask, which checks support and fetches the
 * product's details. Buying and consuming each run one AsyncTask: the service call runs in the
 * background and the outcome goes to the delegate in onPostExecute. The service reference and the
 * support flag are shared state, and isBillingActive reads both. unbindBillingService releases the
 * binding the constructor made.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's side of Google Play's in-app billing (version 3). Calls to the bound service run off
 * the main thread; their answers reach the delegate on it.
 */
public class BillingHandler {

    /**
     * Every callback is called from onPostExecute. The first gets productID with its details JSON,
     * the second an item ID with its buy intent or null, and the third one consumed item ID per
     * call.
     */
    public interface BillingHandlerDelegate {
        void didReceiveAsyncRequestInformation(String requestType, JSONObject requestPayload);
        void didReceiveAsyncOrderInformation(String requestType, PendingIntent requestIntent);
        void didReceiveAsyncConsumeInformation(String requestType);
    }

    private static final int API_VERSION = 3;
    /**
     * Every query, buy and consume uses this managed-item type, so subscriptions are never touched
     * here.
     */
    private static final String ITEM_TYPE = "inapp";

    private Activity activity;
    private String productID;
    private BillingHandlerDelegate delegate;
    /**
     * Null until onServiceConnected and again after a disconnect. The tasks call it without a
     * check, so a call made while it is null throws inside doInBackground and ends in that task's
     * catch.
     */
    private IInAppBillingService billingService;
    private boolean isBillingSupported;
    /**
     * Records whether bindService accepted the request, so unbinding happens at most once.
     */
    private boolean isBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (billingService != null) {
                new SetupTask().execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // isBillingActive stays false until a reconnect and a new SetupTask run set the flag
            // again.
            billingService = null;
            isBillingSupported = false;
        }
    };

    public BillingHandler(Activity curActivity, String curProductID, BillingHandlerDelegate curDelegate) {
        activity = curActivity;
        productID = curProductID;
        delegate = curDelegate;

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService needs on newer Android,
        // and limits the bind to com.android.vending.
        serviceIntent.setPackage("com.android.vending");
        // bindService returns at once and the connection arrives later, so billingService is still
        // null when the constructor returns.
        isBound = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBillingActive() {
        return billingService != null && isBillingSupported;
    }

    public void buyObjectWithID(final String objectID) {
        new AsyncTask<Void, Void, PendingIntent>() {
            @Override
            protected PendingIntent doInBackground(Void... voids) {
                try {
                    // A RESPONSE_CODE of 0 means success, and BUY_INTENT then holds the
                    // PendingIntent for the purchase screen.
                    Bundle buyBundle = billingService.getBuyIntent(API_VERSION, activity.getPackageName(), objectID, ITEM_TYPE, "");
                    if (buyBundle.getInt("RESPONSE_CODE") == 0) {
                        return buyBundle.getParcelable("BUY_INTENT");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any non-zero code or exception leads here, so the delegate receives null as the
                // intent.
                return null;
            }

            @Override
            protected void onPostExecute(PendingIntent pendingIntent) {
                delegate.didReceiveAsyncOrderInformation(objectID, pendingIntent);
            }
        }.execute();
    }

    public void consumeAllOrders() {
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> consumedItems = new ArrayList<String>();
                try {
                    // Item i of the item list and item i of the data list describe the same
                    // purchase.
                    Bundle ownedItems = billingService.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, null);
                    ArrayList<String> itemList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // A missing list ends the loop before its first pass. Example: two owned items
                    // where the first consume returns 0 and the second a non-zero code, so only
                    // the first ID is kept.
                    for (int i = 0; itemList != null && dataList != null && i < itemList.size(); i++) {
                        String purchaseToken = new JSONObject(dataList.get(i)).getString("purchaseToken");
                        if (billingService.consumePurchase(API_VERSION, activity.getPackageName(), purchaseToken) == 0) {
                            consumedItems.add(itemList.get(i));
                        }
                    }
                } catch (Exception e) {
                    // An exception stops the loop, but IDs consumed before it stay in the list and
                    // are still reported.
                    e.printStackTrace();
                }
                return consumedItems;
            }

            @Override
            protected void onPostExecute(ArrayList<String> consumedItems) {
                for (String itemID : consumedItems) {
                    delegate.didReceiveAsyncConsumeInformation(itemID);
                }
            }
        }.execute();
    }

    public void unbindBillingService() {
        if (isBound) {
            activity.unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Checks that in-app billing is supported, then asks for the product's details.
     */
    private class SetupTask extends AsyncTask<Void, Void, JSONObject> {
        private boolean supported;

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                // Only a zero answer counts as supported, and only then is the product queried.
                supported = billingService.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE) == 0;
                if (supported) {
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add(productID);
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    // The ID list holds just productID, so DETAILS_LIST holds at most that
                    // product's JSON.
                    Bundle skuDetails = billingService.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE, querySkus);
                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (detailsList != null && detailsList.size() > 0) {
                        return new JSONObject(detailsList.get(0));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject details) {
            // The flag is set even when no details came, so billing can be active without the
            // delegate having been called.
            isBillingSupported = supported;
            if (details != null) {
                delegate.didReceiveAsyncRequestInformation(productID, details);
            }
        }
    }
}
