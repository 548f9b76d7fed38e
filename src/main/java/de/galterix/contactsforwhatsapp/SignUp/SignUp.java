/*
 * First-run screen that stores the SIM's country code in lower case through AppHelper and opens
 * the terms page in a browser on request. On "next" it marks the terms accepted and replaces
 * itself with RegisterActivity. Back is disabled, so the next button is the only way forward.
 */
package de.galterix.contactsforwhatsapp.SignUp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.R;
import de.galterix.contactsforwhatsapp.Register.RegisterActivity;

public class SignUp extends Activity implements View.OnClickListener{

    private Button termsButton;
    private Button nextButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        termsButton = (Button)findViewById(R.id.signupTermsButton);
        termsButton.setOnClickListener(this);
        nextButton = (Button)findViewById(R.id.signupNextButton);
        nextButton.setOnClickListener(this);

        //Set country code from SIM
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        final String unsafeCountryCode = telephonyManager.getSimCountryIso();
        // An empty or null SIM country stores nothing, leaving any earlier value untouched.
        if(unsafeCountryCode != null && unsafeCountryCode.length() > 0){
            final String safeCountryCode = unsafeCountryCode.toLowerCase();
            AppHelper.setCountryCode(this,safeCountryCode);
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View clickedView) {
        if(clickedView == nextButton){
            // Acceptance is stored before leaving, and finish() takes this screen off the back
            // stack so back from registration does not return here.
            AppHelper.setTermsAccepted(this);
            Intent signUpIntent = new Intent(SignUp.this,RegisterActivity.class);
            SignUp.this.startActivity(signUpIntent);
            SignUp.this.finish();
        }else if(clickedView == termsButton){
            // Opens the terms in an external app via ACTION_VIEW; this screen stays open
            // underneath.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.legal-site.example/legal/"));
            startActivity(browserIntent);
        }
    }

}
