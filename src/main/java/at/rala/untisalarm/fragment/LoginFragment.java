/*
 * Shows and handles the login form: the server spinner, school, anonymous checkbox, user and
 * password fields. onCreateView binds the views, fills the spinner from UntisAlarmApp.servers and
 * restores the last server, school, user and password from shared preferences. Pressing the login
 * button validates the form, and if no check failed, login() saves the entered values, sends an
 * authentication request for the school and waits behind a non-cancelable progress dialog. A valid
 * answer stores a JSESSIONID cookie and a logged-in flag and swaps in the settings fragment, while
 * an error answer shows an alert dialog instead.
 */
package at.rala.untisalarm.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import at.rala.untis.model.Authentication;
import at.rala.untis.model.general.Error;
import at.rala.untis.params.AuthenticateParams;
import at.rala.untis.service.LogResponseCallback;
import at.rala.untis.service.Request;
import at.rala.untis.service.SingleResponse;
import at.rala.untis.service.UntisService;
import at.rala.untisalarm.MainActivity;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;

import retrofit2.Call;
import retrofit2.Response;

public class LoginFragment extends Fragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Its item positions are indexes into UntisAlarmApp.servers, which both server listeners and
     * login() rely on when they read the selected server back.
     */
    @BindView(R.id.login_server)
    protected Spinner login_server;

    @BindView(R.id.login_school)
    protected TextInputEditText login_school;

    @BindView(R.id.login_withAnonym)
    protected CheckBox login_withAnonym;

    @BindView(R.id.login_user)
    protected TextInputEditText login_user;

    @BindView(R.id.login_password)
    protected TextInputEditText login_password;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.login_title));
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = layoutInflater.inflate(
                R.layout.fragment_login,
                container,
                false
        );

        // Binding must come before any use of the annotated fields below, which are null until
        // then.
        ButterKnife.bind(this, rootView);

        ArrayAdapter<String> servers = new ArrayAdapter<>(
                rootView.getContext(),
                android.R.layout.simple_spinner_item,
                UntisAlarmApp.servers
        );

        servers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        login_server.setAdapter(servers);

        login_password.setTypeface(Typeface.DEFAULT);
        login_password.setTransformationMethod(new PasswordTransformationMethod());


        TextView with_anonym = rootView.findViewById(R.id.login_anonymInfo);
        // The info string resource holds HTML markup, which is rendered into styled text.
        with_anonym.setText(
                Html.fromHtml(
                        getString(R.string.login_withAnonym_notSupported)
                )
        );

        // Each restored value defaults to an empty string when nothing was saved yet, as before
        // the first login attempt.
        String last_server = UntisAlarmApp.sharedPreferences.getString(
                UntisAlarmApp.PREFS.SERVER.toString(),
                ""
        );

        // indexOf returns -1 for an empty or unlisted server, so a saved value missing from the
        // list selects position 0, the first server.
        int last_server_pos = UntisAlarmApp.servers.indexOf(last_server);
        login_server.setSelection(last_server_pos >= 0 ? last_server_pos : 0);

        String last_school = UntisAlarmApp.sharedPreferences.getString(
                UntisAlarmApp.PREFS.SCHOOL.toString(),
                ""
        );
        login_school.setText(last_school);

        String last_user = UntisAlarmApp.sharedPreferences.getString(
                UntisAlarmApp.PREFS.USER.toString(),
                ""
        );
        login_user.setText(last_user);

        String last_password = UntisAlarmApp.sharedPreferences.getString(
                UntisAlarmApp.PREFS.PASSWORD.toString(),
                ""
        );
        // login() only overwrites this entry when a non-empty password was entered, so an earlier
        // password survives an attempt with an empty field.
        login_password.setText(last_password);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called on every start, not only on first creation, with null as its second argument.
        UntisAlarmApp.checkConnection(getContext(), null);
    }

    /**
     * Called through the spinner's item-selected listener set up in the view binding; it points
     * the shared service at the server at the newly selected position.
     */
    @SuppressWarnings("unused")
    protected void listener_server_itemSelected() {
        UntisAlarmApp.updateUntisService(
                UntisAlarmApp.servers.get(login_server.getSelectedItemPosition())
        );
    }

    /**
     * Nothing-selected is handled like a selection, re-reading whatever position the spinner
     * reports.
     */
    @SuppressWarnings("unused")
    protected void listener_server_noItemSelected() {
        listener_server_itemSelected();
    }

    /**
     * Handler for {@link R.id#login_withAnonym}
     */
    @SuppressWarnings("unused")
    @OnClick(R.id.login_withAnonym)
    protected void listener_withAnonym() {
        // Both fields are disabled while the box is checked and enabled again when it is cleared.
        login_user.setEnabled(!login_withAnonym.isChecked());
        login_password.setEnabled(!login_withAnonym.isChecked());

        // Checking the box writes "anonym" as the user name; clearing it leaves that text in
        // place.
        if (!login_user.isEnabled()) {
            login_user.setText("anonym");
        }
    }

    /**
     * Fills the whole form with fixed values and returns true; the server falls back to the first
     * list entry when the fixed host is not in UntisAlarmApp.servers.
     */
    protected boolean listener_login_htl3r() {
        int server_pos = UntisAlarmApp.servers.indexOf("urania.webuntis.com");
        login_server.setSelection(server_pos >= 0 ? server_pos : 0);

        login_school.setText("demoschool");

        login_withAnonym.setChecked(false);

        // The fields are re-enabled here because setChecked does not go through the checkbox's
        // click handler.
        login_user.setEnabled(true);
        login_user.setText("demoschool");

        login_password.setEnabled(true);
        login_password.setText("PASSWORD_PLACEHOLDER");

        return true;
    }

    /**
     * Handler for {@link R.id#login_button}
     */
    @SuppressWarnings("unused")
    @OnClick(R.id.login_button)
    protected void listener_login() {
        // fail collects the result of every check, so all empty fields get their error marker in
        // one pass instead of stopping at the first.
        boolean fail = false;
        // A school of only whitespace counts as empty after trim and always fails, whether
        // anonymous or not.
        if (login_school.getText() == null
            || login_school.getText().toString().trim().isEmpty()) {
            fail = true;
            login_school.setError(getString(R.string.login_errorEmpty));
        } else {
            login_school.setError(null);
        }

        // With the box checked, user and password are not validated at all.
        if (login_withAnonym.isChecked()) {
            // anonymous login is not supported by the server, so no further checks
        } else {
            // The user field is accepted when the password is blank or the user name is non-blank;
            // for example user "" with password "x" fails and is marked, while user "" with
            // password "" passes this check.
            if ((login_password.getText() != null
                 && login_password.getText().toString().trim().isEmpty())
                || (login_user.getText() != null
                    && !login_user.getText().toString().trim().isEmpty())) {
                login_user.setError(null);
            } else {
                fail = true;
                login_user.setError(getString(R.string.login_errorEmpty));
            }

            // The password is marked only when it is enabled and blank and the user name is
            // non-blank; for example user "a" with password " " fails, while a blank user leaves
            // the password unmarked.
            if ((login_user.getText() == null
                 || !login_user.getText().toString().trim().isEmpty())
                && login_password.isEnabled() //check password only if enabled
                && login_password.getText().toString().trim().isEmpty()) {
                fail = true;
                login_password.setError(getString(R.string.login_errorEmpty));
            } else {
                login_password.setError(null);
            }
        }

        // The service is switched to the selected server even when validation failed.
        UntisAlarmApp.updateUntisService(
                UntisAlarmApp.servers.get(login_server.getSelectedItemPosition())
        );

        if (!fail) {
            login();
        }
    }

    /**
     * Only called from listener_login once no check failed.
     */
    private void login() {
        String server = UntisAlarmApp.servers.get(login_server.getSelectedItemPosition());
        String school = login_school.getText() != null ? login_school.getText().toString() : "";

        String user = "";
        if (login_user.getText() != null) {
            // An empty user name is sent as "anonym", the same text the anonymous checkbox writes;
            // null text leaves the user as an empty string.
            if (login_user.getText().toString().isEmpty()) {
                user = "anonym";
            } else {
                user = login_user.getText().toString();
            }
        }

        // An empty password becomes null, so AuthenticateParams receives null and the saved
        // password is left unchanged.
        String password = null;
        if (login_password.getText() != null && !login_password.getText().toString().isEmpty()) {
            password = login_password.getText().toString();
        }

        String deviceId = UntisAlarmApp.ApiCalls.getUuid();

        // save last set values
        SharedPreferences.Editor editor = UntisAlarmApp.sharedPreferences.edit();
        editor.putString(UntisAlarmApp.PREFS.SERVER.toString(), server);
        editor.putString(UntisAlarmApp.PREFS.SCHOOL.toString(), school);
        editor.putString(UntisAlarmApp.PREFS.USER.toString(), user);
        if (password != null) {
            editor.putString(UntisAlarmApp.PREFS.PASSWORD.toString(), password);
        }
        // apply() writes to disk asynchronously, but later reads of the same preferences already
        // see the new values.
        editor.apply();

        // The school is also kept in the UntisAlarmApp.school field, apart from its copy in the
        // preferences.
        UntisAlarmApp.school = school;

        Log.d(TAG, UntisAlarmApp.getFullBaseUrl(server));

        // Called again with the same server so the request below goes through a service for
        // exactly this server.
        UntisAlarmApp.updateUntisService(server);

        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it;
        // onResponse closes it.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(),
                                                                  getString(R.string.login_title),
                                                                  getString(R.string.loading),
                                                                  true,
                                                                  false
        );
        UntisAlarmApp.setTimeout(getContext(), progressDialog);

        // The request names the authentication method from UntisService.REQUESTS and carries the
        // user, the password and the device UUID, while the school is passed separately.
        UntisAlarmApp.service.authenticate(
                school,
                new Request(
                        UntisService.REQUESTS.AUTHENTICATION.getMethod(),
                        new AuthenticateParams(user, password, deviceId)
                )
        ).enqueue(new LogResponseCallback<SingleResponse<Authentication>>() {
            @Override
            public void onResponse(
                    Call<SingleResponse<Authentication>> call,
                    Response<SingleResponse<Authentication>> response
            ) {
                // Dismissed first, so each outcome below leaves the progress dialog closed.
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body().isValid()) {
                    Log.d(TAG, response.body().getResult().toString());
                    // The session id becomes a cookie string, for example "abc" gives
                    // "JSESSIONID=abc". It is kept in memory and in the preferences next to
                    // LOGGED_IN set to true.
                    UntisAlarmApp.cookie = "JSESSIONID=" + response.body().getResult().getSessionId();

                    UntisAlarmApp.sharedPreferences.edit()
                                                   .putString(
                                                           UntisAlarmApp.PREFS.COOKIE.toString(),
                                                           UntisAlarmApp.cookie
                                                   )
                                                   .putBoolean(
                                                           UntisAlarmApp.PREFS.LOGGED_IN.toString(),
                                                           true
                                                   )
                                                   .apply();

                    // Switches to the settings screen only after the cookie has been stored.
                    goToSettings();
                } else if (response.body() != null && response.body().hasError()) {
                    // The server's own message is the default, and two known errors are replaced
                    // by localized texts.
                    Error error = response.body().getError();
                    String message = error.getMessage();

                    if (error.equals(Error.ERRORS.LOGIN_INVALID_SCHOOL_NAME.error)) {
                        message = getString(R.string.login_errorBadSchoolName);
                    } else if (error.equals(Error.ERRORS.BAD_CREDENTIALS.error)) {
                        message = getString(R.string.login_errorBadCredentials);
                    }

                    // requireContext throws if the fragment is no longer attached when the
                    // response arrives.
                    AlertDialog.Builder build = new AlertDialog.Builder(requireContext());
                    build.setTitle(R.string.login_error_title);
                    build.setMessage(message);
                    build.setPositiveButton(
                            android.R.string.ok,
                            (dialog, which) -> dialog.dismiss()
                    );
                    build.create().show();
                } else {
                    // Covers HTTP failures and bodies that are neither valid nor carry an error.
                    // They go to logResponse, then a generic message is shown in a dialog without
                    // a button.
                    logResponse(call, response);

                    AlertDialog.Builder build = new AlertDialog.Builder(requireContext());
                    build.setTitle(R.string.login_error_title);
                    build.setMessage(getString(R.string.login_errorBadData));
                    build.create().show();
                }
            }
        });
    }

    /**
     * The transaction is not added to the back stack, so pressing back does not return to the
     * login form.
     */
    private void goToSettings() {
        requireFragmentManager().beginTransaction().replace(
                R.id.container,
                new PreferenceFragment()
        ).commit();
    }
}
