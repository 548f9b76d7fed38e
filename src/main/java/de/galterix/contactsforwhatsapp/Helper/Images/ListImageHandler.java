package de.galterix.contactsforwhatsapp.Helper.Images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One shared in-memory cache of the list pictures, keyed by URL. A row sets its image view's tag
 * to the URL it wants just before it asks, so a download that finishes after the row was reused
 * for another user is not shown there.
 */
public enum ListImageHandler {
    INSTANCE;

    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    private Bitmap placeholder;

    public void setPlaceholder(Bitmap bitmap) {
        placeholder = bitmap;
    }

    public Bitmap getBitmapFromCache(String url) {
        synchronized (cache) {
            return cache.get(url);
        }
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public void loadBitmap(String url, ImageView imageView) {
        Bitmap cached = getBitmapFromCache(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            imageView.setImageBitmap(placeholder);
            new ImageDownload(url, imageView).execute();
        }
    }

    private class ImageDownload extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;

        private ImageDownload(String curUrl, ImageView curImageView) {
            url = curUrl;
            imageView = curImageView;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {
                // No picture for this URL: the row keeps the placeholder.
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                synchronized (cache) {
                    cache.put(url, bitmap);
                }
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
