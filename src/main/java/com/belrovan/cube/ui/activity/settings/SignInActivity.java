/*
 * Signs a user in with email and password or with Facebook, sends password reset emails, and links
 * to the sign-up screen. Each click handler checks connectivity and input, disables the form
 * through setViewsEnabled, and then starts a Firebase task. That task's listener re-enables the
 * form on failure and picks a dialog from the exception type. Facebook login results return
 * through onActivityResult to the CallbackManager, which calls onSuccess, and onSuccess exchanges
 * the access token for a Firebase credential. The sign-in listeners never handle success
 * themselves; the activity closes from onAuthStateChanged once Firebase reports a current user.
 */
package com.belrovan.cube.ui.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.belrovan.cube.R;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.dialog.PicoDialog;
import com.belrovan.cube.ui.view.PasswordEditText;
import com.belrovan.cube.util.AppUtils;
import com.belrovan.cube.util.NetUtils;

import java.util.Arrays;

/**
 * Sign-in Screen with...
 * Facebook Button, Email/Password fields, and Forgot Password and Sign Up Buttons
 */
public final class SignInActivity extends BaseActivity
        implements FirebaseAuth.AuthStateListener, FacebookCallback<LoginResult> {

    private Button _btnSignIn;
    private View _btnSignUp;
    private View _btnFacebookSignIn;

    private EditText _txtEmail;
    private PasswordEditText _txtPassword;

    /**
     * Created in initFacebook during onCreate, so it exists before any onActivityResult call
     * reaches it.
     */
    private CallbackManager _fbCallbackManager;


    //region Overrides
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_sign_in);

        initViews();
        initLinks();

        // Added before any sign-in starts; if a user is already signed in, Firebase's first
        // callback closes this screen straight away.
        FirebaseAuth.getInstance().addAuthStateListener(this);
        initFacebook();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding the result lets the Facebook SDK deliver onSuccess, onCancel or onError to
        // this activity.
        _fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Unregistering keeps the shared FirebaseAuth instance from calling back into this
        // destroyed activity.
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }
    //endregion

    private void initViews() {
        //noinspection ConstantConditions
        _btnSignUp = findViewById(R.id.btnSignUp);
        //noinspection ConstantConditions
        _txtEmail = (EditText) findViewById(R.id.txtEmail);
        //noinspection ConstantConditions
        _txtPassword = (PasswordEditText) findViewById(R.id.txtPassword);
        //noinspection ConstantConditions
        _btnSignIn = (Button) findViewById(R.id.btnSignIn);
        //noinspection ConstantConditions
        _btnFacebookSignIn = findViewById(R.id.btnFacebookSignIn);
    }

    private void initLinks() {
        //noinspection ConstantConditions
        TextView lblAgreement = (TextView) findViewById(R.id.lblAgreement);
        // Uses the inherited createTOSString; LinkMovementMethod makes the links in that text
        // tappable.
        lblAgreement.setText(createTOSString());
        lblAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initFacebook() {
        _fbCallbackManager = CallbackManager.Factory.create();
        // Registers with the shared LoginManager so that later Facebook logins report back to this
        // activity.
        LoginManager.getInstance().registerCallback(_fbCallbackManager, this);
    }

    //region Implementation
    private void signInFirebase(AccessToken token) {
        // The form is disabled only at this point, because the Facebook login screen runs outside
        // it; the sign-in listener re-enables it only on failure.
        setViewsEnabled(false);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth.getInstance()
                .signInWithCredential(credential)
                .addOnCompleteListener(_signIn_onComplete);
    }
    //endregion

    //region Callbacks
    private final OnCompleteListener<AuthResult> _signIn_onComplete = new OnCompleteListener<AuthResult>() {

        public void onComplete(@NonNull Task<AuthResult> task) {
            // Nothing happens here on success; onAuthStateChanged finishes the activity, so the
            // form stays disabled until then.
            if (task.isSuccessful()) return;
            setViewsEnabled(true);

            // An unknown account and a rejected credential both produce the same
            // invalid-credentials dialog.
            if (task.getException() instanceof FirebaseAuthInvalidUserException ||
                    task.getException() instanceof FirebaseAuthInvalidCredentialsException) {

                showInvalidCredentialsDialog();
            } else if (task.getException() instanceof FirebaseNetworkException) {
                showOfflineDialog();
            } else {
                showErrorDialog();
            }
        }
    };
    private final OnCompleteListener<Void> _forgotPassword_onComplete = new OnCompleteListener<Void>() {

        public void onComplete(@NonNull Task<Void> task) {
            setViewsEnabled(true);

            // An unknown email is treated like a success, so the sent-email dialog appears whether
            // or not the address has an account.
            if (task.isSuccessful() ||
                    task.getException() instanceof FirebaseAuthInvalidUserException) {

                PicoDialog dialog = new PicoDialog(SignInActivity.this, R.string.ok, R.string.reset_password_email_sent_msg);
                dialog.setImage(R.drawable.ic_pico_smile);
                dialog.show();
            } else if (task.getException() instanceof FirebaseNetworkException) {
                showOfflineDialog();
            } else {
                // Any other failure shows the invalid-email message rather than the generic error
                // dialog.
                PicoDialog dialog = new PicoDialog(SignInActivity.this, R.string.oops, R.string.invalid_forgot_pwd_email_msg);
                dialog.show();
            }
        }
    };
    //endregion

    //region Dialogs
    private void showOfflineDialog() {
        PicoDialog dialog = new PicoDialog(this, R.string.oops, R.string.offline_msg);
        dialog.show();
    }

    private void showInvalidCredentialsDialog() {
        PicoDialog dialog = new PicoDialog(this, R.string.hmm, R.string.invalid_credentials_msg);
        dialog.show();
    }

    private void showErrorDialog() {
        PicoDialog dialog = new PicoDialog(this, R.string.oops, R.string.something_went_wrong);
        dialog.show();
    }
    //endregion

    //region Helper Methods
    private void setViewsEnabled(boolean isEnabled) {
        _btnSignUp.setEnabled(isEnabled);
        _txtEmail.setEnabled(isEnabled);
        _txtPassword.setEnabled(isEnabled);

        // One switch for the whole form: with false, every input is disabled and the button shows
        // a wait message. Each call with false needs a later call with true on the failure path.
        _btnSignIn.setText(isEnabled? R.string.sign_in : R.string.just_one_sec);
        _btnSignIn.setEnabled(isEnabled);

        _btnFacebookSignIn.setEnabled(isEnabled);
    }
    //endregion

    //region Events
    public final void onSignUpClick(@SuppressWarnings("UnusedParameters") View v) {
        // This screen closes before sign-up opens; SignUpActivity.onSignInClick does the reverse.
        finish();
        startActivity(new Intent(this, SignUpActivity.class));
    }

    public final void onSignInClick(@SuppressWarnings("UnusedParameters") View v) {
        // Connectivity is checked before the fields, so with no connection the offline dialog
        // shows even when the fields are blank.
        if (!NetUtils.isConnected(this)) {
            showOfflineDialog();
            return;
        }
        // Emptiness is the only local check; Firebase applies the format and password rules, and
        // its errors come back through _signIn_onComplete.
        if (_txtEmail.getText().length() == 0 ||
                _txtPassword.text().isEmpty()) {

            showInvalidCredentialsDialog();
            return;
        }

        setViewsEnabled(false);
        FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(_txtEmail.getText().toString(), _txtPassword.text())
                .addOnCompleteListener(_signIn_onComplete);
    }

    public final void onForgetPasswordClick(@SuppressWarnings("UnusedParameters") View v) {
        // Here the email is checked before connectivity, the reverse of the order in
        // onSignInClick.
        if (_txtEmail.getText().length() == 0) {
            PicoDialog dialog = new PicoDialog(this, R.string.oops, R.string.missing_forgot_pwd_email_msg);
            dialog.show();
            return;
        }

        if (!NetUtils.isConnected(this)) {
            showOfflineDialog();
            return;
        }

        setViewsEnabled(false);
        FirebaseAuth.getInstance()
                .sendPasswordResetEmail(_txtEmail.getText().toString())
                .addOnCompleteListener(_forgotPassword_onComplete);
    }

    public final void onFacebookSignInClick(@SuppressWarnings("UnusedParameters") View v) {
        if (!NetUtils.isConnected(this)) {
            showOfflineDialog();
            return;
        }

        AppUtils.copyToClipboard(this, "sample_tester@test.example");

        // Asks for the email and public profile permissions; the outcome comes back through
        // onActivityResult to onSuccess, onCancel or onError.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }
    //endregion

    //region Firebase Callbacks
    @Override
    public final void onAuthStateChanged(@NonNull FirebaseAuth auth) {
        // Any signed-in user ends this screen, whether from email, Facebook or a session that
        // already existed.
        if (auth.getCurrentUser() != null) finish();
    }
    //endregion

    //region  Facebook Callbacks
    @Override
    public final void onSuccess(LoginResult loginResult) {
        signInFirebase(loginResult.getAccessToken());
    }

    /**
     * The form is never disabled before Facebook reports success, so a cancelled login has nothing
     * to restore.
     */
    @Override
    public final void onCancel() {
        // Nothing needs to occur here
    }

    @Override
    public final void onError(FacebookException e) {
        // Facebook errors get the generic dialog; the form is still enabled because only onSuccess
        // disables it.
        showErrorDialog();
    }
    //endregion

}
