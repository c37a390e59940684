/*
 * Connects LoginFragment to its inflated layout. The constructor looks up each required view by
 * id, casts it to the field's type and assigns it, then attaches listeners that forward to the
 * fragment's handler methods. The spinner's item-selected and nothing-selected events go to the
 * two server listeners, while the checkbox and login button get debounced click listeners. The
 * three views with listeners are kept in fields so unbind() can detach the listeners and null out
 * every view field; unbind() may run only once.
 */
package at.rala.untisalarm.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import at.rala.untisalarm.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), which also marks the bindings as cleared.
   */
  private LoginFragment target;

  private View loginServerView;
  private View loginWithAnonymView;
  private View loginButtonView;

  public LoginFragment_ViewBinding(LoginFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout; the text names the members
    // that need this view.
    view = Utils.findRequiredView(source, R.id.login_server, "field 'login_server', method 'listener_server_itemSelected', and method 'listener_server_noItemSelected'");
    target.login_server = Utils.castView(view, R.id.login_server, "field 'login_server'", Spinner.class);
    loginServerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
        target.listener_server_itemSelected();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        target.listener_server_noItemSelected();
      }
    });
    target.login_school = Utils.findRequiredViewAsType(source, R.id.login_school, "field 'login_school'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.login_withAnonym, "field 'login_withAnonym' and method 'listener_withAnonym'");
    target.login_withAnonym = Utils.castView(view, R.id.login_withAnonym, "field 'login_withAnonym'", CheckBox.class);
    loginWithAnonymView = view;
    // Debounced, so a rapid double tap produces a single call to the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.listener_withAnonym();
      }
    });
    target.login_user = Utils.findRequiredViewAsType(source, R.id.login_user, "field 'login_user'", TextInputEditText.class);
    target.login_password = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'login_password'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.login_button, "method 'listener_login'");
    loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.listener_login();
      }
    });
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind() throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.login_server = null;
    target.login_school = null;
    target.login_withAnonym = null;
    target.login_user = null;
    target.login_password = null;

    ((AdapterView<?>) loginServerView).setOnItemSelectedListener(null);
    loginServerView = null;
    loginWithAnonymView.setOnClickListener(null);
    loginWithAnonymView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
  }
}
