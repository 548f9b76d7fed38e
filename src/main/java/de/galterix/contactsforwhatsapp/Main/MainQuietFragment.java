/*
 * Shows the signed-in user's own profile card, with picture, name, teaser and interests, all read
 * from values AppHelper keeps stored. Everything is filled once in onCreateView: a saved local
 * image appears at once, then an AsyncImage task fetches the remote picture for the same view
 * under the same name. On pause the override filter flag is cleared, whereas the search fragment
 * sets it on pause.
 */
package de.galterix.contactsforwhatsapp.Main;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.Images.AsyncImage;
import de.galterix.contactsforwhatsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainQuietFragment extends Fragment {

    private Context parentContext;

    private ImageView userImageView;
    private TextView userNameTextView, teaserTextView, favoriteTextView;
    private RelativeLayout favoriteLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_main_quiet, container, false);

        // Needs a non-null container. The context is kept for the AppHelper calls here and in
        // onPause.
        parentContext = container.getContext();

        userImageView = (ImageView) fragmentView.findViewById(R.id.quietUserImageView);
        userNameTextView = (TextView) fragmentView.findViewById(R.id.quietUserNameTextView);
        teaserTextView = (TextView) fragmentView.findViewById(R.id.quietTeaserTextView);
        favoriteLayout = (RelativeLayout) fragmentView.findViewById(R.id.quietFavoriteLayout);
        favoriteTextView = (TextView) fragmentView.findViewById(R.id.quietFavoriteTextView);

        favoriteLayout.setVisibility(View.GONE);

        // The image stored under AppHelper.IMAGE_PROFILE shows first; the async load below fetches
        // the remote copy and is given the same name.
        Bitmap profileImage = AppHelper.loadImageFromFile(parentContext, AppHelper.IMAGE_PROFILE);
        userImageView.setImageBitmap(profileImage);

        new AsyncImage(parentContext, userImageView, AppHelper.IMAGE_PROFILE).execute("http://profile-host.example/userimages/" + AppHelper.getUserID(parentContext) + ".jpg");

        String userName = "";

        JSONObject userObject = AppHelper.getUserObject(parentContext);
        if (userObject != null) {
            try {
                // If the stored object lacks "name", the card shows an empty name.
                userName = userObject.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        userNameTextView.setText(userName);

        String currentTeaser = AppHelper.getTeaser(parentContext);
        // A null teaser is passed straight to setText here, while the list card skips the call for
        // null.
        teaserTextView.setText(currentTeaser);

        String interestString = AppHelper.getInterests(parentContext);
        // Interests show only when non-null and non-empty; otherwise the layout stays hidden.
        if (interestString != null && interestString.length() > 0) {
            favoriteTextView.setText(interestString);
            favoriteLayout.setVisibility(View.VISIBLE);
        }
        else {
            favoriteTextView.setText(interestString);
            favoriteLayout.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Uses the context saved in onCreateView, so this depends on onCreateView having run
        // first.
        AppHelper.setOverrideFilter(parentContext, false);
    }
}
