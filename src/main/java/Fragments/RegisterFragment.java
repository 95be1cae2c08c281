/*
 * A registration screen that blocks progress until the terms are accepted, checks the phone number
 * format, then validates the phone and auth code through DataApi. A successful validation stores
 * the code as the user password and at once registers the device. The app then moves to the main
 * fragment and the activity asks for permissions. The index field tracks the step: it starts at
 * INDEX_LOGIN_AUTH and moves to INDEX_REGISTER once validation succeeds, which turns off the phone
 * check on later presses of Next.
 */
package Fragments;

import Interfaces.OnRespons;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.DataApi;
import com.seldelio.dapirpi.LocalData;
import com.seldelio.dapirpi.MainActivity;
import com.seldelio.dapirpi.R;

public class RegisterFragment extends Fragment implements View.OnClickListener {



    public static final int INDEX_LOGIN_AUTH = 1;
    public static final int INDEX_REGISTER = 2;
    public static final int INDEX_REGISTER_DO = 3;
    public static final int INDEX_FINISH = 4;
    public static final String  TAG = "RegisterFragment";
    int type = 0;
    /**
     * Only INDEX_LOGIN_AUTH and INDEX_REGISTER are assigned or tested in this class.
     */
    int index = INDEX_LOGIN_AUTH;

    LinearLayout register_field_auth_code_lin, register_field_phone_lin, register_field_data_lin;
    Button register_resend_code_btn;
    Spinner register_country_code_spinner;
    CheckBox register_terms_cb;
    Activity mContext;
    /**
     * Holds the string returned by a successful validation; it is copied into the code field only
     * in debug builds.
     */
    String dataCode="";
    EditText  register_name_ed, register_phone_ed, register_auth_code_ed;
    TextView register_country_code_ed;
    View thisView;
    private WebView approve_terms_webview;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        thisView = inflater.inflate(
                R.layout.regestery_fragment, container, false);

        register_name_ed = (EditText) thisView.findViewById(R.id.register_name_ed);
        register_phone_ed = (EditText) thisView.findViewById(R.id.register_phone_ed);
        register_auth_code_ed = (EditText) thisView.findViewById(R.id.register_auth_code_ed);
        register_field_auth_code_lin = (LinearLayout) thisView.findViewById(R.id.register_field_auth_code_lin);
        register_field_phone_lin = (LinearLayout) thisView.findViewById(R.id.register_field_phone_lin);
        register_field_data_lin = (LinearLayout) thisView.findViewById(R.id.register_field_data_lin);
        approve_terms_webview = (WebView) thisView.findViewById(R.id.approve_terms_webview);
        // The privacy-policy link is built as an HTML anchor and appended, after a space, to the
        // term_click_text string. Html.fromHtml turns it into a link span, and LinkMovementMethod
        // lets taps on that span open it.
        String TERMS_URL = "<a href=\"http://policy.example/app-mobile-privacy-policy.doc\">" + getString(R.string.term_click_text_Privacy) + "</a>";
        String TERMS_URL_Text = getString(R.string.term_click_text);
        TERMS_URL_Text = TERMS_URL_Text + " " + TERMS_URL;
        TextView register_terms_tv = thisView.findViewById(R.id.register_terms_tv);
        register_terms_tv.setMovementMethod(LinkMovementMethod.getInstance());
        register_terms_tv.setText(Html.fromHtml(TERMS_URL_Text));
        register_terms_tv.setMovementMethod(LinkMovementMethod.getInstance());
        register_terms_tv.setVisibility(View.VISIBLE);

        register_terms_cb = (CheckBox) thisView.findViewById(R.id.register_terms_cb);
        // Once the terms are recorded as read, the box is shown checked and locked so it cannot be
        // unchecked.
        if (LocalData.getIsReadTerms()){
            register_terms_cb.setClickable(false);
            register_terms_cb.setChecked(true);
        }
        // Any tap records the terms as read, even one that unchecks the box; it then hides the
        // keyboard and locks the box in its current state.
        register_terms_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalData.setIsReadTerms(true);
                App.keyboardDown(mContext);
                register_terms_cb.setClickable(false);
            }
        });

        ((Button) thisView.findViewById(R.id.register_next_btn)).setOnClickListener(this);

        App.keyboardUpDelay(register_phone_ed,mContext);
        return thisView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.register_next_btn) {
            nextBtn();
        }
    }

    /**
     * The checks run in order, and the first failure shows an alert and returns. They are: terms
     * read, then phone format (only on the first step), then a non-empty auth code.
     * authenticationUser is called only when all of them pass.
     */
    private void nextBtn() {
        if (!LocalData.getIsReadTerms()){
                // Underlines the checkbox label and makes sure it is visible, to point the user at
                // it.
                register_terms_cb.setPaintFlags(register_terms_cb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                register_terms_cb.setVisibility(View.VISIBLE);
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.cannot_proceed), getString(R.string.must_read_terms));
            return;
        }
        if (index == INDEX_LOGIN_AUTH) {
            Log.d(TAG, "nextBtn INDEX_LOGIN_AUTH ");
            // Rejects numbers shorter than 9 characters or not starting with "05", so "0512" and
            // "1234" both fail this check.
            if (register_phone_ed.length() < 9 || !register_phone_ed.getText().toString().startsWith("05")) {
                App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_wrong), getString(R.string.phone_not_valid));
                return;
            }
        }
        // Applies on every step, so a press after validation still needs at least one character in
        // the code field.
        if (register_auth_code_ed.length() < 1) {
            App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_wrong), getString(R.string.auth_code_not_valid));
            return;
        }
        authenticationUser(register_phone_ed.getText().toString(), register_auth_code_ed.getText().toString());
    }

    /**
     * The phone text is sent as cellular and the auth code as password.
     */
    private void authenticationUser(final String cellular, final String password) {
        MainActivity.showProgress();
        DataApi.validatUser(cellular, password, new DataApi.OnResponsCallBack() {
            @Override
            public void onSuccess(Object object) {
                MainActivity.hideProgress();
                index = INDEX_REGISTER;
                LocalData.setUserPassword(password);
                dataCode = (String) object;
                if (App.isDebug) {
                    register_auth_code_ed.setText(dataCode);
                }
                registrer(register_phone_ed.getText().toString(), register_name_ed.getText().toString());
            }

            @Override
            public void onError(String error) {
                MainActivity.hideProgress();
                App.alertOnError(getString(R.string.not_register), mContext, new OnRespons() {
                    @Override
                    public void onSuccess(Object object) {
                        authenticationUser(cellular, password);
                    }

                    @Override
                    public void onError(String error) {


                    }
                });

            }
        });
    }


    /**
     * Registers the phone with DataApi.registerDevice. On success it marks the user as registered,
     * opens the main fragment and asks MainActivity for permissions, so mContext must be a
     * MainActivity.
     */
    private void registrer(String phone,   String name) {
        MainActivity.showProgress();
         DataApi.registerDevice(phone,  new DataApi.OnResponsCallBack() {
             @Override
             public void onSuccess(Object object) {
                 MainActivity.hideProgress();
                 LocalData.setIsRegister(true);
                 App.getViewManager().goToMainFragment();
                 ((MainActivity)mContext).askPermission();

             }

             @Override
             public void onError(String error) {
                 MainActivity.hideProgress();
                 App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), error);
                 // In debug builds a failed registration still sets the registered flag and opens
                 // the main fragment, but askPermission is not called.
                 if (App.isDebug){
                     LocalData.setIsRegister(true);
                     App.getViewManager().goToMainFragment();

                 }

             }
         });
    }

}
