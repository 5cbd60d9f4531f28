/*
 * Creates an account from a name, email and password, or signs in with Facebook, and links back to
 * the sign-in screen. onSignUpClick validates the fields locally, disables the form, sets
 * _waitingForSignUp and asks Firebase to create the user. On failure, the listener re-enables the
 * form, clears the flag and maps the exception to a dialog. When Firebase reports a signed-in
 * user, onAuthStateChanged writes the typed name as the display name if an email sign-up is
 * pending, then closes the screen. Facebook login follows the same route as on the sign-in screen:
 * CallbackManager, then onSuccess, then a Firebase credential sign-in.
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
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.belrovan.cube.R;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.dialog.PicoDialog;
import com.belrovan.cube.ui.view.PasswordEditText;
import com.belrovan.cube.util.AppUtils;
import com.belrovan.cube.util.NetUtils;

import java.util.Arrays;

/**
 * Sign-up Screen with...
 * Facebook Button, Name, Email, and Password fields, and a Sign Up Button
 */
public final class SignUpActivity extends BaseActivity
        implements  FirebaseAuth.AuthStateListener, FacebookCallback<LoginResult> {

    private View _btnSignIn;
    private Button _btnSignUp;
    private View _btnFacebookSignIn;

    private EditText _txtName;
    private EditText _txtEmail;
    private PasswordEditText _txtPassword;

    private CallbackManager _fbCallbackManager;

    /**
     * True only between starting an email sign-up and its outcome. It tells onAuthStateChanged
     * that the new user still needs the typed name as display name, which Facebook sign-ins and
     * existing sessions must not receive.
     */
    private boolean _waitingForSignUp = false;

    //region Overrides
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_sign_up);

        initViews();
        initLinks();

        // An existing session closes this screen at once; since the flag is still false, that
        // user's profile name is left as it is.
        FirebaseAuth.getInstance().addAuthStateListener(this);
        initFacebook();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding the result lets the Facebook SDK call this activity's onSuccess, onCancel or
        // onError.
        _fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Unregistering stops the shared FirebaseAuth instance from calling back into this
        // destroyed activity.
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }
    //endregion

    //region Initialization
    private void initViews() {
        //noinspection ConstantConditions
        _btnSignIn = findViewById(R.id.btnSignIn);
        //noinspection ConstantConditions
        _txtName = (EditText) findViewById(R.id.txtName);
        //noinspection ConstantConditions
        _txtEmail = (EditText) findViewById(R.id.txtEmail);
        //noinspection ConstantConditions
        _txtPassword = (PasswordEditText) findViewById(R.id.txtPassword);
        //noinspection ConstantConditions
        _btnSignUp = (Button) findViewById(R.id.btnSignUp);
        //noinspection ConstantConditions
        _btnFacebookSignIn = findViewById(R.id.btnFacebookSignIn);
    }

    private void initLinks() {
        //noinspection ConstantConditions
        TextView lblAgreement = (TextView) findViewById(R.id.lblAgreement);
        lblAgreement.setText(createTOSString());
        lblAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initFacebook() {
        // Created during onCreate, so it exists before onActivityResult forwards anything to it.
        _fbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(_fbCallbackManager, this);
    }

    //endregion

    //region Implementations
    private void signInFirebase(AccessToken token) {
        // The form is disabled only once Facebook has succeeded; _signIn_onComplete re-enables it
        // on failure.
        setViewsEnabled(false);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth.getInstance()
                .signInWithCredential(credential)
                .addOnCompleteListener(_signIn_onComplete);
    }

    private void updateUserName(@NonNull FirebaseUser user) {
        // Reads the name field at call time; the field still holds the typed name because the form
        // stays disabled while the account is being created.
        UserProfileChangeRequest changeRequest = new UserProfileChangeRequest.Builder()
                .setDisplayName(_txtName.getText().toString())
                .build();

        // The returned task gets no listener, and the caller finishes the screen right after
        // starting it.
        user.updateProfile(changeRequest);
    }
    //endregion

    //region Callbacks
    private final OnCompleteListener<AuthResult> _signIn_onComplete = new OnCompleteListener<AuthResult>() {

        public void onComplete(@NonNull Task<AuthResult> task) {
            // Success is handled by onAuthStateChanged, which closes the screen.
            if (task.isSuccessful()) return;
            setViewsEnabled(true);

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
    private final OnCompleteListener<AuthResult> _signUp_onComplete = new OnCompleteListener<AuthResult>() {

        public void onComplete(@NonNull Task<AuthResult> task) {
            // On success the flag stays set, so onAuthStateChanged can apply the display name.
            if (task.isSuccessful()) return;
            setViewsEnabled(true);
            // Cleared on failure so that a later Facebook sign-in is not given the name field's
            // text.
            _waitingForSignUp = false;

            if (task.getException() instanceof FirebaseAuthWeakPasswordException){
                FirebaseAuthWeakPasswordException exception =
                        (FirebaseAuthWeakPasswordException) task.getException();
                // The dialog text is the reason string from Firebase, not a string resource.
                PicoDialog dialog = new PicoDialog(SignUpActivity.this, R.string.hmm, exception.getReason());
                dialog.show();
            }
            else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                PicoDialog dialog = new PicoDialog(SignUpActivity.this, R.string.oops, R.string.invalid_sign_up_email_msg);
                dialog.show();
            }
            else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                PicoDialog dialog = new PicoDialog(SignUpActivity.this, R.string.oops, R.string.taken_email_msg);
                dialog.show();
            }
            else if (task.getException() instanceof FirebaseNetworkException) {
                showOfflineDialog();
            } else {
                showErrorDialog();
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
        _btnSignIn.setEnabled(isEnabled);
        _txtName.setEnabled(isEnabled);
        _txtEmail.setEnabled(isEnabled);
        _txtPassword.setEnabled(isEnabled);

        // Same single switch as on the sign-in screen: each call with false needs a matching call
        // with true on failure, or the form stays locked.
        _btnSignUp.setText(isEnabled ? R.string.create_a_free_account : R.string.just_one_sec);
        _btnSignUp.setEnabled(isEnabled);

        _btnFacebookSignIn.setEnabled(isEnabled);
    }
    //endregion

    //region Events
    public final void onSignInClick(@SuppressWarnings("UnusedParameters") View v) {
        // This screen closes before sign-in opens, mirroring SignInActivity.onSignUpClick.
        finish();
        startActivity(new Intent(this, SignInActivity.class));
    }

    public final void onSignUpClick (@SuppressWarnings("UnusedParameters") View v) {
        // Checks run in order: offline, name, email, empty password, short password. The first
        // failure shows its dialog and stops.
        if (!NetUtils.isConnected(this)) {
            showOfflineDialog();
            return;
        }

        if (_txtName.getText().length() == 0) {
            PicoDialog dialog = new PicoDialog(this, R.string.wait_whos_this, R.string.missing_name_msg);
            dialog.show();
            return;
        }
        if (_txtEmail.getText().length() == 0) {
            PicoDialog dialog = new PicoDialog(this, R.string.oops, R.string.missing_sign_up_email_msg);
            dialog.show();
            return;
        }
        if (_txtPassword.text().isEmpty()) {
            PicoDialog dialog = new PicoDialog(this, R.string.oops, R.string.missing_password_msg);
            dialog.show();
            return;
        }
        // Six characters is the local minimum. For example, a five-character password stops here,
        // while a six-character one goes to Firebase, which may still reject it through the
        // weak-password branch.
        if (_txtPassword.text().length() < 6) {
            PicoDialog dialog = new PicoDialog(this, R.string.hmm, R.string.weak_password_msg);
            dialog.show();
            return;
        }

        setViewsEnabled(false);
        // Set before the request so onAuthStateChanged sees it when Firebase signs the new user
        // in.
        _waitingForSignUp = true;

        FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(_txtEmail.getText().toString(), _txtPassword.text())
                .addOnCompleteListener(_signUp_onComplete);
    }

    public final void onFacebookSignInClick (@SuppressWarnings("UnusedParameters") View v) {
        if (!NetUtils.isConnected(this)) {
            showOfflineDialog();
            return;
        }

        AppUtils.copyToClipboard(this, "sample_tester@test.example");

        // Opens Facebook login; the result returns through onActivityResult to the Facebook
        // callbacks below.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }
    //endregion

    //region Firebase Callbacks
    @Override
    public final void onAuthStateChanged(@NonNull FirebaseAuth auth) {
        if (auth.getCurrentUser() != null) {
            // Only an email sign-up started here gets the typed name; Facebook sign-ins and
            // earlier sessions leave the flag false.
            if (_waitingForSignUp) updateUserName(auth.getCurrentUser());
            finish();
        }
    }
    //endregion

    //region Facebook Callbacks
    @Override
    public final void onSuccess(LoginResult loginResult) {
        signInFirebase(loginResult.getAccessToken());
    }

    /**
     * The form is never disabled before Facebook succeeds, so a cancelled login has nothing to
     * restore.
     */
    @Override
    public final void onCancel() {
        // Nothing needs to occur here
    }

    @Override
    public final void onError(FacebookException e) {
        // The form is still enabled here, because only onSuccess disables it.
        showErrorDialog();
    }
    //endregion

}
