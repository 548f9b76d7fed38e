// Stand-in for Google Play's purchase screen: it returns what the billing stand-in decided,
// RESULT_OK with the purchase data when paid, else RESULT_CANCELED with its RESPONSE_CODE.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean paid = getIntent().getIntExtra("RESPONSE_CODE", 1) == 0;
        setResult(paid ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(getIntent()));
        finish();
    }
}
