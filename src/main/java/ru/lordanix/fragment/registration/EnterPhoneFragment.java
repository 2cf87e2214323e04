/*
 * Runs the registration step where the user picks a country and types a phone number on an
 * on-screen keypad. onCreateView must run first: it binds the views, loads the country list into
 * countries and currentCountry, and starts a looping sprite animation. Each keypad press updates
 * currentNumber (national digits only), and formatNumber redraws it with libphonenumber and
 * enables the header "ready" button only for a valid number. Pressing ready sends the dial code
 * plus the digits to the server, and on success pushes ConfirmCodeFragment with the number, its
 * formatted form and the returned verification code.
 */
package ru.lordanix.fragment.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.activity.registration.RegistrationActivity;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadRegSpriteTask;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.model.Country;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.GetPhoneNumberResponse;
import ru.lordanix.utils.Utils;
import ru.lordanix.view.AnimImageView;

/**
 * Handles every click for its views itself, and onClick dispatches them by view id.
 */
public class EnterPhoneFragment extends Fragment implements View.OnClickListener {
    private TextView tvCountryName;
    private TextView tvCountryPrefix;
    private TextView tvPhoneNumber;
    private List<Country> countries;
    /**
     * Set by parseCountryCodes and replaced by the country chooser; the dial code and region code
     * used for formatting and sending come from here.
     */
    private Country currentCountry;
    /**
     * Only the national digits the user typed, without the dial code; starts empty and changes one
     * character at a time.
     */
    private String currentNumber = "";
    /**
     * Full formatted text including the dial code, as last produced by formatNumber, and passed on
     * to the confirmation screen.
     */
    private String formattedNumber;
    private ProgressDialog progressDialog;

    private AnimImageView animImageView;

    public static EnterPhoneFragment newInstance() {
        return new EnterPhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_phone, container, false);
        RegistrationActivity activity = (RegistrationActivity) getActivity();
        activity.setHeaderCaption(R.string.fragment_enter_phone_caption);
        TextView headerButton = activity.getHeaderButton();
        headerButton.setText(R.string.fragment_enter_phone_ready);
        // Starts disabled because no digits are entered yet; formatNumber enables it once the
        // number validates.
        headerButton.setEnabled(false);
        headerButton.setOnClickListener(this);
        headerButton.setTextColor(getResources().getColor(R.color.header_button_disabled_color));
        tvCountryName = (TextView) view.findViewById(R.id.country_name);
        tvCountryName.setOnClickListener(this);
        tvCountryPrefix = (TextView) view.findViewById(R.id.country_phone_prefix);
        tvPhoneNumber = (TextView) view.findViewById(R.id.phone_number);
        // Wires every keypad id in buttonIds to this listener; the null check skips any id the
        // inflated layout does not contain.
        for (int idx = 0; idx < buttonIds.length; idx++) {
            View v = view.findViewById(buttonIds[idx]);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // Must run after tvCountryPrefix and tvCountryName are found, because it writes the chosen
        // country into them.
        parseCountryCodes();

        animImageView = ButterKnife.findById(view, R.id.animated_image);
        Animation animation = new Animation();
        animation.width = 350;
        animation.height = 250;
        animImageView.setAnimation(animation);
        // Loads the "Waiting" sprite in the background; when it arrives, the bitmaps are set
        // before the sprite, and then the animation starts.
        LoadRegSpriteTask task = new LoadRegSpriteTask("Waiting") {
            @Override
            protected void onAnimationLoaded(AnimationSprite sprite, Map<String, Bitmap> bitmaps) {
                animImageView.setBitmaps(bitmaps);
                animImageView.setAnimationSprite(sprite);
                animImageView.startAnimations(true);
            }

            @Override
            protected void onAnimationLoadFailed() {

            }
        };
        task.execute();
        return view;
    }

    /**
     * Reads the CountryCodes.json asset, an object whose "country_codes" array holds entries with
     * name, dial_code and code, and picks the entry whose code equals the default locale's
     * country. If several entries match, the last one wins.
     */
    private void parseCountryCodes() {
        countries = new ArrayList<>();
        String currentCountryCode = Locale.getDefault().getCountry();
        try {
            InputStream is = getResources().getAssets().open("CountryCodes.json");
            String jsonString = Utils.streamToString(is);
            is.close();
            if (jsonString == null) {
                return;
            }
            JSONArray jsonArray = new JSONObject(jsonString).getJSONArray("country_codes");
            for (int countryIdx = 0; countryIdx < jsonArray.length(); countryIdx++) {
                JSONObject countryJson = jsonArray.getJSONObject(countryIdx);
                Country country = new Country();
                country.name = countryJson.getString("name");
                country.dialCode = countryJson.getString("dial_code");
                country.code = countryJson.getString("code");
                // Compares exactly, so for a locale country "DE" only an entry with code "DE"
                // matches.
                if (currentCountryCode.equals(country.code)) {
                    currentCountry = country;
                }
                countries.add(country);
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // If no entry matched the locale or parsing failed, the selection defaults to Russia with
        // dial code +7.
        if (currentCountry == null) {
            currentCountry = new Country();
            currentCountry.name = "Russia";
            currentCountry.dialCode = "+7";
            currentCountry.code = "RU";
        }
        tvCountryPrefix.setText(currentCountry.dialCode);
        tvCountryName.setText(currentCountry.name);
    }

    /**
     * Sends dial code and raw digits joined, e.g. "+7" + "9161234567" gives "+79161234567", while
     * a non-cancelable progress dialog blocks input.
     */
    private void onReadyClicked() {
        showProgressDialog();
        RestClient.getApiService().sendPhoneNumber(currentCountry.dialCode + currentNumber,
                new Callback<GetPhoneNumberResponse>() {
                    @Override
                    public void success(GetPhoneNumberResponse serverResponse, Response response) {
                        hideProgressDialog();
                        // The fragment may be detached by the time the response arrives, and then
                        // there is no activity to navigate with.
                        if (getActivity() == null) {
                            return;
                        }
                        ConfirmCodeFragment newFragment = ConfirmCodeFragment.newInstance(
                                currentCountry.dialCode + currentNumber, formattedNumber,
                                serverResponse.verificationCode);
                        RegistrationActivity activity = (RegistrationActivity) getActivity();
                        activity.pushFragment(newFragment);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressDialog();
                        Response r = error.getResponse();
                        // A 401 status shows no toast; any other status, or a failure with no
                        // response at all, shows the generic server error.
                        if ((r == null || r.getStatus() != 401) && getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Builds the dialog items in the same order as countries, so the clicked index maps straight
     * back to that list.
     */
    private void chooseCountry() {
        String[] items = new String[countries.size()];
        for (int idx = 0; idx < countries.size(); idx++) {
            items[idx] = countries.get(idx).name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentCountry = countries.get(which);
                tvCountryPrefix.setText(currentCountry.dialCode);
                tvCountryName.setText(currentCountry.name);
                // Changing country clears the typed digits and disables ready, since they were
                // formatted and validated for the previous country.
                currentNumber = "";
                tvPhoneNumber.setText(null);
                RegistrationActivity activity = (RegistrationActivity) getActivity();
                TextView headerButton = activity.getHeaderButton();
                headerButton.setEnabled(false);
                headerButton.setTextColor(getResources().getColor(R.color.header_button_disabled_color));
            }
        });
        builder.setTitle(R.string.activity_registration_choose_country);
        builder.show();
    }

    /**
     * Feeds the dial code into AsYouTypeFormatter first so it formats in international form, then
     * the digits; each inputDigit returns the whole text so far, so only the last result is kept.
     */
    private void formatNumber() {
        if (TextUtils.isEmpty(currentNumber)) {
            tvPhoneNumber.setText(null);
        } else {
            PhoneNumberUtil numberUtils = PhoneNumberUtil.getInstance();
            AsYouTypeFormatter formatter = numberUtils.getAsYouTypeFormatter(currentCountry.code);
            for (int charIdx = 0; charIdx < currentCountry.dialCode.length(); charIdx++) {
                formatter.inputDigit(currentCountry.dialCode.charAt(charIdx));
            }
            String result = null;
            for (int charIdx = 0; charIdx < currentNumber.length(); charIdx++) {
                result = formatter.inputDigit(currentNumber.charAt(charIdx));
            }
            formattedNumber = result;
            // Drops as many leading characters as the dial code has, e.g. two for "+7", then trims
            // the separator, so only the national part is shown next to the prefix view.
            result = result.substring(currentCountry.dialCode.length()).trim();
            tvPhoneNumber.setText(result);
            boolean isValid = false;
            String fullNumber = currentCountry.dialCode + currentNumber;
            // Both calls pass a null region, which libphonenumber accepts only when the number
            // starts with '+', as the dial code supplies. A parse error leaves isValid false.
            if (numberUtils.isPossibleNumber(fullNumber, null)) {
                try {
                    Phonenumber.PhoneNumber n = numberUtils.parse(fullNumber, null);
                    isValid = numberUtils.isValidNumber(n);
                } catch (NumberParseException e) {

                }
            }
            RegistrationActivity activity = (RegistrationActivity) getActivity();
            TextView headerButton = activity.getHeaderButton();
            // Ready is enabled and drawn in blue only for a number that libphonenumber reports as
            // valid, and is grey otherwise.
            headerButton.setEnabled(isValid);
            headerButton.setTextColor(isValid ? getResources().getColor(R.color.default_blue) :
                    getResources().getColor(R.color.header_button_disabled_color));
        }
    }

    /**
     * Appends one keypad digit and refreshes the display and the ready button.
     */
    private void addNumber(char digit) {
        currentNumber += digit;
        formatNumber();
    }

    /**
     * Deleting with no digits does nothing; otherwise it removes the last digit and reformats.
     */
    private void delNumber() {
        if (!TextUtils.isEmpty(currentNumber)) {
            currentNumber = currentNumber.substring(0, currentNumber.length() - 1);
            formatNumber();
        }
    }

    /**
     * Not cancelable, so the user can't leave the dialog while the request runs;
     * hideProgressDialog dismisses the dialog stored here.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Clears the field after dismissing, and both request callbacks call this.
     */
    private void hideProgressDialog() {
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Keypad ids wired up in onCreateView; onClick maps each one to its digit or to delete.
     */
    private static int[] buttonIds = {
            R.id.registration_0,
            R.id.registration_1,
            R.id.registration_2,
            R.id.registration_3,
            R.id.registration_4,
            R.id.registration_5,
            R.id.registration_6,
            R.id.registration_7,
            R.id.registration_8,
            R.id.registration_9,
            R.id.registration_del,
    };

    @Override
    public void onClick(View v) {
        // The header button and the country name are registered on this same listener, so their
        // ids are dispatched here together with the keypad.
        switch (v.getId()) {
            case R.id.header_button:
                onReadyClicked();
                break;
            case R.id.country_name:
                chooseCountry();
                break;
            case R.id.registration_1:
                addNumber('1');
                break;
            case R.id.registration_2:
                addNumber('2');
                break;
            case R.id.registration_3:
                addNumber('3');
                break;
            case R.id.registration_4:
                addNumber('4');
                break;
            case R.id.registration_5:
                addNumber('5');
                break;
            case R.id.registration_6:
                addNumber('6');
                break;
            case R.id.registration_7:
                addNumber('7');
                break;
            case R.id.registration_8:
                addNumber('8');
                break;
            case R.id.registration_9:
                addNumber('9');
                break;
            case R.id.registration_0:
                addNumber('0');
                break;
            case R.id.registration_del:
                delNumber();
                break;
            default:
                break;
        }
    }
}
