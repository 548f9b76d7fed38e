/*
 * Runs a paid "beam" flow: it shows the user's stored profile image and name, then a timed
 * animation plays a sound, slides the user panel to the top and fades in an info panel holding a
 * pay button. Tapping pay asks BillingHandler to buy "beammeup"; its order callback launches the
 * purchase screen with request code 1, and onActivityResult consumes the purchase. The consume
 * callback then posts the user id to beamUserUp.php, and a reply starting with "OK" stores its
 * second field through AppHelper and closes the activity. The two Boolean flags are shared between
 * the timer runnable and its own rescheduled runs to track which animation phase comes next.
 */
package de.galterix.contactsforwhatsapp.BeamMeUp;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.BillingHandler;
import de.galterix.contactsforwhatsapp.Helper.Images.AsyncImage;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BeamMeUpActivity extends Activity implements View.OnClickListener,BillingHandler.BillingHandlerDelegate, RESTInterface.RESTInterfaceDelegate {
    private BillingHandler billingHandler;
    private ProgressDialog progressDialog;

    private RelativeLayout userLayout;
    private ImageView userImageView;
    private TextView userNameTextView;
    private TextView teaserTextView;

    private RelativeLayout infoLayout;
    private Button payNowButton;

    private  Handler curTimer;
    private Runnable curRunnable;
    private Boolean isSoundPlaying;
    private Boolean isInfoLayoutAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beam_me_up);

        // Product id "beammeup" is the same string every billing callback below checks as
        // requestType; calls for other ids are ignored.
        billingHandler = new BillingHandler(this, "beammeup", this);
        // These two flags select the runnable's phase: sound, then slide, then fade-in.
        this.isSoundPlaying = false;
        this.isInfoLayoutAnimation = false;

        //make references to all layout objects
        this.infoLayout = (RelativeLayout)this.findViewById(R.id.beamInfoLayout);
        this.payNowButton = (Button)this.findViewById(R.id.beamPayNowButton);
        this.payNowButton.setOnClickListener(this);

        this.userLayout = (RelativeLayout)this.findViewById(R.id.beamUserLayout);
        this.userImageView = (ImageView)this.findViewById(R.id.beamUserImageView);
        this.userNameTextView = (TextView)this.findViewById(R.id.beamUserNameTextView);
        this.teaserTextView = (TextView)this.findViewById(R.id.beamTeaserTextView);

        //load user name and image url
        this.userImageView.setImageBitmap(AppHelper.loadImageFromFile(this, AppHelper.IMAGE_PROFILE));

        AsyncImage imageDisplay = new AsyncImage(this, this.userImageView, AppHelper.IMAGE_PROFILE);
        imageDisplay.execute("http://images.example/userimages/" + AppHelper.getUserID(this) + ".jpg");

        // Stays empty if there is no stored user object or it lacks "name", so the label is blank
        // rather than failing.
        String userName = "";
        JSONObject userObject = AppHelper.getUserObject(this);
        if (userObject != null) {
            try {
                userName = userObject.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.userNameTextView.setText(userName);

        //set text for beam teaser
        this.teaserTextView.setText(this.getString(R.string.teaser_null_teaser));

        //build timer for animation
        this.curRunnable = new Runnable() {
            @Override
            public void run() {
                if (!BeamMeUpActivity.this.isInfoLayoutAnimation) {
                    //play sound first, then move the user layout up
                    if (!BeamMeUpActivity.this.isSoundPlaying) {
                        BeamMeUpActivity.this.playSound();
                        BeamMeUpActivity.this.isSoundPlaying = true;
                        BeamMeUpActivity.this.curTimer.postDelayed(this, 800);
                    } else {
                        int animationDuration = 2500;
                        // The negated offset moves the panel up to y = 10: a panel at y = 300 gets
                        // translationY -290.
                        float screenTop = (BeamMeUpActivity.this.userLayout.getY() - 10) * -1;
                        ObjectAnimator move = ObjectAnimator.ofFloat(BeamMeUpActivity.this.userLayout, "translationY", screenTop);
                        move.setDuration(animationDuration);
                        move.start();
                        BeamMeUpActivity.this.isInfoLayoutAnimation = true;
                        BeamMeUpActivity.this.curTimer.postDelayed(this, animationDuration);
                    }
                } else {
                    //place info layout below the user layout and fade it in
                    float infoLayoutHeight = BeamMeUpActivity.this.userLayout.getY() + BeamMeUpActivity.this.userLayout.getHeight();
                    BeamMeUpActivity.this.infoLayout.setY(infoLayoutHeight);

                    BeamMeUpActivity.this.infoLayout.animate()
                            .alpha(1.0f)
                            .setDuration(1000)
                            .setListener(null);
                }
            }
        };
    }

    private void playSound() {
        // Each call creates its own player; the completion listener releases it once the sound
        // ends.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.rocket);
        float volume = 1.0f;
        mp.setVolume(volume, volume);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The runnable posts to curTimer, so the Handler must exist before the first run; each
        // resume makes a new one and restarts the sequence after 10 ms.
        this.curTimer = new Handler();
        this.curTimer.postDelayed(this.curRunnable, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the billing service binding when the activity is gone.
        if (this.billingHandler != null) {
            this.billingHandler.unbindBillingService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one passed to startIntentSenderForResult in
        // didReceiveAsyncOrderInformation.
        if (requestCode == 1) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                JSONObject responseObject = null;
                try {
                    // The purchase data must parse as JSON before consumption starts; a parse
                    // failure shows the connection error toast and stops the flow.
                    responseObject = new JSONObject(purchaseData);
                } catch (JSONException e) {
                    Toast.makeText(this, this.getString(R.string.beam_connection_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                if (responseObject != null) {
                    //consume the purchase, so beammeup can be bought again
                    this.billingHandler.consumeAllOrders();
                }
            }
        }
    }

    /**
     * Called only after a purchase has been consumed. The dialog cannot be cancelled and is
     * dismissed in dataReceived when the server replies.
     */
    private void setBeamForUser() {
        //display progress dialog
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getString(R.string.beam_updating_server));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();

        String curUserID = AppHelper.getUserID(this);

        if (curUserID != null) {
            try {
                // If encoding throws, the raw user id is sent as is.
                curUserID = URLEncoder.encode(curUserID,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String postBody = "userid=" + curUserID;
            RESTInterface restInterface = new RESTInterface(this,this,"beamUserUp");
            restInterface.execute("beamUserUp.php", postBody);
        }
    }

    @Override
    public void dataReceived(String type, String data) {
        //check if progress dialog for connection exists, and dismis it
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (type.equalsIgnoreCase("beamUserUp")) {
            // The reply is semicolon-separated: "OK;abc" splits into ["OK", "abc"] and stores
            // "abc". Any other reply only dismisses the dialog and keeps the activity open.
            String[] resultArray = data.split(";");

            if (resultArray.length > 1 && resultArray[0].equalsIgnoreCase("OK")) {
                //save new beam expire date and close activity, send info to user
                AppHelper.setUserBeamed(this, resultArray[1]);

                Toast.makeText(this, this.getString(R.string.beam_success), Toast.LENGTH_LONG).show();
                this.finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == this.payNowButton) {
            // Purchases start only while billing is active; otherwise the user sees the connection
            // error toast.
            if (this.billingHandler.isBillingActive()) {
                this.billingHandler.buyObjectWithID("beammeup");
            } else {
                Toast.makeText(this, this.getString(R.string.beam_connection_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    //handle asynchronous response after request for product details
    @Override
    public void didReceiveAsyncRequestInformation(String requestType, JSONObject requestPayload) {
        if (requestType.equalsIgnoreCase("beammeup")) {
            if (requestPayload != null) {
                String currentPrice = null;
                try {
                    // Reads the product price; a payload without "price" is caught and logged.
                    currentPrice = requestPayload.getString("price");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //stores the pending intent for buy requests
    @Override
    public void didReceiveAsyncOrderInformation(String requestType, PendingIntent requestIntent) {
        if (requestType.equalsIgnoreCase("beammeup")) {
            //start intent to open buy activity
            if (requestIntent != null) {
                try {
                    // Opens the purchase screen from the pending intent with no extra intent
                    // flags; its result comes back in onActivityResult.
                    this.startIntentSenderForResult(requestIntent.getIntentSender(), 1, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void didReceiveAsyncConsumeInformation(String requestType) {
        if (requestType.equalsIgnoreCase("beammeup")) {
            // Consumption finished, so the server update can now be sent.
            this.setBeamForUser();
        }
    }
}
