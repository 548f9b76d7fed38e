package de.galterix.contactsforwhatsapp.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitesHandler {

    private Context context;
    private FLSQLHelper flsqlHelper;

    public InvitesHandler(Context curContext){
        // init the members we need
        context = curContext;
        flsqlHelper = new FLSQLHelper(context);
    }

    public Boolean saveInvites(JSONArray requestArray, JSONArray responseArray){
        // init the neccessary return objects
        Boolean responseBool = false;

        // check if the requestArray is not null
        if(requestArray != null){
            // get the existing requests
            JSONArray curRequests = getDBRequests();

            // loop through the array and pick up the users
            for(int i = 0;i < requestArray.length();i++){
                // init the elements we pick up
                JSONObject currentUser = null;

                 // get the current user
                try {
                   currentUser = requestArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // check if we already added this user
                if(!containsUser(curRequests, currentUser)){
                    // add the user to the database
                    writeUserToRequests(currentUser);
                    curRequests.put(currentUser);

                    // set the response bool
                    responseBool = true;
                }
            }
        }

        // check if we got responses to pick up
        if(responseArray != null){
            // get the existing responses
            JSONArray curResponses = getDBResponses();

            // loop through the array and pick up the users
            for(int i = 0;i < responseArray.length();i++){
                // init the elements we pick up
                JSONObject currentUser = null;

                // get the current user
                try {
                    currentUser = responseArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // check if we already added this user
                if(!containsUser(curResponses, currentUser)){
                    // add the user to the database
                    writeUserToResponses(currentUser);
                    curResponses.put(currentUser);

                    // set the response bool
                    responseBool = true;
                }
            }
        }

        // return the response
        return responseBool;
    }

    private void writeUserToRequests(JSONObject userObject){
        // initialize the data to save
        String curUID = null;
        String curName = null;
        String curTeaser = null;
        String curInterest = null;
        String curPhone = null;

        // check if we got a userObject to save
        if(userObject != null){
            // populate the variables
            try {
                curUID = userObject.getString("uid");
                curName = userObject.getString("name");
                curTeaser = userObject.getString("teaser");
                curInterest = userObject.getString("interest");
                curPhone = userObject.getString("phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // only go on when values are not null
        if (curUID != null && curName != null && curTeaser != null && curInterest != null && curPhone != null)
        {
            // get the writable database
            SQLiteDatabase sqLiteDatabase = flsqlHelper.getWritableDatabase();
            // write the values
            ContentValues curMessageValues = new ContentValues();
            curMessageValues.put("uid", curUID);
            curMessageValues.put("name", curName);
            curMessageValues.put("teaser", curTeaser);
            curMessageValues.put("interest", curInterest);
            curMessageValues.put("phone", curPhone);

            // write to db
            sqLiteDatabase.insert("requestsQueue", null, curMessageValues);

            // close db
            sqLiteDatabase.close();
        }
    }

    private void writeUserToResponses(JSONObject userObject){
        // initialize the data to save
        String curUID = null;
        String curName = null;
        String curTeaser = null;
        String curInterest = null;
        String curPhone = null;

        // check if we got a userObject to save
        if(userObject != null){
            // populate the variables
            try {
                curUID = userObject.getString("uid");
                curName = userObject.getString("name");
                curTeaser = userObject.getString("teaser");
                curInterest = userObject.getString("interest");
                curPhone = userObject.getString("phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // only go on when values are not null
        if (curUID != null && curName != null && curTeaser != null && curInterest != null && curPhone != null)
        {
            // get the writable database
            SQLiteDatabase sqLiteDatabase = flsqlHelper.getWritableDatabase();
            // write the values
            ContentValues curMessageValues = new ContentValues();
            curMessageValues.put("uid", curUID);
            curMessageValues.put("name", curName);
            curMessageValues.put("teaser", curTeaser);
            curMessageValues.put("interest", curInterest);
            curMessageValues.put("phone", curPhone);

            // write to db
            sqLiteDatabase.insert("responsesQueue", null, curMessageValues);

            // close db
            sqLiteDatabase.close();
        }
    }

    private Boolean containsUser(JSONArray searchArray, JSONObject userObject){
        // check for null
        if(searchArray  != null && userObject != null){
            // loop through the searchArray
            for(int i = 0;i < searchArray.length();i++){
                // initialize the curID
                String curSearchID = null;
                String curUserID = null;
                // extract the current user
                try {
                   JSONObject  curUser = searchArray.getJSONObject(i);

                    if(curUser != null){
                        // extract there IDs
                        curSearchID = curUser.getString("uid");
                        curUserID = userObject.getString("uid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Check if the IDs are both not incorrect
                if(curSearchID != null && curUserID != null){
                    // compare the IDs
                    if(curSearchID.equalsIgnoreCase(curUserID)){
                        // return true
                        return true;
                    }
                }
            }

            // return false after loop
            return false;
        }

        // return true in case of the fact as default, so user will be ignored
        return true;
    }

    public JSONArray getDBRequests(){
        // get the JSONArray to fill with requests
        JSONArray responseArray = new JSONArray();

        // init the query
        String queryString = "SELECT * FROM requestsQueue";

        // get readable database
        SQLiteDatabase sqLiteDatabase = flsqlHelper.getReadableDatabase();

        // get the cursor
        Cursor cursor = sqLiteDatabase.rawQuery(queryString, null);
        // check if we have values in our cursor
        if(cursor.moveToFirst()){
            // read the first row
            JSONObject curObj = new JSONObject();
            try {
                curObj.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
                curObj.put("name",cursor.getString(cursor.getColumnIndex("name")));
                curObj.put("teaser",cursor.getString(cursor.getColumnIndex("teaser")));
                curObj.put("interest",cursor.getString(cursor.getColumnIndex("interest")));
                curObj.put("phone", cursor.getString(cursor.getColumnIndex("phone")));

                // append the object to the responseArray
                responseArray.put(curObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // make a while loop till cursor is finished throught all rows
            while(cursor.moveToNext()){
                // create new JSONObject to append to the responseArray
                JSONObject curWhileObj = new JSONObject();

                try {
                    curWhileObj.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
                    curWhileObj.put("name",cursor.getString(cursor.getColumnIndex("name")));
                    curWhileObj.put("teaser",cursor.getString(cursor.getColumnIndex("teaser")));
                    curWhileObj.put("interest",cursor.getString(cursor.getColumnIndex("interest")));
                    curWhileObj.put("phone", cursor.getString(cursor.getColumnIndex("phone")));

                    // append the object to the responseArray
                    responseArray.put(curWhileObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // close the cursor and the database
        cursor.close();
        sqLiteDatabase.close();

        // return the response array
        return responseArray;
    }

    public JSONArray getDBResponses(){
        // get the JSONArray to fill with responses
        JSONArray responseArray = new JSONArray();

        // init the query
        String queryString = "SELECT * FROM responsesQueue";

        // get readable database
        SQLiteDatabase sqLiteDatabase = flsqlHelper.getReadableDatabase();

        // get the cursor
        Cursor cursor = sqLiteDatabase.rawQuery(queryString, null);
        // check if we have values in our cursor
        if(cursor.moveToFirst()){
            // read the first row
            JSONObject curObj = new JSONObject();
            try {
                curObj.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
                curObj.put("name",cursor.getString(cursor.getColumnIndex("name")));
                curObj.put("teaser",cursor.getString(cursor.getColumnIndex("teaser")));
                curObj.put("interest",cursor.getString(cursor.getColumnIndex("interest")));
                curObj.put("phone", cursor.getString(cursor.getColumnIndex("phone")));

                // append the object to the responseArray
                responseArray.put(curObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // make a while loop till cursor is finished throught all rows
            while(cursor.moveToNext()){
                // create new JSONObject to append to the responseArray
                JSONObject curWhileObj = new JSONObject();

                try {
                    curWhileObj.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
                    curWhileObj.put("name",cursor.getString(cursor.getColumnIndex("name")));
                    curWhileObj.put("teaser",cursor.getString(cursor.getColumnIndex("teaser")));
                    curWhileObj.put("interest",cursor.getString(cursor.getColumnIndex("interest")));
                    curWhileObj.put("phone", cursor.getString(cursor.getColumnIndex("phone")));

                    // append the object to the responseArray
                    responseArray.put(curWhileObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // close the cursor and the database
        cursor.close();
        sqLiteDatabase.close();

        // return the response array
        return responseArray;
    }

    public void deleteFromRequests(String[] uidsToDelete){
        // get writable database
        SQLiteDatabase sqLiteDatabase = flsqlHelper.getWritableDatabase();

        // loop through the uidsToDelete array
        for(int i = 0;i < uidsToDelete.length;i++){
            // set the deletion String
            String curDeletionString = "DELETE FROM requestsQueue WHERE uid=?";

            // delete the selected UIDs
            sqLiteDatabase.execSQL(curDeletionString, new Object[]{uidsToDelete[i]});
        }

        // close the database
        sqLiteDatabase.close();
    }

    public void deleteFromResponses(String[] uidsToDelete){
        // get writable database
        SQLiteDatabase sqLiteDatabase = flsqlHelper.getWritableDatabase();

        // loop through the uidsToDelete array
        for(int i = 0;i < uidsToDelete.length;i++){
            // set the deletion String
            String curDeletionString = "DELETE FROM responsesQueue WHERE uid=?";

            // delete the selected UIDs
            sqLiteDatabase.execSQL(curDeletionString, new Object[]{uidsToDelete[i]});
        }

        // close the database
        sqLiteDatabase.close();
    }

    private class FLSQLHelper extends SQLiteOpenHelper {

        public FLSQLHelper(Context helperContext) {
            super(helperContext, "ContactDB.db", null,1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // write an SQL String to create the table
            String createRequestsString = "CREATE TABLE IF NOT EXISTS requestsQueue (uid TEXT,name TEXT,phone TEXT,teaser TEXT,interest TEXT)";
            // execute the query to create the table
            sqLiteDatabase.execSQL(createRequestsString);

            // write an SQL String to create the table
            String createResponsesString = "CREATE TABLE IF NOT EXISTS responsesQueue (uid TEXT,name TEXT,phone TEXT,teaser TEXT,interest TEXT)";
            // execute the query to create the table
            sqLiteDatabase.execSQL(createResponsesString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }

}
