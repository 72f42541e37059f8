/*
 * Shows the feedback form and mirrors FeedbackViewModel's LiveData into its views: the state code
 * picks which of the form, progress and done panels is visible, the captcha gates the send button,
 * and the three error fields become EditText errors. Pressing send runs validateForm locally, and
 * only a full pass reaches viewModel.submit. Typing feeds debounced Rx streams that clear a
 * field's error once it has text, so errors are written and cleared only through the view model.
 * On first creation with an empty email it opens the Google account picker and fills the email
 * from the result.
 */
package ua.in.citybus.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import ua.in.citybus.lviv.R;
import app.settings.Settings;
import app.settings.UiUtils;

public class FeedbackActivity extends AppCompatActivity {
    private FeedbackViewModel viewModel;
    private View formView;
    private View progressView;
    private View doneView;
    private EditText nameInput;
    private EditText emailInput;
    private EditText textInput;
    /**
     * Holds only the text-change subscriptions made in observeInputs. The network calls sit in the
     * view model's own set, so disposing this one in onDestroy does not cancel a send across
     * rotation.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private void onSendClick(View view) {
        submitFeedback();
    }

    /**
     * A null captcha means the fetch has not succeeded yet, so the connecting indicator shows and
     * send stays disabled. Any non-null value hides the indicator and enables send.
     */
    private static void updateCaptchaState(View connecting, View sendButton, String captcha) {
        connecting.setVisibility(captcha == null
                ? View.VISIBLE : View.GONE);
        sendButton.setEnabled(captcha != null);
    }

    /**
     * VALIDATION and ERROR both return to the form; the view model queues ERROR's generic message
     * once, which showMessage shows as a toast. Values not listed leave the views unchanged. A null
     * state would throw when the switch unboxes it.
     */
    private void onStateChanged(Integer state) {
        switch (state) {
            case FeedbackViewModel.FEEDBACK_INIT:
                setFormVisible(true);
                setProgressVisible(false);
                setDoneVisible(false);
                break;
            case FeedbackViewModel.FEEDBACK_SENDING:
                setFormVisible(false);
                setProgressVisible(true);
                setDoneVisible(false);
                break;
            case FeedbackViewModel.FEEDBACK_SUCCESS:
                setFormVisible(false);
                setProgressVisible(false);
                setDoneVisible(true);
                break;
            case FeedbackViewModel.FEEDBACK_VALIDATION:
                setFormVisible(true);
                setProgressVisible(false);
                setDoneVisible(false);
                break;
            case FeedbackViewModel.FEEDBACK_ERROR:
                setFormVisible(true);
                setProgressVisible(false);
                setDoneVisible(false);
                break;
        }
    }

    /**
     * The argument is ignored. Setting null reaches setTextError, which removes the EditText error
     * without moving focus.
     */
    private void clearTextError(String text) {
        viewModel.textError.setValue(null);
    }

    private static void onTextError(Throwable error) {
        // do nothing
    }

    private void setFormVisible(boolean visible) {
        formView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one field error is set
     * per click. Example: the name is filled and the email is typed without an @ sign; the empty
     * check passes, Patterns.EMAIL_ADDRESS fails, emailError gets feedback_incorrect_email, and
     * the text field is not checked even if it is empty.
     */
    private boolean validateForm(String name, String email, String text) {
        if (TextUtils.isEmpty(name)) {
            viewModel.nameError.setValue(getString(R.string.feedback_required));
            return false;
        }
        if (TextUtils.isEmpty(email)) {
            viewModel.emailError.setValue(getString(R.string.feedback_required));
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            viewModel.emailError.setValue(getString(R.string.feedback_incorrect_email));
            return false;
        }
        if (TextUtils.isEmpty(text)) {
            viewModel.textError.setValue(getString(R.string.feedback_required));
            return false;
        }
        return true;
    }

    private static void onEmailError(Throwable error) {
        // do nothing
    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * This is the filter for clearing: it lets a value through when the field has text or when no
     * error is set. Only an empty field with an error showing is held back, so deleting the text
     * keeps the required message. The name and email checks below follow the same rule.
     */
    private boolean isTextValid(String text) {
        return !TextUtils.isEmpty(text) || viewModel.textError.getValue() == null;
    }

    private void clearEmailError(String email) {
        viewModel.emailError.setValue(null);
    }

    private static void onNameError(Throwable error) {
        // do nothing
    }

    private void setDoneVisible(boolean visible) {
        doneView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) || viewModel.emailError.getValue() == null;
    }

    private void clearNameError(String name) {
        viewModel.nameError.setValue(null);
    }

    private boolean isNameValid(String name) {
        return !TextUtils.isEmpty(name) || viewModel.nameError.getValue() == null;
    }

    /**
     * Called by the textError observer. A non-null message also takes focus, so after validateForm
     * the cursor lands on the failing field.
     */
    private void setTextError(String error) {
        textInput.setError(error);
        if (error != null) {
            textInput.requestFocus();
        }
    }

    private void setEmailError(String error) {
        emailInput.setError(error);
        if (error != null) {
            emailInput.requestFocus();
        }
    }

    private void setNameError(String error) {
        nameInput.setError(error);
        if (error != null) {
            nameInput.requestFocus();
        }
    }

    /**
     * Clearing message after the toast stops a recreated activity from toasting it again, since
     * observing delivers the latest value. The null set here comes back through this observer and
     * is skipped.
     */
    private void showMessage(String message) {
        if (message != null) {
            UiUtils.showToast(this, message, Toast.LENGTH_SHORT);
            viewModel.message.setValue(null);
        }
    }

    /**
     * Each stream waits for a one-second pause in typing, then clears that field's error if the
     * filter allows it. debounce emits on RxJava's computation scheduler, and
     * MutableLiveData.setValue must run on the main thread, so observeOn(mainThread) has to come
     * before subscribe. Example: after the required error on name, typing "A" clears it one second
     * later.
     */
    private void observeInputs() {
        disposables.add(
                RxTextView.textChanges(nameInput)
                        .map(CharSequence::toString)
                        .debounce(1, TimeUnit.SECONDS)
                        .filter(this::isNameValid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::clearNameError, FeedbackActivity::onNameError)
        );
        disposables.add(
                RxTextView.textChanges(emailInput)
                        .map(CharSequence::toString)
                        .debounce(1, TimeUnit.SECONDS)
                        .filter(this::isEmailValid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::clearEmailError, FeedbackActivity::onEmailError)
        );
        disposables.add(
                RxTextView.textChanges(textInput)
                        .map(CharSequence::toString)
                        .debounce(1, TimeUnit.SECONDS)
                        .filter(this::isTextValid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::clearTextError, FeedbackActivity::onTextError)
        );
    }

    /**
     * Reads all three fields at click time. When validation fails nothing is sent and the state
     * code is left unchanged.
     */
    private void submitFeedback() {
        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();
        String text = textInput.getText().toString();
        if (validateForm(name, email, text)) {
            viewModel.submit(name, email, text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code used for the account picker in onCreate. A cancelled pick or a
        // null Intent leaves the email field untouched.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                String email = data.getStringExtra("authAccount");
                emailInput.setText(email);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewModel = new ViewModelProvider(this).get(FeedbackViewModel.class);

        formView = findViewById(R.id.form);
        progressView = findViewById(R.id.progress);
        doneView = findViewById(R.id.done);

        nameInput = findViewById(R.id.name);
        // Prefills the name that the view model saved after the last successful send, but only
        // when the field has no text.
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            nameInput.setText(Settings.getUserName());
        }
        emailInput = findViewById(R.id.email);
        textInput = findViewById(R.id.text);

        observeInputs();

        View sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(this::onSendClick);

        View connecting = findViewById(R.id.connecting);

        // ViewModelProvider returns the same view model after a configuration change, and each
        // observe delivers its current value, so the panels, button and errors are restored on
        // recreation.
        viewModel.state.observe(this, this::onStateChanged);
        viewModel.message.observe(this, this::showMessage);
        viewModel.captcha.observe(this,
                captcha -> updateCaptchaState(connecting, sendButton, captcha));
        viewModel.nameError.observe(this, this::setNameError);
        viewModel.emailError.observe(this, this::setEmailError);
        viewModel.textError.observe(this, this::setTextError);

        // Runs only on first creation and only when no email is typed; request code 1 ties the
        // result to onActivityResult. If no activity handles the picker intent, the
        // ActivityNotFoundException is ignored and the email can still be typed by hand.
        if (savedInstanceState == null && TextUtils.isEmpty(emailInput.getText().toString())) {
            try {
                Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, false, null, null, null, null);
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // Do nothing
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the debounced streams from writing to the view model once this activity is gone.
        disposables.dispose();
        super.onDestroy();
    }
}
