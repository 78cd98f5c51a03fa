/*
 * Shows an email and password form that either registers a new account and then pairs the device
 * with it, or pairs the device with an existing account, chosen by the boolean extra read in
 * onCreate. The click listener that showConfirmPassword installs validates the input, shows the
 * spinner and hands the API facade a Messenger wrapping registerCallback or loginCallback. Those
 * handlers hide the spinner, parse the "result" JSON string from the message and report through
 * displaySettingsDialog. A successful registration starts the same login call, so both modes
 * finish in loginCallback. Only dismissing a PAIR_SUCCESS dialog, or pressing back, returns to
 * MainActivity.
 */
package com.drarania.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.APIFacade;

import org.json.JSONException;
import org.json.JSONObject;

public class PairAccountFormActivity extends FragmentActivity {

    public static String NEW_ACCOUNT = "new_account";
    /**
     * Dialog codes: PAIR_SUCCESS makes the dialog's OK button return to MainActivity, and
     * PAIR_FAIL only closes the dialog. PAIR_BACK is used by onBackPressed and is only logged by
     * returnFromFormWithResult.
     */
    public static Integer PAIR_FAIL = 170;
    public static Integer PAIR_SUCCESS = 187;
    public static Integer PAIR_BACK = 204;

    /**
     * Request code for starting the sign-up copy of this activity from the sign-up link.
     */
    public static Integer NO_ACCOUNT = 33;

    private static String TAG = "PairAccountFormActivity";

    /**
     * Set once in onCreate and passed to showConfirmPassword, which picks the form mode from it.
     */
    private boolean isNewAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The launching intent must carry an extras bundle. If the NEW_ACCOUNT key is absent,
        // getBoolean yields false and the form opens in login mode.
        Bundle bundle = getIntent().getExtras();
        setContentView(R.layout.activity_pairing_form);
        this.getActionBar().hide();
        isNewAccount = bundle.getBoolean(NEW_ACCOUNT);

        // Must come after setContentView, because showConfirmPassword finds its views by id.
        showConfirmPassword(isNewAccount);


        // Kept so the anonymous listener below can use the activity as the Intent's context.
        final Activity activity = this;
        TextView txtSignup = (TextView) findViewById(R.id.txtSignup);
        txtSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFLog.d(TAG, "signUpClick");

                DataManager.getInstance().getUUID(getBaseContext());
                DataManager.getInstance().getToken(getBaseContext());

                // Starts a second instance of this same activity in registration mode, on top of
                // the current login form.
                Intent formIntent = new Intent(activity, PairAccountFormActivity.class);
                Bundle b = new Bundle();
                try {
                    b.putBoolean(NEW_ACCOUNT, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                formIntent.putExtras(b);
                PairAccountFormActivity.this.startActivityForResult(formIntent, NO_ACCOUNT);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        TextView txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFLog.d(TAG, "passwordRecoveryClick");
                // Opens the password reminder page in whatever app handles ACTION_VIEW for the
                // URI, usually the browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://account.provider.example/password/remind"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    /**
     * When we leave the pairing activity w/o pairing go back to main
     */
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first. returnFromFormWithResult then opens
        // MainActivity and calls finish again.
        super.onBackPressed();

        String backResult = "User-initiated return";
        returnFromFormWithResult(PAIR_BACK, backResult);
    }

    /**
     * true sets up registration: the confirm field is shown, the sign-up link hidden and the
     * button labelled register. false sets up login: the confirm field is hidden and the button
     * labelled login. In both modes the keyboard action on the last visible field clicks the same
     * button, so both routes run through one validation path.
     */
    private void showConfirmPassword(boolean makeVisable) {
        try {
            final EditText confirmEditText = (EditText) findViewById(R.id.edtPairingPasswordConfirm);
            TextView SignupTextView = (TextView) findViewById(R.id.txtSignup);
            final Button pairButton = (Button) findViewById(R.id.btnDeviceRegister);

            if (makeVisable) {
                confirmEditText.setVisibility(View.VISIBLE);
                SignupTextView.setVisibility(View.GONE);
                pairButton.setText(getResources().getString(R.string.pairing_btn_register));
                confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        final Button btn = (Button) findViewById(R.id.btnDeviceRegister);
                        btn.performClick();
                        return false;
                    }
                });

                pairButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            EditText emailEdt = (EditText) findViewById(R.id.edtPairingEmail);
                            EditText passwordEdt = (EditText) findViewById(R.id.edtPairingPassword);
                            EditText passwordConfirmedEdt = (EditText) findViewById(R.id.edtPairingPasswordConfirm);

                            String email = emailEdt.getText().toString();
                            String password = passwordEdt.getText().toString();
                            String confirmedPassword = passwordConfirmedEdt.getText().toString();

                            // Only the password and email are trimmed, not the confirmation.
                            // Example: password "secret " becomes "secret", and a confirmation
                            // "secret " then fails samePassword, so the mismatch dialog appears.
                            password = password.trim();
                            email = email.trim();

                            // Checks run in order (email, then password, then match), and only the
                            // first failure is shown. The invalid-email message is prefixed with
                            // the entered text.
                            if (!isValidEmail(email)) {
                                displaySettingsDialog(v.getContext(), getResources().getString(R.string.account_pairing_invalid_email_title),
                                        email + getResources().getString(R.string.account_pairing_invalid_email_message), PAIR_FAIL);
                            } else if (!isValidPassword(password)) {
                                displaySettingsDialog(v.getContext(), getResources().getString(R.string.account_pairing_invalid_password_title),
                                        getResources().getString(R.string.account_pairing_invalid_password_message), PAIR_FAIL);
                            } else if (!samePassword(password, confirmedPassword)) {
                                displaySettingsDialog(v.getContext(), getResources().getString(R.string.account_pairing_mismatch_password_title),
                                        getResources().getString(R.string.account_pairing_mistach_password_message), PAIR_FAIL);
                            } else {

                                // The spinner is shown and the button disabled until
                                // registerCallback hides them, so a second click cannot start a
                                // parallel request.
                                showLoading(true);

                                // Register a new account with the entered email + password
                                APIFacade.getInstance().registerAccount(v.getContext(), new Messenger(
                                        registerCallback), email, password);
                            }
                        } catch (Exception e) {
                            // Any exception while reading fields or starting the request hides the
                            // spinner again and shows the general error dialog.
                            showLoading(false);
                            SFLog.e(TAG, "Error pairing because " + e.getMessage());
                            displaySettingsDialog(v.getContext(), getResources().getString(R.string.account_pairing_exception_title),
                                    getResources().getString(R.string.account_pairing_exception_message), PAIR_FAIL);
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                });
            } else {
                confirmEditText.setVisibility(View.GONE);
                SignupTextView.setVisibility(View.VISIBLE);
                pairButton.setText(getResources().getString(R.string.pairing_btn_login));
                final EditText passwordEditText = (EditText) findViewById(R.id.edtPairingPassword);
                passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        final Button btn = (Button) findViewById(R.id.btnDeviceRegister);
                        btn.performClick();
                        return false;
                    }
                });

                pairButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            EditText emailEdt = (EditText) findViewById(R.id.edtPairingEmail);
                            EditText passwordEdt = (EditText) findViewById(R.id.edtPairingPassword);

                            String email = emailEdt.getText().toString();
                            String password = passwordEdt.getText().toString();

                            password = password.trim();
                            email = email.trim();
                            // Same checks as registration without the confirmation step. The
                            // password rule only requires a non-empty trimmed value.
                            if (!isValidEmail(email)) {
                                displaySettingsDialog(v.getContext(), getResources().getString(R.string.account_pairing_invalid_email_title),
                                        email + getResources().getString(R.string.account_pairing_invalid_email_message), PAIR_FAIL);
                            } else if (!isValidPassword(password)) {
                                displaySettingsDialog(v.getContext(), getResources().getString(R.string.account_pairing_invalid_password_title),
                                        getResources().getString(R.string.account_pairing_invalid_password_message), PAIR_FAIL);
                            } else {

                                // The spinner stays up until loginCallback runs.
                                showLoading(true);

                                // Login to device using an existing account
                                APIFacade.getInstance().loginDeviceWithAccount(v.getContext(),
                                        new Messenger(loginCallback), email, password);
                            }
                        } catch (Exception e) {
                            showLoading(false);
                            SFLog.e(TAG, "Error creating a new account b/c " + e.getMessage());
                            displaySettingsDialog(v.getContext(), getResources().getString(R.string.account_pairing_exception_title),
                                    getResources().getString(R.string.account_pairing_exception_message), PAIR_FAIL);
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Errors while setting up, for example a view id missing from the layout, are logged
            // and reported. The form is then left with whatever was configured before the failure.
            SFLog.e(TAG, "Something broke b/c " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * handleMessage runs on the main thread and may touch views. Reads the reply text from the
     * "result" key of the message data.
     */
    Handler registerCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SFLog.i(TAG, "registerCallback returned");

            showLoading(false);
            String result = msg.getData().getString("result");
            // A missing reply gets a fixed failure text. PAIR_FAIL keeps the user on the form.
            if (result == null) {
                displaySettingsDialog(PairAccountFormActivity.this, getResources().getString(R.string.account_creation_error_title),
                        "Failed to create account",
                        PAIR_FAIL);
                return;
            }

            // Stays false when the text is not valid JSON or has no boolean "success", which sends
            // those replies to the error branch.
            boolean createdAccount = false;
            JSONObject json = null;

            try {
                json = new JSONObject(result);
                createdAccount = json.getBoolean("success");
            } catch (JSONException e) {
                SFLog.e(TAG, "Failed to pair: " + e.getMessage());
            }

            if (createdAccount) {
                SFLog.i(TAG, "Successfully created account.");
                Toast.makeText(getApplicationContext(), R.string.account_created_success,
                        Toast.LENGTH_LONG).show();

                EditText emailEdt = (EditText) findViewById(R.id.edtPairingEmail);
                EditText passwordEdt = (EditText) findViewById(R.id.edtPairingPassword);

                // Credentials are read again from the fields when the reply arrives, not kept from
                // the click, and trimmed as they were for the registration.
                String email = emailEdt.getText().toString().trim();
                String password = passwordEdt.getText().toString().trim();
                // Shown again for the follow-up login. loginCallback hides it.
                showLoading(true);
                // Pair the device with the newly created account
                APIFacade.getInstance().loginDeviceWithAccount(getApplicationContext(),
                        new Messenger(loginCallback), email, password);
            } else {
                // Stays empty when parsing failed (json is null) or "errortext" is missing,
                // because getString throws and the catch keeps the old value. The dialog then has
                // a title and no message.
                String errorMsg = "";
                if (json != null) {
                    try {
                        errorMsg = json.getString("errortext");
                    } catch (JSONException e) {
                        // something went wrong getting errorMsg from json
                    }
                    if (errorMsg != null && !errorMsg.isEmpty()) {
                        SFLog.e(TAG, "Account error " + errorMsg);
                        // Lower-cases the first character and prefixes the localized message.
                        // Example: "Email taken" becomes "email taken", shown after the
                        // account_creation_error_message text and a space.
                        errorMsg = errorMsg.substring(0, 1).toLowerCase() + errorMsg.substring(1);
                        errorMsg = getResources().getString(R.string.account_creation_error_message) + " " + errorMsg;
                    }
                }

                displaySettingsDialog(PairAccountFormActivity.this, getResources().getString(R.string.account_creation_error_title),
                        errorMsg,
                        PAIR_FAIL);
            }
        }
    };

    /**
     * Any exception is logged and shows the general pairing error; the spinner is already hidden
     * above. This covers a null result, bad JSON, or a failed reply without "error" or "errortext".
     */
    Handler loginCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SFLog.i(TAG, "loginCallback returned");

            // Hidden before parsing, so every outcome, including the catch, leaves the button
            // usable.
            showLoading(false);
            String result = null;
            try {
                result = msg.getData().getString("result");
                if (result == null) throw new Exception("Result from server is null");

                JSONObject jsonObject = new JSONObject(result);
                // getBoolean throws when "success" is missing, which lands in the catch below.
                boolean loginDevice = jsonObject.getBoolean("success");

                if (loginDevice) {
                    SFLog.i(TAG, "Successfully paired device.");
                    // The paired flag is saved before the dialog. Leaving for MainActivity waits
                    // for the OK button.
                    DataManager.getInstance().setIsPaired(getApplicationContext(), true);
                    displaySettingsDialog(PairAccountFormActivity.this,
                            getResources().getString(R.string.account_pairing_successful_title),
                            getResources().getString(R.string.account_pairing_successful_message),
                            PAIR_SUCCESS);
                } else {

                    // Both keys are required on failure. If either is missing, getString or getInt
                    // throws and the general message is shown instead.
                    String errortext = jsonObject.getString("errortext");
                    Integer errorCode = jsonObject.getInt("error");

                    SFLog.e(TAG, "Error pairing device: " + errorCode + ": " + errortext);
                    // Default text, kept by the cases that do not replace it (2005 and unknown
                    // codes).
                    String errorMessage = getResources().getString(R.string.account_pairing_error_general);

                    // Codes 1002, 2006 and 3006 map to fixed strings, with 2006 using the resource
                    // named for 2005. 2009 formats in the stored registered user, and 3002 shows
                    // the raw reply JSON. 2011 shows the server's errortext with a period, for
                    // example "Limit reached" becomes "Limit reached.". Unknown codes are logged
                    // with the reply and keep the general message.
                    switch (errorCode) {
                        case 1002:
                            errorMessage = getResources().getString(R.string.account_pairing_error_1002);
                            SFLog.e(TAG, result);
                            break;
                        case 2005:
                            SFLog.e(TAG, result);
                            break;
                        case 2006:
                            errorMessage = getResources().getString(R.string.account_pairing_error_2005);
                            SFLog.e(TAG, result);
                            break;
                        case 2010:
                            // 2010 is handled like a success: the device is marked as paired and
                            // the success dialog with PAIR_SUCCESS is shown.
                            SFLog.i(TAG, "Successfully paired device. (error 2010)");
                            DataManager.getInstance().setIsPaired(getApplicationContext(), true);
                            displaySettingsDialog(PairAccountFormActivity.this,
                                    getResources().getString(R.string.account_pairing_successful_title),
                                    getResources().getString(R.string.account_pairing_successful_message),
                                    PAIR_SUCCESS);
                            break;
                        case 2009:
                            // The resource string must contain a format placeholder for the user
                            // value returned by DataManager.
                            errorMessage = String.format(getResources().getString(R.string.account_pairing_error_2009), DataManager.getInstance().getRegisteredUser(getApplicationContext()));
                            SFLog.e(TAG, errorMessage);
                            break;
                        case 3002:
                            errorMessage = result;
                            SFLog.e(TAG, result);
                            break;
                        case 3006:
                            errorMessage = getResources().getString(R.string.account_pairing_error_3006);
                            SFLog.e(TAG, result);
                            break;
                        case 2011:
                            errorMessage = errortext + ".";
                            SFLog.e(TAG, errorMessage);
                            break;
                        default:
                            SFLog.e(TAG, getResources().getString(R.string.account_pairing_error_unknown) + errorCode + " " + result);
                            break;
                    }
                    displaySettingsDialog(PairAccountFormActivity.this,
                            getResources().getString(R.string.account_pairing_error_title),
                            errorMessage,
                            PAIR_FAIL);
                }

                // Runs for every reply that parsed, success or failure, logging the raw JSON.
                SFLog.i(TAG, result);
            } catch (Exception e) {
                SFLog.e(TAG, "Issue with loginCallback handler " + e.getMessage());
                displaySettingsDialog(PairAccountFormActivity.this,
                        getResources().getString(R.string.account_pairing_error_title),
                        getResources().getString(R.string.account_pairing_error_general),
                        PAIR_FAIL);
            }
        }
    };

    private boolean isValidEmail(String email) {
        boolean isValid = false;

        if (email == null) return isValid;

        isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        return isValid;
    }

    /**
     * The only rule is a non-empty string, so after trimming a single character passes and "   "
     * fails.
     */
    private boolean isValidPassword(String password) {
        boolean isValid = false;

        if (password.length() == 0) {
            return isValid;
        }

        isValid = true;

        return isValid;
    }

    /**
     * Either value null gives false. Otherwise the comparison is exact and case-sensitive.
     */
    private boolean samePassword(String pw1, String pw2) {
        boolean isSame = false;
        if (pw1 == null || pw2 == null) {
            return isSame;
        }

        return pw1.equals(pw2);
    }

    private void displaySettingsDialog(Context context, String title, String message, final int dialogCode) {
        // Nothing is shown unless the context is an Activity that is not finishing. This covers a
        // reply that arrives after the form has already been closed.
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertDialog ad = new AlertDialog.Builder(context).create();
            ad.setCancelable(false); // This blocks the 'BACK' button
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // dialogCode is an int and PAIR_SUCCESS an Integer, so the Integer is unboxed
                    // and the values are compared, not the references.
                    if (dialogCode == PAIR_SUCCESS) {
                        returnFromFormWithResult(PAIR_SUCCESS,
                                getResources().getString(R.string.account_pairing_success));
                    }
                }
            });
            ad.show();
        }
    }

    /**
     * While loading, the spinner is shown and the button is selected and disabled. If either view
     * is not found, nothing changes.
     */
    private void showLoading(boolean showLoading) {
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
        Button lb = (Button) findViewById(R.id.btnDeviceRegister);

        try {
            if (pb != null && lb != null) {
                if (showLoading) {
                    pb.setVisibility(View.VISIBLE);
                    lb.setSelected(true);
                    lb.setEnabled(false);
                } else {
                    pb.setVisibility(View.GONE);
                    lb.setSelected(false);
                    lb.setEnabled(true);
                }
            }
        } catch (Exception e) {
            SFLog.e(TAG, "Error with the loading bar b/c " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * pair_state is only logged and only pair_result reaches MainActivity, as the "result" extra.
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing MainActivity in the task, which
     * also removes a login form left below a sign-up form.
     */
    private void returnFromFormWithResult(Integer pair_state, String pair_result) {
        SFLog.i(TAG, "Leaving from form with result state code: " + pair_state + " with result: " + pair_result);
        Intent returnIntent = new Intent(this, MainActivity.class);
        returnIntent.putExtra("result", pair_result);
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        finish();
        // Called after finish so the slide animation replaces the default transition when this
        // activity closes.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
