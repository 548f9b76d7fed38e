package de.galterix.contactsforwhatsapp.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RESTInterface extends AsyncTask<String, Double, String> {

    public static final String PAGE_URL_DE = "http://portal-de.example/";
    public static final String PAGE_URL_EN = "http://portal-en.example/";

    public static final String SERVERADRESS = "http://backend.example/";

    private final String SALTKEY = "SALT_PLACEHOLDER";

    public interface RESTInterfaceDelegate{
        void dataReceived(String type, String data);
    }

    private RESTInterfaceDelegate restInterfaceDelegate;
    private String curType;
    private Context context;

    public RESTInterface(Context curContext ,RESTInterfaceDelegate curDelegate, String type){
        // attach the delegate objects
        if(curDelegate != null){
            restInterfaceDelegate = curDelegate;
        }

        // set the type
        if(type != null){
            curType = type;
        }

        // set the application context
        if(curContext != null){
            context = curContext;
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        // define the return object
        String response="";

        // init the serverAddress
        String url= SERVERADRESS + strings[0];

        // setup the request variable with standard options
        String params = "";

        if(strings.length > 1){
            // insert our desired parameters and return options
            params = strings[1];
        }

        // generate the phoneNumber and add as header
        String curPhoneNumber = "000000";
        // check if the phoneNumber is actually there
        String unsafePhoneNumber = AppHelper.getPhoneNumber(context);
        if(unsafePhoneNumber != null && unsafePhoneNumber.length() > 3){
            curPhoneNumber = unsafePhoneNumber;
        }

        // create the client
        HttpClient httpclient = new DefaultHttpClient();
        // setup to post
        HttpPost httppost = new HttpPost(url);

        if(context != null){
            // check if valid phoneNumber
            if( curPhoneNumber!= null && curPhoneNumber.length() > 0){
                // set the header
                httppost.setHeader("phoneNumber", curPhoneNumber);
                // set the digest as header
                httppost.setHeader("flirtDigest", generateMD5Hash(curPhoneNumber));
            }
        }



        // network connection is compiled with try/catch
        try {
            // setup params and entity
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params.split(",").length);

            for(int i = 0;i < params.split(",").length;i++){
                if(params.split(",")[i].split("=").length> 1){
                    nameValuePairs.add(new BasicNameValuePair(params.split(",")[i].split("=")[0], params.split(",")[i].split("=")[1]));
                }
            }

            // set the HTTPEntity to the request
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // execute the REST method
            HttpResponse httpResponse = httpclient.execute(httppost);

            // read the response
            HttpEntity httpEntity = httpResponse.getEntity();

            // get the String value from the entity
            if(httpEntity != null){
                response = EntityUtils.toString(httpEntity);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        httpclient.getConnectionManager().shutdown();

        // return the response object
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // send to the delegate
        if(restInterfaceDelegate != null){
            if(curType == null){
                curType = "";
            }
            // send the receiced data to the delegate
            restInterfaceDelegate.dataReceived(curType,s);
        }
    }

    public String generateMD5Hash(String phoneNumber){
        // init the generatedMD5Hash string
        String generatedMD5Hash = null;

        // init the phoneNumber with the saltkey
        String saltedNumber = phoneNumber + SALTKEY;

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(saltedNumber.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer MD5Hash = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                MD5Hash.append(h);
            }
            // set the generatedHash String
            generatedMD5Hash = MD5Hash.toString();

            try {
                generatedMD5Hash = URLEncoder.encode(generatedMD5Hash, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // return the retreived or generated Hash
        return generatedMD5Hash;
    }

    public static String currentWebAdress(Context curContext){
        // init our currentWebAdress
        String countryString = PAGE_URL_EN;

        // get the current country code
        String curCountry = AppHelper.getCountryCode(curContext);
        if(curCountry != null && curCountry.equalsIgnoreCase("de")){
            countryString = PAGE_URL_DE;
        }

        return countryString;
    }

    public static Boolean isNetworkOnline(Context curContext)  {


        Boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) curContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            }else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return status;

    }
}
