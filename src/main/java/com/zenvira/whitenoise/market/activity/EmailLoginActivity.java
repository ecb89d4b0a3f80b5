/*
 * Runs email sign-in and registration on one screen with two overlapping form groups, cross-fading
 * between them and hiding the outgoing group when its fade ends. Text watchers copy the email and
 * password from whichever form is active into the other, so submitCredentials can always read the
 * login fields. Both flows validate the input, hand a credentials bundle to the LoginManager
 * singleton and show a non-cancelable progress dialog. The outcome comes back through the listener
 * methods, which are registered in onStart and removed in onStop. The activity finishes with 3002
 * after an accepted login or an unverified email, and with 3001 when the user leaves from the
 * login form.
 */
package com.zenvira.whitenoise.market.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.datacollection.MarketCoreActivity;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LogoButton;
import com.zenvira.whitenoise.market.R;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import app.market.LoginFeedback;
import app.market.MarketUtils;

public class EmailLoginActivity extends MarketCoreActivity implements View.OnClickListener, LoginManager.LoginListener
{
    /**
     * Set true when the register button is pressed. Back and the up arrow use it to return to the
     * login form instead of leaving.
     */
    private boolean registerMode = false;
    /**
     * Set when a fade starts and cleared in the outgoing group's onAnimationEnd. While it is true,
     * both show methods return at once, and back or up in register mode do nothing.
     */
    private boolean transitioning = false;

    /**
     * The two active watchers, each copying one field from the visible form to the hidden one. The
     * bind methods replace them on every form switch.
     */
    private EmailTextWatcher emailWatcher;
    private EmailTextWatcher passwordWatcher;
    private ProgressDialog progressDialog;

    // Mirrors text and selection from one edit field into another
    private class EmailTextWatcher implements TextWatcher
    {
        private EditText source;
        private EditText target;

        public EmailTextWatcher(EditText source, EditText target)
        {
            this.source = source;
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // The target's own watcher was removed by the bind methods, so setText on the target
            // does not echo back into the source.
            this.sync();
        }

        public void sync()
        {
            this.copyText();
            this.copySelection();
        }

        public void copyText()
        {
            String text = source.getText().toString();
            String current = target.getText().toString();
            // Comparing first avoids resetting the target's text, and with it its cursor, when
            // nothing changed, as in the sync calls made during a form switch.
            if(!current.equals(text))
                target.setText(text);
        }

        public void copySelection()
        {
            // Text is copied again first so the target holds the same text, and setSelection with
            // the source's offsets stays within its length.
            copyText();

            int selStart = source.getSelectionStart();
            int selEnd = source.getSelectionEnd();

            int sel2Start = target.getSelectionStart();
            int sel2End = target.getSelectionEnd();

            // For example, source text "ab@c" with the cursor at 4 moves the target's selection to
            // 4,4, but only if it sits elsewhere.
            if(sel2Start != selStart || sel2End != selEnd)
                target.setSelection(selStart, selEnd);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login_email);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup action bar and add back button
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.login_with_email);
        }

        LogoButton forgotButton = findViewById(R.id.forgotButton);
        forgotButton.setOnClickListener(this);

        LogoButton regSignInButton = findViewById(R.id.regSignInButton);
        regSignInButton.setOnClickListener(this);

        LogoButton signInButton = findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);

        LogoButton registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(this);

        // An empty message hides both error views, so the screen opens without error banners.
        showError("", Color.RED);
        // The screen starts in login mode, with the login fields as sources copying into the
        // registration fields.
        bindLoginWatchers();
    }

    @Override
    public void onBackPressed()
    {
        // Back from registration returns to the login form; only from the login form does it leave
        // with 3001. While the forms still fade it does nothing, so the mode keeps matching the form.
        if(registerMode)
        {
            if(!transitioning)
            {
                showLoginForm();
                registerMode = false;
            }
        }
        else
        {
            // 3001 tells the caller the user left from the login form; super.onBackPressed then
            // finishes.
            setResult(3001);
            super.onBackPressed();
        }
    }

    private void hideProgress()
    {
        try
        {
            // Any exception while cancelling is logged and swallowed, since this runs from onStop,
            // showProgress and every login callback.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
        catch (Exception e)
        {
            Log.e("EmailLoginActivity", "Error hiding progress dialog: " + e.getMessage());
        }
    }

    private void showLoginForm()
    {
        // A second call during a fade returns before touching the watchers or views.
        if(transitioning)
            return;

        transitioning = true;

        // Rebinding before the fade first syncs any text typed in the registration form into the
        // login fields.
        this.bindLoginWatchers();
        final ViewGroup loginGroup = this.findViewById(R.id.loginGroup);
        final ViewGroup registerGroup = this.findViewById(R.id.registerGroup);

        // The incoming group starts transparent but visible and fades in over 300 ms. The outgoing
        // group becomes INVISIBLE only when its own fade ends, which is also when transitioning
        // clears.
        loginGroup.setAlpha(0.0f);
        loginGroup.setVisibility(View.VISIBLE);
        loginGroup.animate().alpha(1.0f)
                .setDuration(300)
                .setListener(null);
        registerGroup.animate().alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        registerGroup.setVisibility(View.INVISIBLE);
                        transitioning = false;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Exit the activity
                if(registerMode)
                {
                    if(!transitioning)
                    {
                        this.showLoginForm();
                        registerMode = false;
                    }
                }
                else
                {
                    setResult(3001);
                    finish();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void fadeView(View view, float from, float to)
    {
        // Null views are ignored. Resetting alpha to the start value means a repeated message
        // fades in again from 0.
        if(view == null)return;

        view.setAlpha(from);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(to)
                .setDuration(300)
                .setListener(null);
    }

    /**
     * Only Color.GREEN picks the green background; any other value, including Color.RED, gives
     * red.
     */
    private void showError(final String msg, int color)
    {
        TextView errorView = this.findViewById(R.id.errorView);
        TextView regErrorView = this.findViewById(R.id.regErrorView);

        // Null and "" both hide the two views. Passing "" is how the screen clears an old error
        // before a new attempt.
        if(msg == null || msg.isEmpty())
        {
            errorView.setVisibility(View.GONE);
            regErrorView.setVisibility(View.GONE);
        }
        else
        {
            int back = R.drawable.textview_background_round_red;
            if(color == Color.GREEN) back = R.drawable.textview_background_round_green;

            errorView.setText(msg);
            errorView.setBackgroundResource(back);
            regErrorView.setText(msg);
            regErrorView.setBackgroundResource(back);

            // Both views get the message, so it shows in whichever form is visible.
            fadeView(errorView, 0.0f, 1.0f);
            fadeView(regErrorView, 0.0f, 1.0f);
        }
    }

    private void bindLoginWatchers()
    {
        EditText email = this.findViewById(R.id.emailEditText);
        EditText regEmail = this.findViewById(R.id.regEmailEditText);

        EditText pass = this.findViewById(R.id.passwordEditText);
        EditText regPass = this.findViewById(R.id.regPasswordEditText);

        // On a switch back, the old register watchers first push the last text and selection from
        // the registration fields into the login fields. They are then detached, so edits there no
        // longer flow across. On the first call from onCreate the watchers are null and this step
        // is skipped.
        if(emailWatcher != null && passwordWatcher != null)
        {
            emailWatcher.sync();
            passwordWatcher.sync();
            regEmail.removeTextChangedListener(emailWatcher);
            regPass.removeTextChangedListener(passwordWatcher);
        }

        // The new watchers reverse the direction, making the login fields the sources and the
        // registration fields the targets.
        emailWatcher = new EmailTextWatcher(email, regEmail);
        passwordWatcher = new EmailTextWatcher(pass, regPass);
        email.addTextChangedListener(emailWatcher);
        pass.addTextChangedListener(passwordWatcher);

        // Focus moves to the matching field in the now-visible form, so the user keeps typing into
        // the same logical input.
        if(regEmail.hasFocus())
            email.requestFocus();
        else if(regPass.hasFocus())
            pass.requestFocus();
    }

    private void bindRegisterWatchers()
    {
        EditText email = this.findViewById(R.id.emailEditText);
        EditText regEmail = this.findViewById(R.id.regEmailEditText);

        EditText pass = this.findViewById(R.id.passwordEditText);
        EditText regPass = this.findViewById(R.id.regPasswordEditText);

        // The same handover in the other direction: the login watchers sync once and then leave
        // the login fields.
        if(emailWatcher != null && passwordWatcher != null)
        {
            emailWatcher.sync();
            passwordWatcher.sync();
            email.removeTextChangedListener(emailWatcher);
            pass.removeTextChangedListener(passwordWatcher);
        }

        emailWatcher = new EmailTextWatcher(regEmail, email);
        passwordWatcher = new EmailTextWatcher(regPass, pass);
        regEmail.addTextChangedListener(emailWatcher);
        regPass.addTextChangedListener(passwordWatcher);

        if(email.hasFocus())
            regEmail.requestFocus();
        else if(pass.hasFocus())
            regPass.requestFocus();
    }

    private void showRegisterForm()
    {
        if(transitioning)
            return;

        transitioning = true;
        this.bindRegisterWatchers();
        final ViewGroup loginGroup = this.findViewById(R.id.loginGroup);
        final ViewGroup registerGroup = this.findViewById(R.id.registerGroup);

        // The same cross-fade as showLoginForm, with the groups swapped.
        registerGroup.setAlpha(0.0f);
        registerGroup.setVisibility(View.VISIBLE);
        registerGroup.animate().alpha(1.0f)
                .setDuration(300)
                .setListener(null);
        loginGroup.animate().alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        loginGroup.setVisibility(View.INVISIBLE);
                        transitioning = false;
                    }
                });
    }

    private void sendPasswordReset()
    {
        EditText userEdit = findViewById(R.id.emailEditText);
        String email = userEdit.getText().toString();
        // Reads the login email field, which the watchers keep in step with the registration
        // email.
        if(!Utils.isValidEmail(email))
        {
            showError(this.getString(R.string.error_invalid_email), Color.RED);
            return;
        }

        LoginManager.getInstance(this).sendPasswordReset(email);

        // The green confirmation shows as soon as the request is handed to LoginManager. This
        // method does not wait for or read any outcome.
        showError(this.getString(R.string.error_reset_sent), Color.GREEN);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.signInButton)
        {
            showError("", Color.RED);
            // The progress dialog appears only if validation passed and the request was sent. On
            // failure the error set by submitCredentials stays visible.
            final boolean success = submitCredentials(false);
            if(success)
            {
                showProgress();
            }
        }
        else if(id == R.id.registerButton)
        {
            // registerMode is set before the fade starts, so back or up during the fade already
            // sees register mode.
            registerMode = true;
            this.showRegisterForm();
        }
        else if(id == R.id.regSignInButton)
        {
            showError("", Color.RED);
            boolean success = submitCredentials(true);
            if(success)
            {
                showProgress();
            }
        }
        else if(id == R.id.forgotButton)
        {
            sendPasswordReset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is forwarded to LoginManager, whatever its request code.
        LoginManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with removeListener in onStop, so this activity is a listener only between
        // onStart and onStop.
        LoginManager.getInstance(this).addListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Dismisses the non-cancelable dialog so it does not stay up after the activity stops.
        hideProgress();

        LoginManager.getInstance(this).removeListener(this);
    }

    private boolean submitCredentials(boolean register)
    {
        // Reads the login fields even when registering. The register watchers copy the
        // registration email and password into them on every edit.
        EditText userEdit = findViewById(R.id.emailEditText);
        EditText passEdit = findViewById(R.id.passwordEditText);
        String email = userEdit.getText().toString();
        String password = passEdit.getText().toString();

        if(!Utils.isValidEmail(email))
        {
            showError(this.getString(R.string.error_invalid_email), Color.RED);
            return false;
        }

        // Only an empty password is rejected; no length or strength rule applies here.
        if(password.length() == 0)
        {
            showError(this.getString(R.string.error_enter_password), Color.RED);
            return false;
        }

        if(register)
        {
            EditText verifyEdit = findViewById(R.id.confirmEditText);
            String verifyPass = verifyEdit.getText().toString();
            // The confirmation is checked only when registering, by reading confirmEditText
            // directly.
            if(!password.equals(verifyPass))
            {
                showError(this.getString(R.string.error_mismatched_passwords), Color.RED);
                return false;
            }
        }

        // LoginManager.login receives the provider "email" and a bundle with the keys extra.user,
        // extra.password and extra.registration. Returning true means the request was sent, not
        // that it succeeded.
        Bundle credentials = new Bundle();
        credentials.putString("extra.user", email);
        credentials.putString("extra.password", password);
        credentials.putBoolean("extra.registration", register);
        LoginManager.getInstance(this).login(this, "email", credentials);

        return true;
    }

    private void showProgress()
    {
        hideProgress();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.login_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onLoginStatus(int status)
    {
        // The progress dialog closes first, whatever the status.
        hideProgress();

        // For status 200 there are four cases. A server session with a logged-in user finishes
        // with 3002. A user who is not logged in and has an unverified email gets a toast and also
        // finishes with 3002. A user who is not logged in but is verified sees the
        // invalid-credentials error. A logged-in user without a server session is logged out and
        // sees the unknown error.
        if(status == 200)
        {
            LoginManager account = LoginManager.getInstance(this);
            if(account.isServerSession() && account.isLoggedIn())
            {
                setResult(3002);
                finish();
            }
            else if(!account.isLoggedIn())
            {
                if(!account.isEmailVerified())
                {
                    Utils.showLongToast(this, getString(R.string.error_verify_email));
                    setResult(3002);
                    finish();
                }
                else
                {
                    showError(this.getString(R.string.error_invalid_user_or_pass), Color.RED);
                }
            }
            else
            {
                account.logout(false);
                showError(this.getString(R.string.error_unknown), Color.RED);
            }
        }
        else
        {
            // Any status other than 200 reaches LoginFeedback as 0, so the actual status code is
            // not passed on.
            LoginFeedback.showLoginResult(this, 0);
        }
    }

    @Override
    public void onLoginError(int errorCode, String errorMessage)
    {
        // Only the second entry of the returned array is shown.
        String[] msg = MarketUtils.getErrorMessages(this, errorCode, errorMessage);
        showError(msg[1], Color.RED);
        hideProgress();
    }

    /**
     * The screen finishes after a login only from onLoginStatus; this callback does nothing.
     */
    @Override
    public void onLoginSuccess() {}
}
