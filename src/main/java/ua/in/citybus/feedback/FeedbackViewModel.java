/*
 * Keeps the feedback form's state outside the activity and runs the two server calls behind it.
 * Construction fetches a captcha and, when no token is stored, asks Firebase for an instance ID
 * token. submit then posts the form with that captcha, the city id and the token. An OkHttp
 * interceptor carries the session cookie from the captcha response into the post. Results become a
 * state code, per-field errors set by the activity, and a one-shot message string that the
 * activity shows and clears.
 */
package ua.in.citybus.feedback;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import android.text.TextUtils;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.annotations.Expose;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.networking.ApiClient;
import app.settings.Analytics;
import app.settings.NonNullLiveData;
import app.settings.Settings;

public class FeedbackViewModel extends ViewModel {
    public static final int FEEDBACK_INIT = 0;
    public static final int FEEDBACK_SENDING = 1;
    /**
     * SUCCESS, VALIDATION and ERROR are chosen from the send result (the done flag, any other
     * response, or a failure), not copied from the HTTP status.
     */
    public static final int FEEDBACK_SUCCESS = 200;
    public static final int FEEDBACK_VALIDATION = 400;
    public static final int FEEDBACK_ERROR = 500;

    private final FeedbackApi api;
    /**
     * The last Set-Cookie value seen by intercept, sent back as Cookie on each later request made
     * through this view model's client.
     */
    private String sessionCookie;
    private CompositeDisposable disposables = new CompositeDisposable();
    private String token = Settings.getToken();

    MutableLiveData<String> captcha = new MutableLiveData<>();

    public MutableLiveData<String> emailError = new MutableLiveData<>();
    public MutableLiveData<String> nameError = new MutableLiveData<>();
    public MutableLiveData<String> textError = new MutableLiveData<>();

    public NonNullLiveData<Integer> state = new NonNullLiveData<>(FEEDBACK_INIT);

    public MutableLiveData<String> message = new MutableLiveData<>();

    private interface FeedbackApi {
        @GET("ajax.php?file=captcha")
        Observable<retrofit2.Response<String>> fetchCaptcha();

        @POST("ajax.php?file=feedback")
        @FormUrlEncoded
        Observable<retrofit2.Response<FeedbackResponse>> sendFeedback(@Field("name") String name,
                                                       @Field("email") String email,
                                                       @Field("text") String text,
                                                       @Field("city") int cityId,
                                                       @Field("captcha") String captcha,
                                                       @Field("token") String token);
    }

    private class FeedbackResponse {
        @Expose
        boolean done;

        @Expose
        List<String> messages;
    }

    /**
     * The rebuilt request keeps its method and body and only gains the Cookie header. A response
     * without Set-Cookie leaves the stored value in place, so the captcha GET's session still
     * reaches the feedback POST.
     */
    private Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (sessionCookie != null) {
            request = request.newBuilder().header("Cookie", sessionCookie).method(request.method(), request.body()).build();
        }
        Response response = chain.proceed(request);
        String cookie = response.headers().get("Set-Cookie");
        if (cookie != null) {
            sessionCookie = cookie;
        }
        return response;
    }

    /**
     * Fails the stream when no item arrives within 5000 ms, and that error reaches the onError
     * handler like any network failure.
     */
    private static <T> ObservableSource<T> withTimeout(Observable<T> s) {
        return s.timeout(5000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public FeedbackViewModel() {
        api = new ApiClient(Analytics.getBaseUrl())
                .createService(FeedbackApi.class, this::intercept);
        // onCaptchaResponse stores the body only when response.isSuccessful() is true. Otherwise captcha
        // stays null and sending stays disabled.
        disposables.add(
                api.fetchCaptcha()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(FeedbackViewModel::withTimeout)
                        .subscribe(this::onCaptchaResponse, this::onSubmitFailed)
        );
        // A stored token is reused. Otherwise onTokenLoaded writes the Firebase token to the field
        // and to Settings once the task succeeds, and submit reads it from Settings.
        if (TextUtils.isEmpty(token)) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this::onTokenLoaded);
        }
    }

    private void onCaptchaResponse(retrofit2.Response<String> response) {
        if (response.isSuccessful()) {
            captcha.setValue(response.body());
        }
    }

    private void onTokenLoaded(InstanceIdResult instanceIdResult) {
        token = instanceIdResult.getToken();
        Settings.setToken(token);
    }

    private void onSubmitStarted(Disposable disposable) {
        state.setValue(FEEDBACK_SENDING);
    }

    /**
     * Success needs a 2xx status, a non-null body and done set to true; the name is then saved for
     * the next prefill and state becomes SUCCESS. Anything else becomes VALIDATION. Retrofit gives
     * a null body for a non-2xx status, so an HTTP error shows no message. Example: messages ["a",
     * "b"] become one toast reading "a\nb".
     */
    private void onFeedbackResponse(String name, retrofit2.Response<FeedbackResponse> response) {
        if (response.isSuccessful() && response.body() != null && response.body().done) {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .logEvent("feedback", null);
            Settings.setUserName(name);
            state.setValue(FEEDBACK_SUCCESS);
        } else {
            state.setValue(FEEDBACK_VALIDATION);
            if (response.body() != null && response.body().messages != null) {
                message.setValue(TextUtils.join("\n", response.body().messages));
            }
        }
    }

    /**
     * Request failures and the 5000 ms limit land here. The generic error is queued here, once per
     * failure, so a recreated activity that gets ERROR again does not show it again.
     */
    private void onSubmitFailed(Throwable error) {
        state.setValue(FEEDBACK_ERROR);
        message.setValue(CityBusApplication.getInstance().getString(R.string.feedback_error));
    }

    //
    // ViewModel
    //

    @Override
    protected void onCleared() {
        // Cancels a captcha fetch or a send still running when the view model is cleared, so no
        // callback touches LiveData afterwards.
        disposables.dispose();
        super.onCleared();
    }

    /**
     * doOnSubscribe fires on the caller's thread as soon as subscribe is called, so SENDING is set
     * at once, before the request starts on the io scheduler. Each call adds a new request to
     * disposables.
     */
    public void submit(final String name, String email, String text) {
        disposables.add(
                api.sendFeedback(name, email, text, (int) Settings.getCityId(), captcha.getValue(), Settings.getToken())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::onSubmitStarted)
                        .subscribe(response -> onFeedbackResponse(name, response), this::onSubmitFailed)
        );
    }
}
