/*
 * Drives RegisterActivity from the choice of country to verification, using the test server and
 * Robolectric's shadow SmsManager. enterNumber types a number, confirms it with the done action,
 * and returns the last SMS the app sent, which carries the access code also kept in AppHelper. The
 * code is then confirmed in one of two ways. Opening the verify link on the test server sends a
 * new number on to ProfileActivity without logging in. An incoming SMS built by deliverPdu logs a
 * known number in with its stored profile, teaser, interests and quiet flag. Two more tests check
 * the input errors and finding a country by its dial code.
 */
package de.galterix.contactsforwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Profile.ProfileActivity;
import de.galterix.contactsforwhatsapp.Register.CountrySelectActivity;
import de.galterix.contactsforwhatsapp.Register.RegisterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a phone number registered, the code coming back through the link or as an SMS. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        AppHelper.setTermsAccepted(context);
        // Each test starts from a newly built RegisterActivity with terms already accepted.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /**
     * Returns the parameters of the last recorded text message, which hold the destination and the
     * body with the code. The wait only ends once the app has sent one.
     */
    private ShadowSmsManager.TextSmsParams enterNumber(String number) throws Exception {
        EditText phone = register.findViewById(R.id.registerPhoneNumberEditText);
        phone.setText(number);
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        return sms.getLastSentTextMessageParams();
    }

    @Test
    public void newNumberVerifiedThroughTheLinkOpensTheProfile() throws Exception {
        ((Button) register.findViewById(R.id.registerCountrySelectButton)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        CountrySelectActivity select = Robolectric.buildActivity(CountrySelectActivity.class, pick.intent).setup().get();
        ListView countries = select.findViewById(R.id.countrListView);
        ((EditText) select.findViewById(R.id.countrySearchEditText)).setText("germ");
        // Typing "germ" leaves exactly one row, so row 0 is the country whose result sets the code
        // to "de".
        assertEquals(1, countries.getAdapter().getCount());
        TestSupport.advance(20);
        shadowOf(countries).performItemClick(0);
        shadowOf(register).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("de", AppHelper.getCountryCode(context));

        ShadowSmsManager.TextSmsParams sent = enterNumber("0170 5550101");
        String code = AppHelper.getAccessCode(context);
        // The national 0170 5550101 becomes +491705550101: the spaces and the leading 0 go, and
        // dial code 49 is put in front. The phone number stored later is the same number without
        // the plus.
        assertEquals("+491705550101", sent.getDestinationAddress());
        assertTrue(sent.getText().contains("portal-de.example/verify/?code=" + code));

        // After the link is read on the server, the clock is moved on. The register screen must
        // then finish and start ProfileActivity, and because a new number has no profile yet, the
        // user is not logged in.
        TestSupport.read(new URL("http://portal-de.example/verify/?code=" + code).openStream());
        TestSupport.advance(100);
        TestSupport.waitFor(register::isFinishing);
        assertEquals(ProfileActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals("491705550101", AppHelper.getPhoneNumber(context));
        assertFalse(AppHelper.isLoggedIn(context));
    }

    @Test
    public void knownNumberVerifiedBySmsRestoresTheProfile() throws Exception {
        // A known server user with teaser, interests and quiet mode set, so a login by SMS must
        // bring all three back into AppHelper along with the name.
        String uid = TestSupport.serverUser("4369955501", "at", "Mia", "28", "female", "Wien");
        TestSupport.post("setTeaser", "userid", uid, "teaser", "Up for a coffee?", "interest", "Jazz");
        TestSupport.post("setQuiet", "userid", uid, "quiet", "1");
        AppHelper.setCountryCode(context, "at");

        // 0699 55501 with country at becomes 4369955501, the same number the server user was
        // created with and the sender of the SMS below.
        enterNumber("0699 55501");
        String code = AppHelper.getAccessCode(context);
        // The received-SMS broadcast carries the PDU under "pdus" with format "3gpp", and the body
        // contains the code the app sent.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("4369955501", "Code " + code)}).putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        TestSupport.waitFor(register::isFinishing);

        assertTrue(AppHelper.isLoggedIn(context));
        assertEquals(uid, AppHelper.getUserID(context));
        assertEquals("Mia", AppHelper.getUserObject(context).getString("name"));
        assertEquals("Up for a coffee?", AppHelper.getTeaser(context));
        assertEquals("Jazz", AppHelper.getInterests(context));
        assertTrue(AppHelper.isQuietModeActive(context));
    }

    @Test
    public void missingCountryOrShortNumberShowsItsError() {
        EditText phone = register.findViewById(R.id.registerPhoneNumberEditText);
        phone.setText("01705550102");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.register_error_missing_country), ShadowToast.getTextOfLatestToast());

        AppHelper.setCountryCode(context, "de");
        phone.setText("12345");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.register_error_missing_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countriesAreFoundByDialCode() {
        CountrySelectActivity select = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        ((EditText) select.findViewById(R.id.countrySearchEditText)).setText("49");
        ListView countries = select.findViewById(R.id.countrListView);
        // Typing 49 filters the list by dial code. The first row's view is built through the
        // adapter so that its country text can be read.
        assertEquals("Germany", ((TextView) countries.getAdapter().getView(0, null, countries)
                .findViewById(R.id.countrySelectRowCountryTextView)).getText().toString());
    }

    /** A GSM SMS-DELIVER PDU from an international number, in the 7-bit alphabet. */
    private static byte[] deliverPdu(String sender, String text) {
        // Writes, in order: two leading bytes, the sender's digit count, an address-type byte and
        // the packed digits, then two zero bytes, seven fixed bytes, the text length and the
        // packed text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: a ten-digit sender writes 10 and fills five
        // bytes.
        pdu.write(sender.length());
        pdu.write(0x91);
        // Digits go two to a byte with each pair swapped, and an odd count is padded with F. "123"
        // becomes "123F" and is written as 0x21, 0xF3; for 4369955501 the first byte is 0x34.
        String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // This length counts characters, not bytes, because seven-bit packing fits eight
        // characters into seven bytes.
        pdu.write(text.length());
        int accumulator = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            // Each character's low 7 bits go above the bits still pending, and full bytes are
            // flushed lowest first. For "Co", 'C' (0x43) waits as 7 bits; 'o' (0x6F) shifted by 7
            // then gives 0x37C3, so 0xC3 is written and 0x37 stays with 6 bits.
            accumulator |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(accumulator & 0xFF);
                accumulator >>= 8;
                bits -= 8;
            }
        }
        // Bits left over after the last character go out as one final, partly filled byte whose
        // upper bits are zero.
        if (bits > 0) {
            pdu.write(accumulator & 0xFF);
        }
        return pdu.toByteArray();
    }
}
