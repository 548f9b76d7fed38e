/*
 * Keeps the app's per-user state in one private SharedPreferences file named "FLData", with paired
 * static getters and setters for flags, strings, counters and JSON values stored as their text
 * form. Each setter writes with commit, so a getter called right after sees the new value. Country
 * lookups read a JSON array from a raw resource, parsing it again on each call, and match entries
 * by their "code" field ignoring case; two of them compare against the code stored by
 * setCountryCode. Images go to private internal files named by an ID, with a bundled drawable as
 * fallback for the profile image. Getters give null, false or a fixed default when a key is absent
 * or its text fails to parse.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.galterix.contactsforwhatsapp.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * Every member is static and the class keeps no fields beyond one constant; each method takes a
 * Context only to reach preferences, resources, private files or the package manager.
 */
public class AppHelper {

    // Image ID's:
    public static final String IMAGE_PROFILE = "profileImage";

    /**
     * Gives false until setLoggedIn has run; no method in this class sets the flag back to false.
     */
    public static Boolean isLoggedIn(Context context) {
        // Android hands back the same SharedPreferences instance for a given name within a
        // process, so repeating this lookup in every method reads one shared in-memory copy.
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getBoolean("logginBool", false);
    }

    public static void setLoggedIn(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("logginBool", true);
        // commit writes to disk on the calling thread before returning, so calling these setters
        // from the main thread blocks it for that write.
        editor.commit();
    }

    /**
     * Gives false until setTermsAccepted has run; like the login flag, nothing in this class
     * clears it.
     */
    public static Boolean isTermsAccepted(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getBoolean("termsBool", false);
    }

    public static void setTermsAccepted(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("termsBool", true);
        editor.commit();
    }

    /**
     * Gives null until setCountryCode has stored a value; a stored value is always lowercase.
     */
    public static String getCountryCode(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getString("userCountryCode", null);
    }

    /**
     * countryCode must not be null, since toLowerCase is called on it; "DE" is stored as "de",
     * using the device's default locale for the case change.
     */
    public static void setCountryCode(Context context, String countryCode) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userCountryCode", countryCode.toLowerCase());
        editor.commit();
    }

    public static String getPhoneNumber(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getString("userPhoneNumber", null);
    }

    /**
     * phoneNumber must not be null. The pattern "\\D+" removes every run of non-digit characters,
     * so "+1 (555) 010-99" is stored as "155501099", losing the plus sign and all separators.
     */
    public static void setPhoneNumber(Context context, String phoneNumber) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userPhoneNumber", phoneNumber.replaceAll("\\D+", ""));
        editor.commit();
    }

    /**
     * Builds a new JSONObject from the stored text; gives null when the key is absent or the text
     * is not a JSON object, printing the parse error instead of throwing it.
     */
    public static JSONObject getUserObject(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curUserString = settings.getString("userObject", null);

        JSONObject returnObject = null;
        if (curUserString!=null) {
            try {
                returnObject = new JSONObject(curUserString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnObject;
    }

    /**
     * userObject must not be null. Its compact JSON text is stored, so changes made later to an
     * object returned by getUserObject are not kept until it is passed here again.
     */
    public static void setUserObject(Context context, JSONObject userObject) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String curUserString = userObject.toString();
        editor.putString("userObject", curUserString);
        editor.commit();
    }

    /**
     * Gives null until setUserID has stored a value; unlike getPushID, an empty string is returned
     * as is.
     */
    public static String getUserID(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getString("userID", null);
    }

    public static void setUserID(Context context, String userID) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userID", userID);
        editor.commit();
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into a private internal file named by imageID,
     * replacing any earlier file of that name. Any exception, including one from a null bitmap, is
     * printed and swallowed, so the caller gets no sign that saving failed.
     */
    public static void saveImageToFile(Context theContext, Bitmap bitmapImage, String imageID) {
        // Save image to internal storage
        FileOutputStream fos = null;
        try {
            fos = theContext.openFileOutput(imageID, Context.MODE_PRIVATE);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the decoded bitmap, or the fallback below if opening the file throws. decodeStream
     * returns null rather than throwing for data it can't decode, so a present but unreadable file
     * yields null even for the profile image.
     */
    public static Bitmap loadImageFromFile(Context theContext, String imageID) {
        Bitmap returnMap = null;
        try {
            FileInputStream fis = theContext.openFileInput(imageID);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            returnMap = bitmap;
        } catch (Exception e) {
            // Only the profile ID gets a fallback; any other ID with no file yields null.
            if (imageID.equalsIgnoreCase(IMAGE_PROFILE)) {
                returnMap = BitmapFactory.decodeResource(theContext.getResources(), R.drawable.empty_profile);
            }
        }
        return returnMap;
    }


    /**
     * Defaults to false until setQuietMode stores a value; quietMode must not be null, as
     * putBoolean unboxes it.
     */
    public static Boolean isQuietModeActive(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getBoolean("quietBool", false);
    }

    public static void setQuietMode(Context context, Boolean quietMode) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("quietBool", quietMode);
        editor.commit();
    }

    /**
     * Reads the whole raw resource line by line into one string, adding a newline after each line,
     * then parses it as a JSON array. Gives null when reading fails or the text is not a JSON
     * array. Nothing is cached, so each of the three lookups below rereads and reparses the
     * resource on every call.
     */
    public static JSONArray getCountrysArray(Context context) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.countrys);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            // Closing the BufferedReader also closes the reader and resource stream it wraps.
            buffreader.close();
        } catch (IOException e) {
            return null;
        }
        String responseString = text.toString();
        if (responseString!=null) {
            JSONArray returnObject = null;
            try {
                returnObject = new JSONArray(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (returnObject!=null) {
                return returnObject;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Linear search giving the first entry whose "code" equals the stored country code ignoring
     * case, or null. With no stored code, getCountryCode gives null and equalsIgnoreCase(null) is
     * false, so no entry matches and the result is null.
     */
    public static JSONObject getCountryJSON(Context context) {
        JSONArray countryArray = AppHelper.getCountrysArray(context);
        if (countryArray!=null) {
            for (int counter = 0; counter < countryArray.length(); ++counter) {
                JSONObject curObject = null;
                String testCode = null;
                // An entry that is not an object or lacks a "code" string makes the call throw;
                // testCode stays null and that entry is skipped while the loop goes on.
                try {
                    curObject = countryArray.getJSONObject(counter);
                    if (curObject!=null) {
                        testCode = curObject.getString("code");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (testCode!=null) {
                    // The stored code is read from preferences again on every iteration; it is the
                    // same value each time unless another thread writes it meanwhile.
                    if (testCode.equalsIgnoreCase(AppHelper.getCountryCode(context))) {
                        return curObject;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as getCountryJSON, but gives the matching entry's "dial_code" with every "+" and
     * space removed, so "+1 684" comes back as "1684"; null when there is no stored code, no match
     * or no dial code.
     */
    public static String getCountryDialCode(Context context) {
        JSONArray countryArray = AppHelper.getCountrysArray(context);
        if (countryArray!=null) {
            for (int counter = 0; counter < countryArray.length(); ++counter) {
                String testCode = null;
                String returnCode = null;
                JSONObject curObject = null;
                try {
                    curObject = countryArray.getJSONObject(counter);
                    if (curObject!=null) {
                        testCode = curObject.getString("code");
                        // Both fields are read in one try block, so an entry with a "code" but no
                        // "dial_code" throws after testCode is set; returnCode then stays null,
                        // the check below skips the entry and the loop moves on to later entries
                        // that may share the code.
                        returnCode = curObject.getString("dial_code");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (testCode!=null) {
                    if (testCode.equalsIgnoreCase(AppHelper.getCountryCode(context))) {
                        if (returnCode!=null) {
                            return returnCode.replace("+", "").replace(" ", "");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches the given countryCode rather than the stored one and gives the first matching
     * entry's "name" ignoring case; a null countryCode or a missing name gives null.
     */
    public static String getCountryNameFromCode(Context context, String countryCode) {
        JSONArray countryArray = AppHelper.getCountrysArray(context);
        if (countryArray!=null) {
            for (int counter = 0; counter < countryArray.length(); ++counter) {
                String testCode = null;
                String returnName = null;
                JSONObject curObject = null;
                try {
                    curObject = countryArray.getJSONObject(counter);
                    if (curObject!=null) {
                        testCode = curObject.getString("code");
                        returnName = curObject.getString("name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (testCode!=null) {
                    if (testCode.equalsIgnoreCase(countryCode)) {
                        if (returnName!=null) {
                            return returnName;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gives the pending SMS object stored by setAwaitingSMS, or null when it was never set, was
     * removed by unsetAwaitingSMS, or its text does not parse.
     */
    public static JSONObject getAwaitingSMS(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curUserString = settings.getString("awaitingSMS", null);

        JSONObject returnObject = null;
        if (curUserString!=null) {
            try {
                returnObject = new JSONObject(curUserString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnObject;
    }

    /**
     * userObject must not be null; any earlier pending object is replaced, not merged.
     */
    public static void setAwaitingSMS(Context context, JSONObject userObject) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String curUserString = userObject.toString();
        editor.putString("awaitingSMS", curUserString);
        editor.commit();
    }

    /**
     * Removing the key makes getAwaitingSMS give null, the same as if it had never been set.
     */
    public static void unsetAwaitingSMS(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("awaitingSMS");
        editor.commit();
    }

    /**
     * Gives null when no location was stored or its text does not parse; the stored object's
     * fields are whatever the caller of setLastLocation put in.
     */
    public static JSONObject getLastLocation(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curUserString = settings.getString("lastLocation", null);
        JSONObject returnObject = null;
        if (curUserString!=null) {
            try {
                returnObject = new JSONObject(curUserString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnObject;
    }

    /**
     * locationObject must not be null; each call overwrites the previous location.
     */
    public static void setLastLocation(Context context, JSONObject locationObject) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastLocation", locationObject.toString());
        editor.commit();
    }


    /**
     * The general filter and the chat filter live under separate keys, so setting one leaves the
     * other untouched; either gives null until first stored.
     */
    public static JSONObject getFilterObject(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curUserString = settings.getString("filterObject", null);
        JSONObject returnObject = null;
        if (curUserString!=null) {
            try {
                returnObject = new JSONObject(curUserString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnObject;
    }

    /**
     * filterObject must not be null, since toString is called on it.
     */
    public static void setFilterObject(Context context, JSONObject filterObject) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("filterObject", filterObject.toString());
        editor.commit();
    }

    public static JSONObject getChatFilterObject(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curUserString = settings.getString("chatFilterObject", null);
        JSONObject returnObject = null;
        if (curUserString!=null) {
            try {
                returnObject = new JSONObject(curUserString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnObject;
    }

    /**
     * filterObject must not be null; only the chat filter key is written.
     */
    public static void setChatFilterObject(Context context, JSONObject filterObject) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("chatFilterObject", filterObject.toString());
        editor.commit();
    }

    /**
     * Gives the stored teaser list. If it is absent or unparsable, a six-string list is built from
     * string resources, stored and returned, so later calls return that stored copy even if the
     * resource strings change, for example with a new device language.
     */
    public static JSONArray getTeasers(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curTeaserArray = settings.getString("teaserArray", null);
        JSONArray returnObject = null;
        if (curTeaserArray!=null) {
            try {
                returnObject = new JSONArray(curTeaserArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This is the only place the "teaserArray" key is written in this class, so the list, once
        // seeded, keeps its first contents.
        if (returnObject==null) {
            SharedPreferences.Editor editor = settings.edit();
            returnObject = new JSONArray();
            returnObject.put(context.getString(R.string.teaser_string_one));
            returnObject.put(context.getString(R.string.teaser_string_two));
            returnObject.put(context.getString(R.string.teaser_string_three));
            returnObject.put(context.getString(R.string.teaser_string_four));
            returnObject.put(context.getString(R.string.teaser_string_five));
            returnObject.put(context.getString(R.string.teaser_string_six));
            editor.putString("teaserArray", returnObject.toString());
            editor.commit();
        }

        return returnObject;
    }

    /**
     * An absent or empty stored teaser gives the resource default text, so callers never get null
     * or an empty string from here.
     */
    public static String getTeaser(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curTeaserString =  settings.getString("currentTeaser", null);
        if (curTeaserString==null || curTeaserString.length()<=0) {
            curTeaserString = context.getString(R.string.teaser_null_teaser);
        }
        return curTeaserString;
    }

    /**
     * Storing null or an empty string makes getTeaser fall back to the resource default on the
     * next read.
     */
    public static void setTeaser(Context context, String teaser) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentTeaser", teaser);
        editor.commit();
    }

    /**
     * Unlike getTeaser there is no fallback: absent and empty both give null, the same rule
     * getPushID, getNumberForSave and getAccessCode apply.
     */
    public static String getInterests(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String curInterestsString = settings.getString("currentInterests", null);
        if (curInterestsString==null || curInterestsString.length()<=0) {
            curInterestsString = null;
        }
        return curInterestsString;
    }

    public static void setInterests(Context context, String interests) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentInterests", interests);
        editor.commit();
    }

    public static String cleanInterests(String originalInterests) {
        return originalInterests;
    }


    public static Boolean isOverrideFilter(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getBoolean("overrideFilterBool", false);
    }

    /**
     * filterMode must not be null, as putBoolean unboxes it; isOverrideFilter gives false until
     * this is first called.
     */
    public static void setOverrideFilter(Context context, Boolean filterMode) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("overrideFilterBool", filterMode);
        editor.commit();
    }

    public static String getPushID(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String currentPushID = settings.getString("currentPushID", null);
        if (currentPushID==null || currentPushID.length()<=0) {
            currentPushID = null;
        }
        return currentPushID;
    }

    public static void setPushID(Context context, String pushID) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentPushID", pushID);
        editor.commit();
    }

    /**
     * Reads versionCode of this app's own package; gives 0 if the lookup throws, which is also
     * getLastAppVersion's default when nothing has been stored.
     */
    public static int getCurrentAppVersion(Context context) {
        int com = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            com = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return com;
    }

    /**
     * Gives 0 until setLastAppVersion has stored a value.
     */
    public static int getLastAppVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getInt("lastAppVersion", 0);
    }

    public static void setLastAppVersion(Context context, int appVersion) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastAppVersion", appVersion);
        editor.commit();
    }

    /**
     * Defaults to false until setRequestsNew stores a value; requestMode there must not be null.
     */
    public static Boolean isRequestsNew(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getBoolean("isRequestsNew", false);
    }

    public static void setRequestsNew(Context context, Boolean requestMode) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isRequestsNew", requestMode);
        editor.commit();
    }

    /**
     * An empty stored number is treated as absent and gives null.
     */
    public static String getNumberForSave(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String currentNumberForSave = settings.getString("numberForSave", null);
        if (currentNumberForSave==null || currentNumberForSave.length()<=0) {
            currentNumberForSave = null;
        }
        return currentNumberForSave;
    }

    public static void setNumberForSave(Context context, String numberForSave) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("numberForSave", numberForSave);
        editor.commit();
    }

    /**
     * Absent or empty both give null, so a caller can test for null alone.
     */
    public static String getAccessCode(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String currentAccessCode = settings.getString("accessCode", null);
        if (currentAccessCode==null || currentAccessCode.length()<=0) {
            currentAccessCode = null;
        }
        return currentAccessCode;
    }

    public static void setAccessCode(Context context, String accessCode) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("accessCode", accessCode);
        editor.commit();
    }

    /**
     * Defaults to 3, not 0, when nothing has been stored.
     */
    public static Integer getUserInvitedCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getInt("userInvitedCount", 3);
    }

    /**
     * userInvitedCount must not be null; putInt unboxes it to a primitive int.
     */
    public static void setUserInvitedCount(Context context, Integer userInvitedCount) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("userInvitedCount", userInvitedCount);
        editor.commit();
    }

    /**
     * True only while a stored end date lies strictly after now. The text is parsed with the
     * pattern "yyyy-MM-dd HH:mm:ss" in the device's default time zone; an absent key or text that
     * fails to parse gives false, with the parse error printed.
     */
    public static Boolean isUserBeamed(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        String beamDateString = settings.getString("beamDate", null);
        if (beamDateString!=null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date beamDate = null;
            try {
                beamDate = format.parse(beamDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (beamDate!=null) {
                Date currentDate = new Date();
                // before is strict, so at the exact end instant and afterwards the result is
                // already false.
                if (currentDate.before(beamDate)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * endDate should follow the "yyyy-MM-dd HH:mm:ss" form isUserBeamed parses; text it can't
     * parse makes isUserBeamed give false, and storing null removes the key.
     */
    public static void setUserBeamed(Context context, String endDate) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("beamDate", endDate);
        editor.commit();
    }


    /**
     * Defaults to false; setShouldSendSMS must receive a non-null value, since putBoolean unboxes
     * it.
     */
    public static Boolean shouldSendSMS(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getBoolean("shouldSendSMS", false);
    }

    public static void setShouldSendSMS(Context context, Boolean shouldSendSMS) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("shouldSendSMS", shouldSendSMS);
        editor.commit();
    }

    /**
     * Stored in preferences, so it keeps its last value across process restarts and gives false
     * only before the first setIsAppOpen call or after one passing false.
     */
    public static Boolean isAppOpen(Context context) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        return settings.getBoolean("isAppOpen", false);
    }

    public static void setIsAppOpen(Context context, Boolean isAppOpen) {
        SharedPreferences settings = context.getSharedPreferences("FLData", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isAppOpen", isAppOpen);
        editor.commit();
    }


}
