/*
 * A subscription screen that shows a price and starts a Play Billing purchase for the product held
 * in MainFragment. It reads MainFragment.skuDetails and MainFragment.billingClient directly, so
 * both must be set before this fragment is created or subscribe is called. Tapping the privacy or
 * terms text opens a policy document in an embedded WebView. The back key closes that view before
 * it leaves the fragment.
 */
package Fragments;

import Interfaces.OnBackPressedFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingFlowParams;
import com.seldelio.dapirpi.R;

public class SubscribeFragment extends Fragment implements OnBackPressedFragment {

    private static final String TAG = "MainFragment";
    View view;
    public static boolean started = false;

    public static boolean isOnTop;

    TextView main_name_tv;
    Activity mContext;

    public SubscribeFragment() {

    }

    private WebView approve_terms_webview;
    static final String TERMS_URL = "http://app.example/MiniHome-mobile%20privacy-policy.pdf";
    static final String PRIVACY_URL = "http://app.example/MiniHome-mobile%20privacy-policy.pdf";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.subscribe_fragment_, container, false);
        mContext = getActivity();
        approve_terms_webview = (WebView) view.findViewById(R.id.approve_terms_webview);
        // JavaScript and a WebChromeClient are configured before any page is loaded; the document
        // viewer page loaded on tap runs in this WebView.
        approve_terms_webview.getSettings().setJavaScriptEnabled(true);
        approve_terms_webview.setWebChromeClient(new WebChromeClient());
        TextView subscribe_price_tv = view.findViewById(R.id.subscribe_price_tv);
        // Throws if MainFragment.skuDetails is still null when the view is created.
        subscribe_price_tv.setText(MainFragment.skuDetails.getPrice());


        view.findViewById(R.id.rsubscribe_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribe();

            }
        });
        view.findViewById(R.id.subscribe_privecy_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the policy document through an online document viewer and shows the
                // WebView over the screen; the terms text below loads the same address.
                approve_terms_webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=http://app.example/MiniHome-mobile%20privacy-policy.pdf");
                approve_terms_webview.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.subscribe_tems_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                approve_terms_webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=http://app.example/MiniHome-mobile%20privacy-policy.pdf");
                approve_terms_webview.setVisibility(View.VISIBLE);
            }
        });
        return view;

    }

    /**
     * Builds the billing flow parameters from the shared skuDetails and launches the purchase
     * screen from the hosting activity. The purchase outcome is delivered to the billing client's
     * purchases listener.
     */
    public void subscribe() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(MainFragment.skuDetails)
                .build();
        MainFragment.billingClient.launchBillingFlow(mContext, flowParams).getResponseCode();
    }

    /**
     * Consumes the back press only to hide a visible WebView, returning true; otherwise it returns
     * false and leaves back handling to the caller.
     */
    @Override
    public boolean onBackPressedFragment() {
        if (approve_terms_webview.getVisibility() == View.VISIBLE) {
            approve_terms_webview.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // A static flag shared by all instances, cleared on pause and set on resume.
        isOnTop = false;
        super.onPause();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        isOnTop = true;
        super.onResume();
    }
}
