/*
 * Robolectric tests of PhoneField on the app's first screen. The field has a countries spinner and
 * a country-names spinner kept in step, a login field holding the number without its country code,
 * and length checks. Countries come either from ApiServer on a first start or from countries.json
 * put into the cache beforehand, so most tests run without the server. DeviceSpinner replaces the
 * Spinner shadow, so a change of selection reaches the listeners only when the main looper is
 * idled, which is why the tests idle after each change.
 */
package net.garnetix.view;

import static net.garnetix.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.garnetix.R;
import net.garnetix.TestApp;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.preferences.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneFieldTest.DeviceSpinner.class)
public class PhoneFieldTest {

    /**
     * Spinners as on a device: a selection reaches the listener after the next layout pass, not at
     * once as under Robolectric's own shadow.
     */
    @Implements(Spinner.class)
    public static class DeviceSpinner extends ShadowAbsSpinner {
        /**
         * The real Spinner behind this shadow, injected by Robolectric.
         */
        @RealObject
        private AbsSpinner spinner;

        @Override
        @Implementation
        protected void setSelection(int position) {
            // Calls AbsSpinner's own setSelection, skipping ShadowAbsSpinner's override, so the
            // view code itself decides when the listener runs.
            reflector(Real.class, spinner).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Real {
            @Direct
            void setSelection(int position);
        }
    }

    @Rule
    public final TestApp.Server server = new TestApp.Server();
    private GarnetixActivity activity;
    private PhoneField field;

    /**
     * Builds the activity and waits until the phone field is attached.
     */
    private void start() {
        activity = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.phone_field) != null);
        field = activity.findViewById(R.id.phone_field);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Caches the server's country file first, so the field has its countries without the server
     * being started.
     */
    private void startWithCachedCountries() throws Exception {
        Preferences.getInstance().setCountries(Files.readString(Paths.get("stubs/server/countries.json")));
        start();
    }

    @Test
    public void firstStartLoadsCountriesAndChecksPastedNumber() throws Exception {
        server.start();
        start();
        // Five countries reach the cache and both spinners; with nothing chosen yet, the checked
        // country is RU.
        waitFor(() -> spinner(R.id.countries).getCount() == 5);
        assertEquals(5, Preferences.getInstance().getCountries().size());
        assertEquals(5, spinner(R.id.country_names).getCount());
        assertEquals("RU", field.getCheckedCountryCode());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Pasting "+380 (50) 123-45-67" selects Ukraine by its code and leaves only the remaining
        // digits in the field; idling lets the spinner's selection take effect.
        clipboard.setPrimaryClip(ClipData.newPlainText("phone", "+380 (50) 123-45-67"));
        ((TextView) activity.findViewById(R.id.login)).onTextContextMenuItem(android.R.id.paste);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ukraine", ((TextView) spinner(R.id.country_names).getSelectedView()).getText().toString());
        assertEquals("501234567", text(R.id.login));
        // Pasted text without digits leaves the number unchanged.
        clipboard.setPrimaryClip(ClipData.newPlainText("phone", "call me"));
        ((TextView) activity.findViewById(R.id.login)).onTextContextMenuItem(android.R.id.paste);
        assertEquals("501234567", text(R.id.login));

        activity.findViewById(R.id.check_button).performClick();
        // The check button shows the full number, country code followed by the digits, in a toast.
        assertEquals("+380501234567", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnersStayInStepAndCapTheInput() throws Exception {
        // With BY checked, the countries spinner starts at position 2 of the cached list; choosing
        // name 0 moves it to 0 after idling.
        Preferences.getInstance().setCheckedCountry("BY");
        startWithCachedCountries();
        assertEquals(2, spinner(R.id.countries).getSelectedItemPosition());
        spinner(R.id.country_names).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, spinner(R.id.countries).getSelectedItemPosition());
        ((TextView) activity.findViewById(R.id.login)).setText("123456789012");
        assertEquals("1234567890", text(R.id.login));
    }

    @Test
    public void setNumberPicksLongestCodeAndTurnsLeading8Into7() throws Exception {
        startWithCachedCountries();
        // The digits "1 876 555 1234" give JM: the longest matching country code, 1876, is taken
        // and removed, leaving 5551234.
        field.setText("1 876 555 1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JM", field.getCheckedCountryCode());
        assertEquals("5551234", text(R.id.login));

        // A leading 8 is read as 7, so the number counts as Russian and the 8 is dropped.
        field.setText("8 900 123 45 67");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RU", field.getCheckedCountryCode());
        assertEquals("9001234567", text(R.id.login));

        // No cached country matches 44 here, so the checked country UA stays and all the digits go
        // into the field.
        Preferences.getInstance().setCheckedCountry("UA");
        field.setText("44 20 1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UA", field.getCheckedCountryCode());
        assertEquals("44201234", text(R.id.login));
    }

    @Test
    public void lengthBeforeTheCountriesLoadIsInvalid() {
        // There is no server and no cache, so no countries load and even ten digits are reported
        // as an invalid length.
        start();
        boolean[] valid = {true};
        field.setLengthListener(new PhoneField.ValidationLengthListener() {
            @Override
            public void onValidLength() {
                valid[0] = true;
            }

            @Override
            public void onInvalidLength() {
                valid[0] = false;
            }
        });
        ((TextView) activity.findViewById(R.id.login)).setText("9001234567");
        assertEquals(false, valid[0]);
    }

    @Test
    public void testPhoneRejectsEmptyAndWrongLength() throws Exception {
        startWithCachedCountries();
        View error = activity.findViewById(R.id.phone_error);
        assertEquals(false, field.testPhone());
        assertEquals("The field must not be empty", text(R.id.phone_error));
        field.setText("7 900 123");
        assertEquals(false, field.testPhone());
        assertEquals("The phone number is not valid", text(R.id.phone_error));
        field.setText("7 900 123 45 67");
        assertEquals(true, field.testPhone());
        assertEquals(View.GONE, error.getVisibility());
    }
}
