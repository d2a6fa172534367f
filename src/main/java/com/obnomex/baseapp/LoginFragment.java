/*
 * Login screen shown as a dialog that loads the configured SSO login page in a WebView and
 * intercepts its navigations. An email login redirect carries a session_id, which UserDataTask
 * turns into user data. Google and Facebook links start the native sign-in flows instead, and
 * their tokens go to loginWithSocialMedia, which posts them to the social authorization endpoint
 * and creates an account when none is linked. Both paths end by running an AsyncLoadTask with
 * SsoEntitlementCheck, whose listener hides the progress view and closes the fullscreen fragment.
 * onCreate builds the URLs and onCreateView creates the clients, so both must run before any login
 * starts.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthProvider;
import com.obnomex.p4p.AsyncLoadTask;
import com.obnomex.p4p.model.ExternalAbo;

import de.berlinerzeitung.areader.R;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseDialogFragment implements View.OnClickListener
{
    /**
     * Also used as the log tag by FacebookLoginCallback and UserDataTask.
     */
    public static final String LOG_TAG = LoginFragment.class.getSimpleName();

    /**
     * The greedy ".*" makes group 1 everything after the last '?' on the line; for "a?b?c=1" the
     * group is "c=1".
     */
    private static final Pattern queryPattern = Pattern.compile(".*\\?(.*)");

    /**
     * Content type of the JSON body posted in loginWithSocialMedia.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    static {
        MediaType.parse("plain");
    }

    /**
     * buttons added for boarding layout
     */
    protected View nextButton;
    /**
     * closeButton and nextButton are null when the inflated layout lacks them; onClick compares by
     * identity, so a null button never matches.
     */
    protected View closeButton;
    /**
     * May be null; showProgress and hideProgress then do nothing.
     */
    protected View progressView;


    /**
     * Restored in onCreate and saved in onSaveInstanceState under "mIsBoarding"; selects the
     * boarding layout, skips the transparent tablet theme and makes back finish the activity.
     */
    protected boolean isBoarding = false;
    protected WebView webView;
    /**
     * These are filled in onCreate from the SSO settings; loginUrl also decides which host gets
     * basic-auth credentials.
     */
    private String baseUrl = "";
    private String loginPath = "";
    private String loginUrl = "";
    private String userInfoPath = "";
    private String userInfoUrl = "";

    /**
     * Assigned both in startP4pLogin and by UserDataTask; the runnable posted to the main thread
     * reads the field when it runs.
     */
    AsyncLoadTask p4pTask;

    /**
     * Created in onCreateView and used by getUserData and loginWithSocialMedia.
     */
    private OkHttpClient httpClient;

    /**
     * Gets every activity result first in onActivityResult so the Facebook button's callback can
     * fire.
     */
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private GoogleSignInClient googleSignInClient;
    private Dialog appleNotSupportedDialog;

    /**
     * Ignores the result: when still attached it always hides progress and closes the fullscreen
     * fragment.
     */
    final AsyncLoadTask.Listener p4pListener = new AsyncLoadTask.Listener() {
        @Override
        public void onTaskStart(ExternalAbo lAbo) {
        }

        @Override
        public void onTaskFinish(ExternalAbo.Result lResult, ExternalAbo lAbo) {
            if(!isAdded()) return;

            hideProgress();

            getMainActivity().hideFullscreenFragment();
        }
    };

    /**
     * The overrides that only call super keep the default behaviour; the routing lives in
     * shouldOverrideUrlLoading and the auth request handler.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Order matters: a URL that matches more than one test takes the first branch, and
            // isLoginRedirect excludes "type=facebook" URLs so these reach the Facebook branch.
            if(isLoginRedirect(url)) {
                processEmailLoginRequest(url);
                // Returning true keeps the WebView from loading the intercepted URL.
                return true;
            }
            else if(url != null && url.contains("accounts.google.com")) {
                startGoogleSignIn(LoginFragment.this);
                return true;
            }
            else if(url != null && url.contains("type=facebook")) {
                clickFacebookLogin(LoginFragment.this);
                return true;
            }
            else if(url != null && url.contains("apple.com")) {
                showAppleNotSupportedDialog();
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(isLoginRedirect(url)) {
                processEmailLoginRequest(url);
                return true;
            }
            else if(url != null && url.contains("accounts.google.com")) {
                startGoogleSignIn(LoginFragment.this);
                return true;
            }
            else if(url != null && url.contains("type=facebook")) {
                clickFacebookLogin(LoginFragment.this);
                return true;
            }
            else if(url != null && url.contains("apple.com")) {
                showAppleNotSupportedDialog();
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials go only to the host of loginUrl, compared ignoring case; any other host
            // gets the default handling.
            if(isSsoHost(host)) {
                handler.proceed(MMApp.get().getSSOBasicAuthLogin(), MMApp.get().getSSOBasicAuthPass());
            }
            else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    };

    private boolean isSsoHost(String host) {
        // A null host, or a loginUrl that parses without a host, yields false, so no credentials
        // are sent.
        if(host == null || loginUrl == null) return false;
        String ssoHost = Uri.parse(loginUrl).getHost();
        return ssoHost != null && ssoHost.equalsIgnoreCase(host);
    }

    /**
     * Needs googleSignInClient from onCreateView; the result returns to onActivityResult under
     * RC_SIGN_IN.
     */
    static void startGoogleSignIn(LoginFragment loginFragment) {
        Intent signInIntent = loginFragment.googleSignInClient.getSignInIntent();
        loginFragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The click runs the Facebook login, whose result reaches FacebookLoginCallback through
     * callbackManager in onActivityResult.
     */
    static void clickFacebookLogin(LoginFragment loginFragment) {
        loginFragment.facebookLoginButton.performClick();
    }

    /**
     * Pulls session_id out of the redirect URL's query and fetches the user data on a worker
     * thread. The progress view is shown before parsing starts and hidden again without a session.
     */
    protected void processEmailLoginRequest(String msUrl) {
        if(msUrl == null || msUrl.isEmpty()) return;

        showProgress();

        String sessionId = null;
        try {
            // Get parameters from url
            Matcher m = queryPattern.matcher(msUrl);
            String query = "";
            // Without a '?' the query stays empty.
            while (m.find())
                query = m.group(1);

            Map<String, String> parameters = new LinkedHashMap<String, String>();
            // A part without '=' makes substring(0, -1) throw, so the whole parse aborts and no
            // session is found; "".split("&") yields one empty part, so a URL without a query ends
            // the same way.
            for (String parameter : query.split("&")) {
                int pos = parameter.indexOf("=");
                // A repeated key keeps its last value; "session_id=a&session_id=b" gives "b".
                parameters.put(URLDecoder.decode(parameter.substring(0, pos), "UTF-8"),
                        URLDecoder.decode(parameter.substring(pos + 1), "UTF-8"));
            }

            if (!parameters.isEmpty())
                sessionId = parameters.get("session_id");
        }
        catch (Exception e) {
            LogCat.d(LOG_TAG, "processEmailLoginRequest(), ex = " + e);
        }

        // The progress view was shown above, so it is hidden again here before giving up.
        if(sessionId == null || sessionId.isEmpty()) {
            hideProgress();
            return;
        }

        // getUserData blocks on the network, so it cannot run on the main thread.
        new Thread(new UserDataTask(this, sessionId)).start();
    }

    /**
     * Request code of the Google sign-in intent, matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the request-code check, since the Facebook login result also arrives
        // here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // Resolve the sign-in result from the returned intent
            GoogleSignInResult result;
            // The result is built from the intent extras: no data gives an internal error, a
            // missing account gives the returned status or an internal error, and a present
            // account counts as success whatever the status extra says.
            if (data == null) {
                result = new GoogleSignInResult(null, Status.RESULT_INTERNAL_ERROR);
            } else {
                Status resultStatus = (Status) data.getParcelableExtra("googleSignInStatus");
                GoogleSignInAccount resultAccount = (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount");
                if (resultAccount == null) {
                    result = new GoogleSignInResult(null, resultStatus == null ? Status.RESULT_INTERNAL_ERROR : resultStatus);
                } else {
                    result = new GoogleSignInResult(resultAccount, Status.RESULT_SUCCESS);
                }
            }

            Task<GoogleSignInAccount> task;

            GoogleSignInAccount signInAccount = result.getSignInAccount();
            if (result.getStatus().isSuccess() && signInAccount != null) {
                task = Tasks.forResult(signInAccount);
            } else {
                // A failed result becomes a task whose getResult(ApiException.class) rethrows, so
                // the catch below ends the Google flow.
                task = Tasks.forException(ApiExceptionUtil.fromStatus(result.getStatus()));
            }

            try {
                // Google Sign In was successful
                GoogleSignInAccount account = task.getResult(ApiException.class);

                // The server auth code, requested in onCreateView, is sent as "authorisationCode";
                // a null code makes loginWithSocialMedia return at once.
                String psGoogleAuthCodeToken = account.getServerAuthCode();
                loginWithSocialMedia(psGoogleAuthCodeToken, "Google", MMApp.get().getGoogleApplicationId());
            } catch (ApiException e) {
                // Google Sign In failed
                e.getStatusCode();
            } catch (Exception ex) {
                // Any other failure is only logged.
                LogCat.d(LOG_TAG, "google sign in exception: " + ex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored first because the style below and the layout in onCreateView depend on it.
        if(savedInstanceState != null)
            isBoarding = savedInstanceState.getBoolean("mIsBoarding", false);

        // super.onCreate has already set the frameless style, and this replaces its theme on
        // tablets outside boarding.
        if(isTablet() && !isBoarding) this.setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);

        baseUrl = MMApp.get().getP4PSetting("SSO", "baseUrl", "");
        loginPath = MMApp.get().getP4PSetting("SSO", "loginPath", "");
        userInfoPath = MMApp.get().getP4PSetting("SSO", "userInfoPath", "");

        // Plain concatenation adds no separator, so base "h" with path "/p" gives "h/p".
        loginUrl = baseUrl + loginPath;
        userInfoUrl = baseUrl + userInfoPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain the WebView and the Facebook button, which are used without
        // null checks.
        View view = inflater.inflate(isBoarding ? R.layout.login_fragment_boarding : R.layout.login_fragment, container, false);

        webView = (WebView) view.findViewById(R.id.login_webview);

        nextButton = view.findViewById(R.id.login_btn_next);
        if(nextButton != null) nextButton.setOnClickListener(this);

        closeButton = view.findViewById(R.id.closeBtn);
        if(closeButton != null) closeButton.setOnClickListener(this);

        progressView = view.findViewById(R.id.loginProgress);

        // Each new view starts without cached pages, form data or back history from earlier
        // logins.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollContainer(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.getSettings().setDisplayZoomControls(false);
        // The client must be set before loadUrl so the first navigations are intercepted.
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(loginUrl);


        // Google Sign In & Facebook Login & Apple Login ---------------------------------------------------------------
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        httpClient = new OkHttpClient(okHttpClientBuilder);


        // The same web client id serves both the ID token and the server auth code.
        String osGoogleClientId = getString(R.string.google_client_id);

        GoogleSignInOptions.Builder GSIOPBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        GSIOPBuilder.requestScopes(new Scope("profile"), new Scope("email") );
        GSIOPBuilder.requestIdToken(osGoogleClientId);
        GSIOPBuilder.requestServerAuthCode(osGoogleClientId);
        GSIOPBuilder.requestEmail();
        GoogleSignInOptions options = GSIOPBuilder.build();
        googleSignInClient = GoogleSignIn.getClient(getMainActivity(), options);


        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton = (LoginButton) view.findViewById(R.id.fb_login_button);
        // setFragment sends the Facebook login activity result to this fragment's
        // onActivityResult.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.setPermissions(Arrays.asList("email"));
        FacebookCallback<LoginResult> mCallback = new FacebookLoginCallback(this);
        facebookLoginButton.registerCallback(callbackManager, mCallback);



        OAuthProvider.Builder OAuthProviderBuilder = OAuthProvider.newBuilder("apple.com");
        OAuthProviderBuilder.setScopes(new RequestedScopes());
        OAuthProviderBuilder.addCustomParameter("locale", Locale.getDefault().getCountry());

        FirebaseAuth.getInstance();

        // The positive button has no listener, so it only closes the dialog.
        AlertDialog.Builder asnsAlertDialogBuilder = new AlertDialog.Builder(getContext());
        asnsAlertDialogBuilder.setMessage(R.string.ssoAppleNotSupportedMsg);
        asnsAlertDialogBuilder.setPositiveButton(R.string.ssoAppleNotSupportedButtonLabel, null);
        appleNotSupportedDialog = asnsAlertDialogBuilder.create();
        // ------------------------------------------------------------------------------------------------------------
        return view;
    }

    /**
     * Blocks on the network, so callers must be off the main thread; sends the SSO token as Basic
     * auth and the session id as Bearer in "x-authorization", and returns null for an empty id, a
     * failed response, a network error or invalid JSON.
     */
    protected JSONObject getUserData(String psSessionId) {
        if(psSessionId == null || psSessionId.isEmpty()) return null;

        JSONObject resultJSONObject = null;
        Request request = new Request.Builder()
                .url(userInfoUrl)
                .addHeader("Authorization", String.format("Basic %1$s", MMApp.get().getSSOAuthorizationToken()))
                .addHeader("x-authorization", String.format("Bearer %1$s", psSessionId))
                .build();
        try {
            Call call = httpClient.newCall(request);
            Response response = call.execute();
            if(response.isSuccessful()) {
                String responseString = response.body().string();

                resultJSONObject = new JSONObject(responseString);
            }
        } catch (Exception ex) {
            LogCat.d(LOG_TAG, "getUserData(), ex = " + ex);
        }

        return resultJSONObject;
    }

    /**
     * Callable from any thread: the change is posted to the main thread and skipped when detached
     * or without a progress view.
     */
    protected void hideProgress() {
        if(!isAdded() || progressView == null) return;
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A URL with the "auth-response" marker counts as an email redirect unless it also contains
     * "type=facebook".
     */
    protected boolean isLoginRedirect(String msUrl) {
        if(msUrl == null) return false;
        return msUrl.contains("bzepaper:auth-response") && !msUrl.contains("type=facebook");
    }

    /**
     * Called from a worker thread, so execution is posted to the main thread; psFullName must not
     * be null because of trim.
     */
    protected void startP4pLogin(String psSessionToken, String psAccountId, String psFullName, String psEmail) {
        p4pTask = new AsyncLoadTask(new SsoEntitlementCheck(psSessionToken, psAccountId, psFullName.trim(), psEmail), p4pListener);
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                p4pTask.executeOnP4PExecutor();
            }
        });
    }

    /**
     * Returns without a request if the token or application id is null or empty; psProvider must
     * not be null.
     */
    protected void loginWithSocialMedia(final String psAuthorizationToken, final String psProvider, final String psApplicationId) {
        if(psAuthorizationToken == null
                || psAuthorizationToken.isEmpty()
                || psApplicationId == null
                || psApplicationId.isEmpty()
                || psProvider.isEmpty()
        ) return;

        // Both requests block, so they run on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestBody requestBody = null;
                JSONObject resultJSONObject = null;
                JSONObject bodyJSON = new JSONObject();

                try {
                    bodyJSON.put("provider", psProvider);
                    bodyJSON.put("applicationIdentifier", psApplicationId);

                    // Facebook sends its access token; Google sends an authorisation code plus a
                    // redirect URI.
                    if(psProvider.equalsIgnoreCase("Facebook")) bodyJSON.put("accessToken", psAuthorizationToken);
                    else {
                        bodyJSON.put("authorisationCode", psAuthorizationToken);
                        bodyJSON.put("redirectURI", "https://account.publisher.example");
                    }
                } catch (JSONException jex) {
                    LogCat.e(LOG_TAG, "loginInWithSocialMedia(), ex = " + jex);
                    return;
                }

                requestBody = RequestBody.Companion.create(jsonMediaType, bodyJSON.toString());

                Request request = new Request.Builder()
                        .url(MMApp.get().getSSOSocialAuthorizationEndpoint())
                        .addHeader("X-TokenId", SsoTokenHelper.getToken())
                        .addHeader("Origin", "https://aboshop.publisher.example")
                        .addHeader("x-version", "11.11.0")
                        .post(requestBody)
                        .build();

                LogCat.d(LOG_TAG, "POST request for provider = " + psProvider);

                try {
                    Call call = httpClient.newCall(request);
                    Response response = call.execute();
                    // The body is read before the status check; a failed response leaves no result
                    // and the method ends without showing progress.
                    String responseString = response.body().string();

                    if(response.isSuccessful()) resultJSONObject = new JSONObject(responseString);
                } catch (Exception ex) {
                    LogCat.e(LOG_TAG, "loginInWithSocialMedia(), ex = " + ex);
                    return;
                }

                if(resultJSONObject == null) return;

                // Progress is shown only once the authorization request has succeeded.
                showProgress();

                // accountReference stays null for any status other than the two handled below,
                // which leads to hideProgress.
                String accountReference = null, firstName = "", surname = "", email = "";

                String status = resultJSONObject.optString("status");
                String sessionToken = resultJSONObject.optString("sessionToken");

                // A linked account gives its profile directly; an unmatched one triggers a second
                // request that creates the account under the returned session token.
                if("LinkedAccountMatch".equalsIgnoreCase(status)) {
                    try {
                        JSONObject profileJSON = resultJSONObject.getJSONObject("providerProfileDetails");

                        accountReference = profileJSON.optString("accountReference");

                        firstName = profileJSON.optString("firstName").trim();
                        surname = profileJSON.optString("surname").trim();
                        email = profileJSON.optString("emailAddress").trim();
                    } catch (Exception ex) {
                        LogCat.e(LOG_TAG, "loginInWithSocialMedia(), ex = " + ex);
                    }
                }
                else if("NoAccountMatch".equalsIgnoreCase(status)) {
                    // The empty body exists because a POST here needs a body object.
                    RequestBody requestBody2 = RequestBody.create(null, new byte[0]);
                    Request request2 = new Request.Builder()
                            .url(MMApp.get().getSSOSocialAccountCreationEndpoint())
                            .addHeader("X-TokenId", SsoTokenHelper.getToken())
                            .addHeader("X-SessionId", sessionToken)
                            .addHeader("Origin", "https://emeter.mppglobal.com")
                            .addHeader("x-version", "11.11.0")
                            .post(requestBody2)
                            .build();
                    try {
                        Call call2 = httpClient.newCall(request2);
                        Response response2 = call2.execute();

                        if(response2.isSuccessful()) {
                            String resultString2 = response2.body().string();

                            LogCat.d(LOG_TAG, "REACHED END OF SOCIAL ACCOUNT CREATION, resultString = \n" + resultString2);

                            // This reply uses "lastName" and "email", unlike "surname" and
                            // "emailAddress" in the linked-account profile.
                            JSONObject accountJSON = new JSONObject(resultString2).getJSONObject("account");
                            accountReference = accountJSON.optString("accountReference");
                            firstName = accountJSON.optString("firstName").trim();
                            surname = accountJSON.optString("lastName").trim();
                            email = accountJSON.optString("email").trim();
                        }
                    } catch (Exception ex) {
                        LogCat.e(LOG_TAG, "loginInWithSocialMedia(), ex = " + ex);
                    }
                }

                LogCat.d(LOG_TAG, status + " -> accountReference = " + accountReference);

                // optString returns "" for a missing key, so the empty check covers that case too;
                // with first name "Ann" and an empty surname the name becomes "Ann" after
                // trimming.
                if(accountReference == null || accountReference.isEmpty()) {
                    hideProgress();
                }
                else startP4pLogin(sessionToken, accountReference, firstName + " " + surname, email);
            }
        }).start();
    }

    protected void showProgress() {
        if(!isAdded() || progressView == null) return;
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // While boarding, back closes the whole activity and reports the press as handled.
        if(isBoarding) {
            // BOARDING: Finish app
            getMainActivity().finish();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == closeButton) {
            // Close login/welcome page
            getMainActivity().hideFullscreenFragment();
        }
        else if(view == nextButton) {
            // BOARDING: Continue to the tutorial
            getMainActivity().showTutorialFragment(true, 0);
            // The boarding flag is set only after the tutorial has been requested.
            MMApp.get().setBoardingDone(true);
            super.hideKeyboard(getView());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the soft keyboard for the WebView when the dialog goes away.
        getMainActivity().hideKeyboard(webView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putBoolean("mIsBoarding", isBoarding);
    }

    protected void showAppleNotSupportedDialog() {
        // The dialog exists only after onCreateView, so earlier calls do nothing.
        if(appleNotSupportedDialog != null) appleNotSupportedDialog.show();
    }
}
