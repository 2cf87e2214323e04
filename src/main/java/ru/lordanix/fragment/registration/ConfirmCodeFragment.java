/*
 * Drives the phone confirmation step of registration: the user types a four-digit code on an
 * on-screen keypad, which is checked against the code passed in and then verified with the server.
 * On success the server token is stored. If the response names a QuickBlox account, a QuickBlox
 * session is created and the user signed in, saved locally and sent to MainActivity. Otherwise, or
 * when sign-in fails, the profile step is pushed. The fragment relies on its host being a
 * RegistrationActivity for the header caption, header button and fragment navigation.
 */
package ru.lordanix.fragment.registration;

import android.app.ProgressDialog;
import android.content.Intent;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.registration.RegistrationActivity;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadRegSpriteTask;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.qb.QBUtils;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.VerifyCodeResponse;
import ru.lordanix.utils.Prefs;
import ru.lordanix.view.AnimImageView;

public class ConfirmCodeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ConfirmCodeFragment.class.getSimpleName();

    /**
     * Packs the raw and formatted phone numbers and the expected code into the arguments, which
     * onCreate reads back so they survive fragment re-creation.
     */
    public static ConfirmCodeFragment newInstance(String phoneNumber, String formattedPhoneNumber, int verificationCode) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_PHONE_NUMBER, phoneNumber);
        bundle.putString(PARAM_FORMATTED_PHONE_NUMBER, formattedPhoneNumber);
        bundle.putInt(PARAM_VERIFICATION_CODE, verificationCode);

        ConfirmCodeFragment newFragment = new ConfirmCodeFragment();
        newFragment.setArguments(bundle);
        return newFragment;
    }

    private static final String PARAM_PHONE_NUMBER = "phone_number";
    private static final String PARAM_FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    private static final String PARAM_VERIFICATION_CODE = "verification_code";

    /**
     * Keypad buttons; a missing view is skipped rather than failing, and onClick maps each id to a
     * digit or to deletion.
     */
    private static int [] buttonIds = new int[] {
            R.id.registration_0, R.id.registration_1, R.id.registration_2, R.id.registration_3, R.id.registration_4, R.id.registration_5, R.id.registration_6,
            R.id.registration_7, R.id.registration_8, R.id.registration_9, R.id.registration_del
    };

    /**
     * Digit slots in display order; tvCode holds them at the same indexes.
     */
    private static int [] codeViewIds = new int[] {
            R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4
    };

    private String phoneNumber;
    private String formattedPhoneNumber;
    private int verificationCode;

    /**
     * Digits typed so far, kept between zero and four characters by addCode and delCode.
     */
    private String currentCode = "";
    private TextView [] tvCode;
    private AnimImageView animImageView;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        phoneNumber = bundle.getString(PARAM_PHONE_NUMBER);
        formattedPhoneNumber = bundle.getString(PARAM_FORMATTED_PHONE_NUMBER);
        verificationCode = bundle.getInt(PARAM_VERIFICATION_CODE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_code, container, false);
        RegistrationActivity activity = (RegistrationActivity)getActivity();
        activity.setHeaderCaption(R.string.fragment_confirm_code_caption);

        TextView headerButton = activity.getHeaderButton();
        headerButton.setText(R.string.fragment_confirm_code_next);
        // Starts disabled; updateCodeViews enables it only once four digits are entered.
        headerButton.setEnabled(false);
        headerButton.setOnClickListener(this);
        headerButton.setTextColor(getResources().getColor(R.color.header_button_disabled_color));

        for(int idx = 0; idx < buttonIds.length; idx++)
        {
            View v = view.findViewById(buttonIds[idx]);
            if(v != null) v.setOnClickListener(this);
        }

        tvCode = new TextView[4];
        for(int idx = 0; idx < codeViewIds.length; idx++)
            tvCode[idx] = (TextView)view.findViewById(codeViewIds[idx]);

        view.findViewById(R.id.send_again).setOnClickListener(this);

        // Animation
        animImageView = ButterKnife.findById(view, R.id.animated_image);

        // Sets the animation's size before any sprite is loaded.
        Animation animation = new Animation();
        animation.width = 350;
        animation.height = 250;
        animImageView.setAnimation(animation);

        // Loads the sprite set asynchronously; on success the bitmaps and sprite are handed to the
        // view and animation starts, while a failed load leaves the view without animation.
        LoadRegSpriteTask task = new LoadRegSpriteTask("Sms") {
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
     * Appends a digit only while fewer than four are present; a fifth press is ignored.
     */
    private void addCode(char code)
    {
        if(currentCode.length() != 4)
        {
            currentCode = currentCode + code;
            updateCodeViews();
        }
    }

    /**
     * Removes the last digit; does nothing when the code is empty.
     */
    private void delCode()
    {
        if(!TextUtils.isEmpty(currentCode))
        {
            currentCode = currentCode.substring(0, currentCode.length() - 1);
            updateCodeViews();
        }
    }

    /**
     * Syncs the header button and digit slots with currentCode. For "27", slots 0 and 1 show 2 and
     * 7, slots 2 and 3 are hidden, and the header button stays disabled.
     */
    private void updateCodeViews()
    {
        RegistrationActivity activity = (RegistrationActivity)getActivity();
        TextView headerButton = activity.getHeaderButton();
        headerButton.setEnabled(currentCode.length() == 4);
        headerButton.setTextColor(currentCode.length() == 4 ? getResources().getColor(R.color.default_blue) : getResources().getColor(R.color.header_button_disabled_color));

        // An empty code hides every slot, as after deleting the last digit.
        if(currentCode.length() > 0)
        {
            for(int idx = 0; idx < currentCode.length(); idx++)
            {
                tvCode[idx].setText(String.valueOf(currentCode.charAt(idx)));
                tvCode[idx].setVisibility(View.VISIBLE);
            }
            for(int idx = currentCode.length(); idx < 4; idx++)
                tvCode[idx].setVisibility(View.INVISIBLE);
        }
        else
        {
            for(int idx = 0; idx < codeViewIds.length; idx++)
                tvCode[idx].setVisibility(View.INVISIBLE);
        }
    }

    private void onConfirmClicked() {
        // Parses the typed digits as an int, so leading zeros drop out: "0427" becomes 427 and
        // matches an expected code of 427. This runs only from the header button, which is enabled
        // only at four digits, so parsing always sees four digits.
        if(verificationCode != Integer.valueOf(currentCode)) {
            Toast.makeText(getActivity(), R.string.fragment_confirm_code_wrong_code, Toast.LENGTH_SHORT).show();
        } else {
            // Let's verify code at first
            showProgressDialog();

            // The server gets the device language only if it is ru, en or zh; any other, such as
            // de, is sent as en.
            String locale = Locale.getDefault().getLanguage();
            if(!locale.equals("ru") && !locale.equals("en") && !locale.equals("zh"))
                locale = "en";

            RestClient.getApiService().verifyPhoneNumber(phoneNumber, locale, Integer.valueOf(currentCode), new Callback<VerifyCodeResponse>() {
                @Override
                public void success(VerifyCodeResponse verifyCodeResponse, Response response) {
                    // If the fragment was detached while the request ran, the dialog is closed and
                    // nothing else happens.
                    if (getActivity() == null) {
                        hideProgressDialog();
                        return;
                    }
                    // Store new token
                    RestClient.setToken(verifyCodeResponse.session.key);
                    Prefs prefs = Prefs.with(getActivity(), true);
                    prefs.save(Prefs.TOKEN, verifyCodeResponse.session.key);
                    prefs.apply();

                    // The progress dialog stays up here; the branches of tryLogin close it.
                    tryLogin(verifyCodeResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressDialog();
                    Response r = error.getResponse();
                    if(r != null)
                    {
                        // A 401 response closes the dialog without any toast; every other failure
                        // shows a server error if the fragment is still attached.
                        if (r.getStatus() == 401)
                            return;
                    }
                    if (getActivity() == null)
                        return;
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void sendCodeAgain()
    {
        // Goes back to phone entry by pushing a new EnterPhoneFragment rather than resending from
        // here.
        EnterPhoneFragment newFragment = EnterPhoneFragment.newInstance();
        RegistrationActivity activity = (RegistrationActivity)getActivity();
        activity.pushFragment(newFragment);
    }

    /**
     * Each call creates a new non-cancelable dialog; hideProgressDialog tolerates being called
     * when none is shown.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void tryLogin(final VerifyCodeResponse verifyCodeResponse) {
        // A missing response or a QuickBlox id of 0 means there is no account to sign in to, so
        // registration continues to the profile step.
        if (verifyCodeResponse == null || verifyCodeResponse.quickBloxId == 0) {
            // close progress and open profile activity
            goProfileActivity();
        } else {
            // create QB session
            createQBSession(verifyCodeResponse);
        }
    }

    private void createQBSession(final VerifyCodeResponse verifyCodeResponse) {
        // Session creation must succeed before signing in; its failure is passed to QBUtils for
        // handling and the user stays on this screen.
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                // Strips a leading plus, so "+15550100" becomes "15550100", which is used as both
                // login and password.
                String number = phoneNumber;
                if (number.charAt(0) == '+') {
                    number = number.substring(1);
                }
                final QBUser user = new QBUser(number, number);

                // The email address is derived from the same digits.
                user.setEmail(number + "@users.example");
                user.setPhone(formattedPhoneNumber);

                QBUsers.signIn(user, new QBEntityCallbackImpl<QBUser>() {
                    @Override
                    public void onSuccess(QBUser user, Bundle args) {
                        // A successful sign-in is reported to Answers as a login with method UI
                        // before the user is stored.
                        hideProgressDialog();

                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("UI"));

                        updateUser(user, verifyCodeResponse);
                    }

                    @Override
                    public void onError(List<String> qbErrors) {
                        // A sign-in failure is not shown to the user; it falls back to the profile
                        // step.
                        hideProgressDialog();
                        goProfileActivity();
                    }
                });
            }

            @Override
            public void onError(List<String> qbErrors) {
                hideProgressDialog();
                QBUtils.handleCreateSessionError(getActivity(), qbErrors);
            }
        });
    }

    /**
     * Saves the signed-in user and the avatar, privacy and status fields from the verify response,
     * then replaces the registration flow with MainActivity.
     */
    private void updateUser(QBUser user, VerifyCodeResponse verifyCodeResponse) {
        // store quick blocks user locally
        Prefs prefs = Prefs.with(getActivity(), true);
        prefs.saveUser(user);

        // store server user fields from verify response
        prefs.save(Prefs.USER_AVATAR, verifyCodeResponse.avatarId);
        prefs.save(Prefs.PRIVACY_LOGGED_IN, verifyCodeResponse.privacyLastSeen);
        prefs.save(Prefs.PRIVACY_PHOTO, verifyCodeResponse.privacyAvatar);
        prefs.save(Prefs.PRIVACY_STATUS, verifyCodeResponse.privacyStatus);
        prefs.save(Prefs.USER_STATUS, verifyCodeResponse.status);

        prefs.apply();

        // open MainActivity
        RegistrationActivity activity = (RegistrationActivity) getActivity();
        Intent intent = new Intent(activity, MainActivity.class);
        startActivity(intent);
        // Finishing the registration activity keeps Back from returning to it from MainActivity.
        activity.finish();
    }

    /**
     * Shared exit to the profile step for both the no-account case and a failed sign-in; it closes
     * any progress dialog first.
     */
    private void goProfileActivity() {
        // close progress and open profile activity
        hideProgressDialog();

        RegistrationActivity activity = (RegistrationActivity)getActivity();
        activity.pushFragment(ProfileFragment.newInstance(phoneNumber, formattedPhoneNumber));
    }

    @Override
    public void onClick(View v) {
        // The header button confirms, send_again returns to phone entry, and each keypad id maps
        // to its digit or to deletion; other ids are ignored.
        switch (v.getId()) {
            case R.id.header_button:
                onConfirmClicked();
                break;
            case R.id.send_again:
                sendCodeAgain();
                break;
            case R.id.registration_1:
                addCode('1');
                break;
            case R.id.registration_2:
                addCode('2');
                break;
            case R.id.registration_3:
                addCode('3');
                break;
            case R.id.registration_4:
                addCode('4');
                break;
            case R.id.registration_5:
                addCode('5');
                break;
            case R.id.registration_6:
                addCode('6');
                break;
            case R.id.registration_7:
                addCode('7');
                break;
            case R.id.registration_8:
                addCode('8');
                break;
            case R.id.registration_9:
                addCode('9');
                break;
            case R.id.registration_0:
                addCode('0');
                break;
            case R.id.registration_del:
                delCode();
                break;
        }
    }
}
