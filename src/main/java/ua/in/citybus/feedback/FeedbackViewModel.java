package ua.in.citybus.feedback;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.m;
import android.text.TextUtils;

import c.c.c_2;
import c.c.e;
import c.c.f;
import c.c.o;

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
import ua.in.citybus.networking.ApiClientFactory;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.ValueLiveData;

/**
 * Keeps the form state, errors and server session in a ViewModel. Construction fetches a captcha,
 * and fetches a token when none is stored.
 */
public class FeedbackViewModel extends ViewModel {
    public static final int FEEDBACK_INIT = 0;
    public static final int FEEDBACK_SENDING = 1;
    public static final int FEEDBACK_SUCCESS = 200;
    public static final int FEEDBACK_VALIDATION = 400;
    public static final int FEEDBACK_ERROR = 500;

    private final FeedbackApi api;
    private String sessionCookie;
    private CompositeDisposable disposables = new CompositeDisposable();
    private String token = Settings.getToken();

    m<String> captcha = new m<>();

    public m<String> emailError = new m<>();
    public m<String> nameError = new m<>();
    public m<String> textError = new m<>();

    public ValueLiveData<Integer> state = new ValueLiveData<>(FEEDBACK_INIT);

    public m<String> message = new m<>();

    private interface FeedbackApi {
        @f(a = "ajax.php?file=captcha")
        Observable<c.m<String>> fetchCaptcha();

        @o(a = "ajax.php?file=feedback")
        @e
        Observable<c.m<FeedbackResponse>> sendFeedback(@c_2(a = "name") String name,
                                                       @c_2(a = "email") String email,
                                                       @c_2(a = "text") String text,
                                                       @c_2(a = "city") int cityId,
                                                       @c_2(a = "captcha") String captcha,
                                                       @c_2(a = "token") String token);
    }

    private class FeedbackResponse {
        @Expose
        boolean done;

        @Expose
        List<String> messages;
    }

    /**
     * Every request carries the most recent Set-Cookie value. This keeps the feedback post in the
     * same server session as the captcha fetch. A response without Set-Cookie keeps the previous
     * value.
     */
    private Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.a();
        if (sessionCookie != null) {
            request = request.e().a("Cookie", sessionCookie).a(request.b(), request.d()).a();
        }
        Response response = chain.proceed(request);
        String cookie = response.f().a("Set-Cookie");
        if (cookie != null) {
            sessionCookie = cookie;
        }
        return response;
    }

    /**
     * Applies a 5000 ms limit and delivers on the main thread.
     */
    private static ObservableSource withTimeout(Observable s) {
        return s.d(5000L, TimeUnit.MILLISECONDS)
                .a(AndroidSchedulers.mainThread());
    }

    public FeedbackViewModel() {
        api = new ApiClientFactory("https://transit.example/")
                .createService(FeedbackApi.class, this::intercept);
        // onCaptchaResponse stores the body only when response.e() is true. Otherwise captcha
        // stays null and sending stays disabled.
        disposables.a(
                api.fetchCaptcha()
                        .b(Schedulers.b())
                        .a(AndroidSchedulers.mainThread())
                        .e(FeedbackViewModel::withTimeout)
                        .c(this::onCaptchaResponse)
        );
        // The token is fetched only when none is stored. onTokenLoaded saves it in Settings, so
        // later instances skip the fetch.
        if (TextUtils.isEmpty(token)) {
            FirebaseInstanceId.a().d()
                    .a(this::onTokenLoaded);
        }
    }

    private void onCaptchaResponse(c.m<String> response) {
        if (response.e()) {
            captcha.a(response.f());
        }
    }

    private void onTokenLoaded(InstanceIdResult instanceIdResult) {
        token = instanceIdResult.a();
        Settings.setToken(token);
    }

    /**
     * Runs when the request is subscribed, before any response, so the form is hidden while
     * sending.
     */
    private void onSubmitStarted(Disposable disposable) {
        state.a(FEEDBACK_SENDING);
    }

    /**
     * Success needs a body with done set to true. Anything else counts as VALIDATION. Server
     * messages are joined by newlines, e.g. ["a", "b"] becomes "a\nb".
     */
    private void onFeedbackResponse(String name, c.m<FeedbackResponse> response) {
        if (response.e() && response.f() != null && response.f().done) {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .logEvent("feedback", null);
            Settings.setUserName(name);
            state.a(FEEDBACK_SUCCESS);
        } else {
            state.a(FEEDBACK_VALIDATION);
            if (response.f() != null && response.f().messages != null) {
                message.a(TextUtils.join("\n", response.f().messages));
            }
        }
    }

    /**
     * Request failures and the 5000 ms limit land here, and the activity then shows its generic
     * error.
     */
    private void onSubmitFailed(Throwable error) {
        state.a(FEEDBACK_ERROR);
    }

    //
    // ViewModel
    //

    @Override
    protected void onCleared() {
        disposables.c();
        super.onCleared();
    }

    /**
     * The captcha and token are read at call time. The token comes from Settings, which
     * onTokenLoaded also writes.
     */
    public void submit(final String name, String email, String text) {
        disposables.a(
                api.sendFeedback(name, email, text, 4, captcha.a(), Settings.getToken())
                        .b(Schedulers.b())
                        .a(AndroidSchedulers.mainThread())
                        .b(this::onSubmitStarted)
                        .a(response -> onFeedbackResponse(name, response), this::onSubmitFailed)
        );
    }
}
