/*
 * Fetches a bitmap from the URL given as the first execute argument on a background thread, then
 * on the UI thread shows it in the optional ImageView and stores it through AppHelper under the
 * optional file name. When the fetch yields null, from a caught exception or an undecodable
 * stream, the view gets the copy stored earlier under that name instead, or is cleared when no
 * name was given.
 */
package de.galterix.contactsforwhatsapp.Helper.Images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;

import java.io.InputStream;
import java.net.URL;

public class AsyncImage extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private Context context;
    private String imageFileName;

    public AsyncImage(Context curContext, ImageView curImageView, String curImageFileName) {
        context = curContext;
        imageView = curImageView;
        imageFileName = curImageFileName;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        Bitmap returnBitmap = null;
        String url = strings[0];
        try {
            InputStream inputStream = new URL(url).openStream();
            returnBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here is the signal onPostExecute uses to choose the stored-copy fallback.
        return returnBitmap;
    }

    /**
     * Runs on the UI thread, so the ImageView may be changed here.
     */
    protected void onPostExecute(Bitmap result) {
        if(result != null) {
            if (imageView != null) {
                imageView.setImageBitmap(result);
            }

            // Save photo to file
            if (imageFileName != null && imageFileName.length() > 0) {
                AppHelper.saveImageToFile(context, result, imageFileName);
            }
        } else if (imageView != null) {
            // Without an image view there is nothing to show the saved copy in.
            if(imageFileName != null && imageFileName.length() > 0) {
                imageView.setImageBitmap(AppHelper.loadImageFromFile(context, imageFileName));
            } else {
                imageView.setImageBitmap(null);
            }
        }
    }
}
