/*
 * Runs the main screen. It loads the user's devices into a list of ports and sends each port
 * command either through the server or straight to the device's address on the device's own Wi-Fi.
 * It also runs a side drawer for notification hours, a monthly subscription, beacon proximity with
 * a saved RSSI, local mode and logout. Device data flows from LocalData and DataApi.devicesByUser
 * into the shared DataApi.devices list, which setList hands to the adapter and updateDevice
 * patches after each command. A tap goes to broadcastMessage, which prepares Wi-Fi, then to
 * broadcastMessageDo, which checks schedule limits and picks the local or server path by port
 * type; a failed server command keeps its error in localModeTryError and is retried once locally.
 */
package Fragments;

import Adapters.DevicePortsAdapter;

import Interfaces.ISelected;
import Interfaces.OnBackPressedFragment;
import Interfaces.OnRespons;

import Model.Device;
import Model.Port;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import privaTor.ForegroundScanService;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.raltalin.timeParse.TimeParse;
import com.seldelio.dapirpi.App;
import com.seldelio.dapirpi.DataApi;
import com.seldelio.dapirpi.LocalData;
import com.seldelio.dapirpi.MainActivity;
import com.seldelio.dapirpi.R;
import com.seldelio.dapirpi.WifiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnBackPressedFragment so that a back press first closes an open drawer before the
 * activity handles it.
 */
public class MainFragment extends Fragment implements OnBackPressedFragment {

    private static final String TAG = "MainFragment";
    /**
     * Product id queried from the billing service for its details, and matched against owned
     * purchases to decide whether the user is subscribed.
     */
    public static final String MONTHLY_SUBSCRIPTION = "minihome_monthly";
    public static final int NO_INTERNET_FRAGMENT = 11;
    DevicePortsAdapter devicePortsAdapter;
    ListView main_device_port_listview;
    public Activity mContext;
    TextView main_user_hello_tv, no_devices_tv;
    ImageView main_user_iv;
    ImageButton main_menu_ib;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerListener;
    public Switch menu_lnotification_switch, menu_proxsimity_switch, menu_local_mood_switch;
    TextView  menu_proxsimity_rssi_tv, menu_proxsimity_rssi_saved_tv;
    View menu_unlock_btn, menu_notification_on_rel, menu_rssi_btn, menu_proximity_on_rel;
    /**
     * Static, and replaced on every subscribeCheck call. subscribe() launches its flow with
     * whichever client and product details the latest check left in these two fields, so a check
     * must have connected and loaded details first.
     */
    public static BillingClient billingClient;
    public static SkuDetails skuDetails;
    View view;
    /**
     * Set true only when a billing query or purchase update finds the monthly purchase. It is sent
     * along with the notification settings so the server learns the subscription state.
     */
    boolean subscribed = false;
    public static OnRespons onResponsNoInternet;
    /**
     * Set when the drawer opens by swipe or by the menu button, and cleared by closeMenu. The back
     * handler and the drawer touch listener both decide what to do from it.
     */
    boolean isDrawerOpen = false;
    /**
     * Static flag set in onResume and cleared in onPause, so other classes can tell whether this
     * screen is in the foreground.
     */
    public static boolean isOnTop;
    /**
     * Collects the tags of the hidden edit-mode views pressed within one gesture; the touch
     * listener below builds and clears it.
     */
    protected String editResulat = "";
    /**
     * Shared by the two hidden views that setUp2FingersForSetup tags "1" and "2". Each finger-down
     * appends the touched view's tag, and a lift clears the string. Pressing the second view while
     * the first is still held gives "1" then "12", which reaches two characters, opens the
     * cellular password dialog and starts over. Returning true consumes each event so the view
     * keeps receiving the rest of the gesture.
     */
    View.OnTouchListener onrelese = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                editResulat = "";
                Log.e("YOSI_QB", "openDialog ACTION_UP editResulat:" + editResulat);
            } else
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                editResulat += v.getTag().toString();
                if (editResulat.length() >= 2) {
                    Log.e("YOSI_QB", "BuildingFragment ACTION_DOWN editResulat.length() >= 2 to-->DialogCellularPassword");
                    new DialogCellularPassword((MainActivity) mContext).show();
                    editResulat = "";
                }
            }
            return true;
        }

    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is cached in a field. When the fragment's view is created again, the
        // old view is returned as is and none of the setup below runs a second time, so listeners
        // and menu state from the first creation are kept.
        if (view != null) return view;

        view = inflater.inflate(R.layout.main_fragment, container, false);
        mContext = getActivity();

        // The offset is in milliseconds and is logged together with whole hours; for example,
        // 7200000 ms converts to 2.
        long offset = App.getTimeZoneOffset();
        Log.d("GMT offset is %s hours", offset + "  |"+ TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS) + " ");

        main_device_port_listview = (ListView) view.findViewById(R.id.main_device_port_listview);

        main_user_hello_tv = (TextView) view.findViewById(R.id.main_user_hello_tv);
        main_user_iv = (ImageView) view.findViewById(R.id.main_user_iv);
        main_menu_ib = (ImageButton) view.findViewById(R.id.main_menu_ib);
        no_devices_tv = (TextView) view.findViewById(R.id.no_devices_tv);

        // A registered user with a stored name is greeted by name; a guest, or a user whose stored
        // name is empty, gets the guest greeting.
        if (!LocalData.getUserName().equals("") && !LocalData.getIsGuest()) {
            main_user_hello_tv.setText(getString(R.string.hello) + "\n" + LocalData.getUserName());
        } else {
            main_user_hello_tv.setText(getString(R.string.hello_guest));
        }
        DataApi.registerDevice(null);
        setMenu();

        // In local mode this waits for the phone to join the Wi-Fi, then loads devices and checks
        // the subscription. On failure it shows a toast and still loads devices, setting
        // ignoreToast so that getUserData skips its own local-mode toast. Outside local mode
        // setLocalMoodState does nothing, so neither callback runs.
        setLocalMoodState(new OnRespons() {
            @Override
            public void onSuccess(Object object) {//get user data after wifi connect
                getUserData();
                subscribeCheck(false);
            }

            @Override
            public void onError(String error) {
                App.toast(getString(R.string.no_wifi_local));
                ignoreToast = true;
                getUserData();
            }
        });
        // Outside local mode, data loads at once. In local mode the Wi-Fi callback above does the
        // loading, so the list is not fetched from here as well.
        if (!LocalData.getIsLocalMode()) {
            getUserData();
        }
        // Runs even when the local-mode success callback also calls subscribeCheck, so a
        // successful local connection leads to two subscription checks.
        subscribeCheck(false);
        // Hooks up the two hidden views whose two-finger press opens the cellular password dialog.
        setUp2FingersForSetup();

        return view;
    }

    /**
     * Acts only in local mode. It calls WifiUtils.findWifi with no network name or password, hides
     * the progress indicator and the Wi-Fi alert on either result, then passes the outcome to the
     * caller's callback if one was given. Outside local mode the callback is never called.
     */
    private void setLocalMoodState(OnRespons onRespons) {
        if (LocalData.getIsLocalMode()) {
            WifiUtils.findWifi(mContext, null, null, new OnRespons() {
                @Override
                public void onSuccess(Object object) {

                    MainActivity.hideProgress();
                    App.alertWifiDismiss();
                    if (onRespons != null) {
                        onRespons.onSuccess(object);
                    }
                }

                @Override
                public void onError(String error) {
                    MainActivity.hideProgress();
                    App.alertWifiDismiss();
                    if (onRespons != null) {
                        onRespons.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Wires the drawer and every control inside it, loading each switch and time field from
     * LocalData. It must run after the view is inflated, because it looks up views in it;
     * setProximityState and setNotificationSubscribe need the views found here.
     */
    void setMenu() {
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawerLayout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Once open, the drawer is locked open so a stray swipe cannot close it. closeMenu
                // closes it, either from a back press or from a touch on the drawer layout.
                isDrawerOpen = true;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // Setting the flag here, before the open animation ends and onDrawerOpened runs, lets a
        // back press close the drawer right away.
        main_menu_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                isDrawerOpen = true;
            }
        });

        View menuView = view.findViewById(R.id.main_my_menu);
        menu_lnotification_switch = menuView.findViewById(R.id.menu_lnotification_switch);
        menu_local_mood_switch = menuView.findViewById(R.id.menu_local_mood_switch);
        menu_proxsimity_switch = menuView.findViewById(R.id.menu_proxsimity_switch);
        menu_proxsimity_rssi_tv = menuView.findViewById(R.id.menu_proxsimity_rssi_tv);
        menu_proxsimity_rssi_saved_tv = menuView.findViewById(R.id.menu_proxsimity_rssi_saved_tv);

        TextView menu_notification_from_time_tv = menuView.findViewById(R.id.menu_notification_from_time_tv);
        TextView menu_notification_to_time_tv = menuView.findViewById(R.id.menu_notification_to_time_tv);
        TextView menu_notification_save_tv = menuView.findViewById(R.id.menu_notification_save_tv);
        TextView menu_logout_tv = menuView.findViewById(R.id.menu_logout_tv);
        // Opens the setup screen in assign-only mode, which skips the Wi-Fi check in
        // setupNewDevice.
        menuView.findViewById(R.id.menu_assign_device_to_user_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupNewDevice(true);
            }
        });

        // Loaded before the listener is attached further down, so restoring the saved mode does
        // not start a Wi-Fi search.
        menu_local_mood_switch.setChecked(LocalData.getIsLocalMode());

        menu_unlock_btn = view.findViewById(R.id.menu_unlock_btn);
        menu_rssi_btn = view.findViewById(R.id.menu_rssi_btn);
        menu_notification_on_rel = view.findViewById(R.id.menu_notification_on_rel);
        menu_proximity_on_rel = view.findViewById(R.id.menu_proximity_on_rel);

        setNotificationSubscribe();

        // A true result from askPermissionBackground is taken to mean the background location
        // permission is missing. A saved proximity setting is then switched off, with two toasts
        // telling the user to turn it on again and grant the permission.
        if (MainActivity.askPermissionBackground(mContext)) {
            Log.e("MainFragment", "beaconTest startScanning askPermission return");
            if (LocalData.getProximityEnabled()) {

                Toast.makeText(mContext, "You have turn off the background location permission.", Toast.LENGTH_LONG).show();
                Toast.makeText(mContext, "In order to use the proximity option press the proximity button again and allow location permission", Toast.LENGTH_LONG).show();

                LocalData.setProximityEnabled(false);
            }


        }

        // Set before the listener is attached, so loading the saved state does not trigger a
        // permission request or a scan change.
        menu_proxsimity_switch.setChecked(LocalData.getProximityEnabled());

        menu_proxsimity_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning proximity on asks for background location first. When a request is
                // started, the switch flips back off, which runs this listener again with false
                // and stores proximity as disabled. The user must toggle again after granting the
                // permission.
                if (isChecked) {
                    if (((MainActivity) mContext).askPermissionLocationBackground()) {
                        menu_proxsimity_switch.setChecked(false);
                        return;
                    }
                }
                LocalData.setProximityEnabled(isChecked);

                // Once stored, an enabled setting triggers a GPS check, and setProximityState
                // starts or stops scanning to match.
                if (LocalData.getProximityEnabled()) {
                    App.checkGPS(mContext);
                }
                setProximityState();
            }
        });
        menu_rssi_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The live field shows "-" when no beacon is seen, and an empty or "-" field means
                // there is nothing to save. Otherwise its text is parsed, so "-67" is stored as
                // the threshold -67.
                if (menu_proxsimity_rssi_tv.length() == 0
                        || menu_proxsimity_rssi_tv.getText().toString().equals("-")) {
                    return;
                }
                LocalData.setRSSI(Integer.parseInt(menu_proxsimity_rssi_tv.getText().toString()));
                // The scan service's last open time is cleared and its list refreshed before the
                // saved value is shown in the menu.
                ForegroundScanService.lastOpenTime = 0;
                ForegroundScanService.sendRefreshList();
                menu_proxsimity_rssi_saved_tv.setText(LocalData.getRSSI() + "");
            }
        });
        setProximityState();
        menu_local_mood_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new mode is stored at once. When turning on and WifiUtils returns no IP, a
                // connecting alert is shown whose button only closes it.
                LocalData.setIsLocalMode(isChecked);
                if (isChecked && WifiUtils.isConnectedToThisWifiGetIp(mContext, null) == null) {
                    App.alertUserWithTitleAndMessageAndClickWifi(mContext, getString(R.string.connecting),
                            getString(R.string.connecting_to_wifi),
                            getString(R.string.cancel_and_go_not_local),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }, false);
                }
                // The same flow as at startup: devices load after the Wi-Fi is found, or a toast
                // shows and devices load anyway. When turning off, setLocalMoodState does nothing,
                // so the list is not reloaded here.
                setLocalMoodState(new OnRespons() {
                    @Override
                    public void onSuccess(Object object) {//get user data after wifi connect
                        getUserData();
                    }

                    @Override
                    public void onError(String error) {
                        App.alertWifiDismiss();
                        App.toast(getString(R.string.no_wifi_local));
                        ignoreToast = true;
                        getUserData();
                    }
                });
            }
        });
        menu_lnotification_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The notification flag is stored only for subscribers; for anyone else the switch
                // moves but nothing is saved.
                if (LocalData.getIsSubscribed()) {
                    LocalData.setIsNotificationActive(isChecked);
                }
            }
        });

        menu_notification_from_time_tv.setText(LocalData.getNotificationStartTime());
        menu_notification_from_time_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // -1 means no bound. When an end time exists, the start picker receives a bound,
                // but showTimeDialod only checks that the bound is not -1 and then compares
                // against the other field's text.
                long maxTime = -1;
                if (!menu_notification_to_time_tv.getText().toString().equals("")) {
                    maxTime = TimeParse.getDateInMillisecond(menu_notification_to_time_tv.getText().toString());
                }
                showTimeDialod(menu_notification_from_time_tv, menu_notification_to_time_tv, -1, maxTime);
            }
        });


        menu_notification_to_time_tv.setText(LocalData.getNotificationEndTime());
        menu_notification_to_time_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the start picker: when a start time exists, the end picker refuses
                // times earlier than it.
                long minTime = -1;
                if (!menu_notification_from_time_tv.getText().toString().equals("")) {
                    minTime = TimeParse.getDateInMillisecond(menu_notification_from_time_tv.getText().toString());
                }
                showTimeDialod(menu_notification_to_time_tv, menu_notification_from_time_tv, minTime, -1);
            }
        });
        menu_notification_save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one field empty is refused; both empty or both filled pass, so clearing
                // both saves an empty window.
                if ((menu_notification_from_time_tv.getText().length() == 0 && menu_notification_to_time_tv.getText().length() != 0)
                        || (menu_notification_from_time_tv.getText().length() != 0 && menu_notification_to_time_tv.getText().length() == 0)) {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missmatch), getString(R.string.end_time_after_start));
                    return;
                }
                MainActivity.hideProgress();
                // The window is saved locally, the drawer closes, and the server receives the
                // window, the active flag and the subscription state. Only a failure hides the
                // progress indicator.
                LocalData.setNotificationStartTime(menu_notification_from_time_tv.getText().toString());
                LocalData.setNotificationEndTime(menu_notification_to_time_tv.getText().toString());
                closeMenu();

                DataApi.setNotifications(
                        menu_notification_from_time_tv.getText().toString(),
                        menu_notification_to_time_tv.getText().toString(),
                        LocalData.getIsNotificationActive(),
                        subscribed,
                        new DataApi.OnResponsCallBack() {
                            @Override
                            public void onSuccess(Object object) {

                            }

                            @Override
                            public void onError(String error) {
                                MainActivity.hideProgress();
                            }
                        });

            }
        });

        // While the drawer is open, any touch on the drawer layout closes it through closeMenu.
        // Returning false leaves the event to normal handling.
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float density = getResources().getDisplayMetrics().density;
                Log.d("dd", "CreateMenuAdapter onTouch density: " + density);
                if (isDrawerOpen) {
                    float x = event.getX();
                    float y = event.getY() - (150 * density);

                    MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());

                    closeMenu();
                }
                return false;
            }
        });

        // After the user confirms, the Firebase instance id and token are deleted and a new token
        // is requested on a background thread, because the delete calls block and can throw
        // IOException. Meanwhile local data is cleared and the screen is replaced by registration,
        // without waiting for the thread.
        menu_logout_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.alertUserWithTitleAndMessageAndClick(mContext, getString(R.string.confirm), getString(R.string.logout_sure), "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                try {
                                    FirebaseInstanceId.getInstance().deleteToken(LocalData.getRegistrationId(), "FCM");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Stores a fresh token when one arrives, so push registration
                                    // has an id again after logout.
                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            String refreshedToken = instanceIdResult.getToken();
                                            LocalData.storeRegistrationId(refreshedToken);
                                            Log.d("pushTest", "App token refreshed");
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        LocalData.reset();
                        App.getViewManager().remove(MainFragment.this);
                        App.getViewManager().goToRegisterFragment();
                    }
                });

            }
        });

        // For the Hebrew locale the children of the hours row are put in reverse order. Each pass
        // removes the child at i and reinserts it at position 0: A,B,C stays A,B,C after the first
        // pass, becomes B,A,C, then C,B,A.
        ViewGroup layout = view.findViewById(R.id.hour_lin);
        if (getString(R.string.lang).equals("he")) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                layout.removeViewAt(i);
                layout.addView(child, 0);
            }
        }
    }

    /**
     * Shows the live RSSI of the last beacon seen, or "-" when none is seen. The RSSI save button
     * treats "-" as nothing to save.
     */
    public void setProximityStateUpdate(IBeaconDevice lastIBeaconDevice) {
        if (lastIBeaconDevice == null) {
            menu_proxsimity_rssi_tv.setText("-");
            return;
        }
        menu_proxsimity_rssi_tv.setText(lastIBeaconDevice.getRssi() + "");
    }

    /**
     * Shows the live RSSI and overwrites the saved-RSSI field with the beacon's UUID, major and
     * minor. The saved number therefore stays hidden until setProximityState or a save writes it
     * back.
     */
    public void setProximityStateUpdateTempAll(IBeaconDevice iBeaconDevice) {
        if (iBeaconDevice == null) {
            menu_proxsimity_rssi_tv.setText("-");
            return;
        }
        menu_proxsimity_rssi_tv.setText(iBeaconDevice.getRssi() + "");
        menu_proxsimity_rssi_saved_tv.setText("uuid: " + iBeaconDevice.getProximityUUID() + " major: " + iBeaconDevice.getMajor() + " minor: " + iBeaconDevice.getMinor());
    }

    /**
     * When proximity is enabled it shows the proximity panel and starts the beacon scan; otherwise
     * it hides the panel and stops scanning. A saved RSSI of 0 counts as unset and leaves the
     * field as it is.
     */
    public void setProximityState() {

        if (LocalData.getProximityEnabled()) {
            menu_proximity_on_rel.setVisibility(View.VISIBLE);
            App.initScan();
        } else {
            menu_proximity_on_rel.setVisibility(View.GONE);
            App.stopScan();
        }

        if (LocalData.getRSSI() != 0) {
            menu_proxsimity_rssi_saved_tv.setText(LocalData.getRSSI() + "");
        }

    }

    private void setNotificationSubscribe() {
        // Posted to the UI thread because billing callbacks call this as well as UI code.
        // Subscribers see the notification settings; others see only the unlock button.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu_lnotification_switch.setChecked(LocalData.getIsNotificationActive());
                if (LocalData.getIsSubscribed()) {
                    menu_unlock_btn.setVisibility(View.GONE);
                    menu_notification_on_rel.setVisibility(View.VISIBLE);
                } else {
                    menu_unlock_btn.setVisibility(View.VISIBLE);
                    menu_notification_on_rel.setVisibility(View.GONE);
                    // The unlock button runs a check with subscribeDo true, which opens the
                    // subscription screen when no active purchase is found.
                    menu_unlock_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.showProgress();
                            subscribeCheck(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the static billingClient and skuDetails left by the last subscribeCheck, so the product
     * details must have loaded. The result of the purchase arrives in that check's
     * onPurchasesUpdated listener.
     */
    public void subscribe() {

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(mContext, flowParams);
        MainActivity.hideProgress();
    }

    /**
     * Builds a new billing client, connects, loads the monthly product details and the owned
     * purchases, and writes the result into subscribed and LocalData before refreshing the drawer.
     * With subscribeDo true, a non-subscriber is sent to the subscription screen. With false, a
     * user stored as subscribed who no longer is gets a cancellation alert. Purchases made later
     * go through the listener set here.
     */
    public void subscribeCheck(boolean subscribeDo) {
        Log.d("subscribeTest", "subscribeCheck subscribeDo: "+subscribeDo);
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
                        Log.d("subscribeTest", "subscribeCheck onPurchasesUpdated");
                        // Only the first purchase in the update decides. PURCHASED sets
                        // subscribed, any other state clears it, and both stored flags follow. A
                        // null or empty list leaves everything unchanged.
                        if (list != null && list.size() > 0) {
                            subscribed = false;
                            if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                subscribed = true;
                            }
                            LocalData.setIsSubscribed(subscribed);
                            LocalData.setIsNotificationActive(subscribed);

                            // The new state is sent to the server together with the saved
                            // notification window before the user is told.
                            MainActivity.showProgress();
                            DataApi.setNotifications(LocalData.getNotificationStartTime(),
                                    LocalData.getNotificationEndTime(),
                                    LocalData.getIsNotificationActive(),
                                    subscribed,
                                    new DataApi.OnResponsCallBack() {
                                        @Override
                                        public void onSuccess(Object object) {

                                            MainActivity.hideProgress();

                                            String alertMsg = getString(R.string.subscribe_succsess);
                                            if (list.get(0).getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                                alertMsg = getString(R.string.subscribe_canceld);
                                            }
                                            setNotificationSubscribe();
                                            // Confirming the alert turns notifications on, goes
                                            // back through the activity and redraws the drawer.
                                            App.alertUserWithTitleAndMessageAndClick(mContext, getString(R.string.success), getString(R.string.subscribe_succsess), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    LocalData.setIsNotificationActive(true);
                                                    mContext.onBackPressed();
                                                    LocalData.setIsNotificationActive(true);
                                                    setNotificationSubscribe();

                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(String error) {
                                            MainActivity.hideProgress();
                                            App.alertOnError(error,mContext,null);
                                        }
                                    });
                        }
                    }
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // Any result other than OK ends the check here, leaving the stored subscription
                // flags unchanged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List skuList = new ArrayList<>();
                    skuList.add(MONTHLY_SUBSCRIPTION);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {

                                    // Keeps the last details returned. With a single product
                                    // requested, that is the monthly subscription, which
                                    // subscribe() later needs.
                                    for (SkuDetails skuDetail : skuDetailsList) {
                                        skuDetails = skuDetail;
                                        skuDetails.getSubscriptionPeriod();
                                    }

                                    // Read before anything changes, so a subscription that was
                                    // lost since the last run can be detected below.
                                    boolean wasSubscribed = LocalData.getIsSubscribed();
                                    boolean wasNotificationActive = LocalData.getIsNotificationActive();

                                    if (billingClient.queryPurchases(MONTHLY_SUBSCRIPTION).getPurchasesList() != null) {
                                        Iterable purchases = billingClient.queryPurchases(MONTHLY_SUBSCRIPTION).getPurchasesList();
                                        if (purchases != null) {
                                            for (Purchase purchase : (Iterable<Purchase>) purchases) {
                                                switch (purchase.getSku()) {
                                                    case MONTHLY_SUBSCRIPTION:
                                                        Log.d("subscribeTest", "subscribeCheck queryPurchases 1 found ");
                                                        LocalData.setIsSubscribed(true);
                                                        subscribed = true;
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                    // Scans owned subscriptions for the monthly product in the
                                    // PURCHASED state; a match sets both the stored flag and the
                                    // field. Within this callback subscribed is only ever set to
                                    // true, so a true from an earlier check in this fragment stays
                                    // true.
                                    List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                                    for (Purchase purchase : purchasesList) {
                                        if (purchase.getSku().equals(MONTHLY_SUBSCRIPTION) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            LocalData.setIsSubscribed(true);
                                            Log.d("subscribeTest", "subscribeCheck queryPurchases 2 found ");
                                            subscribed = true;
                                        }
                                    }

                                    // Marks the first subscribed run once; later runs find the
                                    // flag already set.
                                    if (subscribed && !LocalData.getIsFirstRunSubscribed()) {
                                        LocalData.setIsFirstRunSubscribed(true);

                                    }
                                    // When no subscription is found, both stored flags are
                                    // cleared. With subscribeDo set, the subscription screen opens
                                    // only if product details loaded; without it, a user stored as
                                    // subscribed before gets a cancellation alert.
                                    if (!subscribed) {
                                        LocalData.setIsSubscribed(false);
                                        LocalData.setIsNotificationActive(false);
                                        if (subscribeDo && skuDetails != null) {
                                            App.getViewManager().goToSubscribeFragment();
                                        }else if (!subscribeDo && wasSubscribed) {
                                            App.alertUserWithTitleAndMessageAndClick(mContext, getString(R.string.action_nedded),  getString(R.string.subscribe_canceld), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                        }

                                        //false means its not subscribed
                                        if (wasNotificationActive) {
                                            // If notifications were active before, the server gets
                                            // an empty window with both flags false, so it stops
                                            // notifying.
                                            DataApi.setNotifications("", "", false, false, null);
                                        }


                                    }
                                    // Reached after each OK setup. It hides any progress shown by
                                    // the unlock button and redraws the drawer from LocalData.
                                    MainActivity.hideProgress();

                                    setNotificationSubscribe();
                                }

                            });


                }
            }

        });
    }

    /**
     * The tags are what the shared touch listener appends, so each view adds its own character to
     * the two-finger code.
     */
    public void setUp2FingersForSetup() {
        View first = this.view.findViewById(R.id.vEditMode1);
        View second = this.view.findViewById(R.id.vEditMode2);
        first.setTag("1");
        second.setTag("2");
        first.setOnTouchListener(onrelese);
        second.setOnTouchListener(onrelese);
    }

    /**
     * Returns false when a location permission request was started or GPS is off, leaving the user
     * to try again. For a full setup, checWifi may defer: when it returns false, this method
     * returns true without navigating, and the success callback calls this method again.
     * Assign-only mode skips the Wi-Fi check and goes straight to the setup screen.
     */
    public boolean setupNewDevice(final boolean justAssign) {

        if (((MainActivity) mContext).askPermissionLocationQR(justAssign)) {
            return false;
        }
        if (!App.checkGPS(mContext)) {
            return false;
        }
        if (!(justAssign || App.checWifi(mContext, new OnRespons() {
            @Override
            public void onSuccess(Object object) {
                setupNewDevice(justAssign);
            }

            @Override
            public void onError(String error) {
            }
        }))) {
            return true;
        }

        App.getViewManager().goToSetupNewDeviceFragment(justAssign);
        return true;
    }

    /**
     * Locking closed forces the drawer shut, and unlocking right after lets it be swiped open
     * again. The flag is cleared even when there is no drawer.
     */
    void closeMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        isDrawerOpen = false;
    }

    /**
     * Opens a time picker at the current time, in the device's 12- or 24-hour style, and writes
     * the choice into editText as HH:MM. A minTime or maxTime other than -1 only turns on a
     * comparison with compareToEditText's text: as a start, a time after the end is refused; as an
     * end, a time before the start is refused.
     */
    private void showTimeDialod(TextView editText, TextView compareToEditText, long minTime, long maxTime) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        boolean is24HFormat = DateFormat.is24HourFormat(App.app);
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                // Hours and minutes are zero-padded, so hour 7 and minute 5 give "07:05", while 14
                // and 30 give "14:30".
                String hourS = "" + timePicker.getHour();
                String timeText = "" + timePicker.getMinute();
                if (timePicker.getHour() < 10) {
                    hourS = "0" + timePicker.getHour();
                }
                if (timePicker.getMinute() < 10) {
                    timeText = hourS + ":0" + timePicker.getMinute();
                } else {
                    timeText = hourS + ":" + timePicker.getMinute();
                }

                // The picked time and the other field's text are both turned into milliseconds by
                // TimeParse and then compared; a refused time leaves editText unchanged.
                if (maxTime != -1 && TimeParse.getDateInMillisecond(timeText) > TimeParse.getDateInMillisecond(compareToEditText.getText().toString())) {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missmatch), getString(R.string.end_time_after_start));
                    return;
                }

                if (minTime != -1 && TimeParse.getDateInMillisecond(timeText) < TimeParse.getDateInMillisecond(compareToEditText.getText().toString())) {
                    if (!(timeText.equals(compareToEditText.getText().toString()) && timeText.equals("00:00"))) {

                        App.alertUserWithTitleAndMessage(mContext, getString(R.string.data_missmatch), getString(R.string.start_time_after_end));
                        return;
                    }
                }

                editText.setText(timeText);
            }
        }, hour, minutes, is24HFormat);
        timePickerDialog.show();
    }

    /**
     * Always passes true, so the server fetch runs even in local mode.
     */
    public void getUserData() {
        getUserData(true);
    }

    /**
     * One-shot: Wi-Fi error handlers set it to silence the local-mode toast for the next
     * getUserData call, which then clears it.
     */
    boolean ignoreToast;

    /**
     * Starts from the device list saved in LocalData, so something can be drawn at once. With
     * flagRefresh set, or outside local mode, that copy is drawn and then the user's devices are
     * fetched, and a success redraws the list. Only flagRefresh false in local mode skips the
     * fetch and draws the saved copy alone.
     */
    public void getUserData(boolean flagRefresh) {
        if (LocalData.getIsLocalMode() && !ignoreToast) {
            App.toast(getString(R.string.you_in_local_mode));
        }
        ignoreToast = false;
        DataApi.devices = LocalData.getDevices();

        if (flagRefresh || !LocalData.getIsLocalMode()) {
            MainActivity.showProgress();
            setList();

            DataApi.devicesByUser(new DataApi.OnResponsCallBack() {
                @Override
                public void onSuccess(Object object) {
                    MainActivity.hideProgress();
                    for (int i = 0; i < DataApi.devices.size(); i++) {
                        Log.d(TAG, "devicesByUser: " + i + " :" + DataApi.devices.get(i).toString());
                    }
                    setList();
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "getUserData devicesByUser onError: " + error);
                    MainActivity.hideProgress();
                    // A failed fetch in local mode is expected, so the saved devices are drawn
                    // with no alert.
                    if (LocalData.getIsLocalMode()) {//local mode so need to load data from local data
                        DataApi.devices = LocalData.getDevices();
                        for (int i = 0; i < DataApi.devices.size(); i++) {
                            Log.d(TAG, "devicesByUser: " + i + " :" + DataApi.devices.get(i).toString());
                        }
                        setList();


                    } else {
                        // Outside local mode the error alert offers two ways on: the first
                        // callback retries the fetch, and the second switches into local mode and
                        // loads again.
                        App.alertOnErrorGoLocal(error, mContext, new OnRespons() {
                            @Override
                            public void onSuccess(Object object) {
                                getUserData();
                            }

                            @Override
                            public void onError(String error) {
                                App.toast("onError: " + error);
                            }
                        }, new OnRespons() {
                            @Override
                            public void onSuccess(Object object) {
                                LocalData.setIsLocalMode(true);
                                getUserData();
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
                    }
                }
            });
        } else {//local mode --> just use local data
            for (int i = 0; i < DataApi.devices.size(); i++) {
                Log.d(TAG, "devicesByUser: " + i + " :" + DataApi.devices.get(i).toString());
            }
            setList();
        }
    }

    /**
     * Rebuilds the adapter over the shared DataApi.devices on each call, setting its callbacks
     * afresh. Port taps go to broadcastMessage with the adapter's switch number, and add-guest
     * taps open the guest screen for that device.
     */
    private void setList() {
        MainActivity.hideProgress();
        // An empty device list shows the no-devices text; any device hides it.
        if (DataApi.devices.size() == 0) {
            no_devices_tv.setVisibility(View.VISIBLE);
        } else {
            no_devices_tv.setVisibility(View.GONE);
        }
        devicePortsAdapter = new DevicePortsAdapter(mContext, DataApi.devices);
        devicePortsAdapter.setSelectedCallback(new ISelected() {
            @Override
            public void OnSelected(Object deviceObj, int portNo) {
                Port port = (Port) deviceObj;
                broadcastMessage(port.getDevice(), port, portNo);
            }
        });
        devicePortsAdapter.setSelectedAddGuestCallback(new ISelected() {
            @Override
            public void OnSelected(Object deviceObj, int id) {
                MainActivity.showProgress();
                App.getViewManager().goToAddGuestFragment((Device) deviceObj);
            }
        });
        main_device_port_listview.setAdapter(devicePortsAdapter);
        // The activity's swipe control is enabled only when the list is at its very top, meaning
        // the first visible row is 0 and its top edge is at or below the list's top. A first row
        // scrolled up by 20 px has top -20, so swiping is turned off. An empty list counts as top
        // 0.
        main_device_port_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition =
                        (main_device_port_listview == null || main_device_port_listview.getChildCount() == 0) ?
                                0 : main_device_port_listview.getChildAt(0).getTop();
                if (firstVisibleItem == 0 && topRowVerticalPosition >= 0) {
                    MainActivity.swipe.setEnabled(true);
                } else {
                    MainActivity.swipe.setEnabled(false);
                }
            }
        });
    }
    /**
     * Entry point for a port tap, with swich 1 for open and 2 for close. In local mode, for a
     * device with a stored Wi-Fi password, it joins that network and targets the gateway address
     * before sending. Otherwise it sends directly, first dropping the device Wi-Fi if an earlier
     * local fallback left it connected.
     */
    private void broadcastMessage(final Device device, final Port portInput, final int swich) {

        // A password that is null, empty or the text "null" counts as none, and such a device goes
        // through the direct path below.
        if (LocalData.getIsLocalMode() && device.getWifi_password() != null && !device.getWifi_password().equals("") && !device.getWifi_password().equals("null")) {

            localModeTryError = null;
            // When not yet on the device's network, a connecting alert is shown. Its button turns
            // the local switch off, which stores local mode as off, and resends through the server
            // path; findWifi runs either way.
            if (WifiUtils.isConnectedToThisWifiGetIp(mContext, device.getWifi_id()) == null) {


                App.alertUserWithTitleAndMessageAndClickWifi(mContext, getString(R.string.connecting),
                        getString(R.string.connecting_to_wifi),
                        getString(R.string.cancel_and_go_not_local),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menu_local_mood_switch.setChecked(false);
                                broadcastMessage(device, portInput, swich);
                            }
                        }, false);
            }
            WifiUtils.findWifi(mContext, device.getWifi_id(), device.getWifi_password(), new OnRespons() {
                @Override
                public void onSuccess(Object object) {

                    App.alertWifiDismiss();
                    String myIp = (String) object;
                    String myNewIp = myIp.substring(0, myIp.lastIndexOf(".") + 1) + "1";
                    device.setLastIp(myNewIp);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            localModeTryError = null;
                            broadcastMessageDo(device, portInput, swich);
                        }
                    }, 200);
                }

                @Override
                public void onError(String error1) {

                    MainActivity.hideProgress();
                    App.alertWifiDismiss();

                    // A failure offers three choices: try the local path again, turn local mode
                    // off and resend through the server, or cancel.
                    App.alertUserWithTitleAndMessageAndClickWifi(mContext, getString(R.string.connecting_error), getString(R.string.connecting_to_wifi_error) + "\n" + error1, getString(R.string.try_again), getString(R.string.error_local_go_server), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            broadcastMessage(device, portInput, swich);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            menu_local_mood_switch.setChecked(false);
                            broadcastMessage(device, portInput, swich);
                        }
                    }, false);
                }


            });
        } else {

            // A non-null localModeTryError here is left over from a failed local fallback. Outside
            // local mode, when the device Wi-Fi is dropped, the send is posted 200 ms later;
            // otherwise the error is cleared and the send goes out at once.
            if (localModeTryError != null && !LocalData.getIsLocalMode() && WifiUtils.disconnectIfConnectedTo(mContext)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        localModeTryError = null;
                        broadcastMessageDo(device, portInput, swich);
                    }
                }, 200);
                return;
            }
            localModeTryError = null;
            broadcastMessageDo(device, portInput, swich);

        }
    }
    /**
     * Checks and sends the command. In local mode, or during a fallback, the device's last IP must
     * contain the phone's subnet prefix, or the Wi-Fi name must contain the device's Wi-Fi id.
     * After that the schedule limits are checked, and the port type chooses the command: 1 opens
     * or closes, 2 pulses, and 3 pulses the open or the close port.
     */
    private void broadcastMessageDo(final Device device, final Port portInput, final int swich) {

        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.getActiveNetworkInfo();

        WifiManager wifiManager = (WifiManager) App.app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String subnetPrefix = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        subnetPrefix = subnetPrefix.substring(0, subnetPrefix.lastIndexOf("."));
        String ssid = wifiInfo.getSSID();
        if (LocalData.getIsLocalMode() || localModeTryError != null) {
            // With no known IP there is nothing to send to. During a fallback the server's
            // original error is shown; in local mode, a device-not-found message.
            if (device.getLastIp().equals("")) {
                if (localModeTryError != null) {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), localModeTryError);
                } else {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), getString(R.string.device_not_found) + ".\n" + getString(R.string.device_not_found_ip));
                }
                MainActivity.hideProgress();
                return;

            } else if (!device.getLastIp().contains(subnetPrefix) && !ssid.trim().contains(device.getWifi_id())) {

                if (localModeTryError != null) {

                    App.alertOnError(localModeTryError, mContext, null);
                } else {

                    App.alertUserWithTitleAndMessageYesNo(mContext, "", mContext.getString(R.string.wifi_needed_connect),
                            mContext.getString(R.string.error_server_yes_try_again),
                            mContext.getString(R.string.settings), new OnRespons() {
                                @Override
                                public void onSuccess(Object object) {
                                    broadcastMessage(device, portInput, swich);
                                }

                                @Override
                                public void onError(String error) {

                                }
                            }, true);
                }

                MainActivity.hideProgress();
                return;
            }
        }

        MainActivity.showProgress();

        try {
            // weekDays is read as one character per day, and '0' blocks today; TimeParse's day
            // index minus one picks the character. Any exception, such as a string too short for
            // the index, skips the day check.
            int todayNo = TimeParse.getTodayIndex() - 1;
            try {
                if (device.getWeekDays().charAt(todayNo) == '0') {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), getString(R.string.cant_open_today));
                    MainActivity.hideProgress();
                    return;
                }
            } catch (Exception e) {
            }

            // The window check runs when a start date is set or both hours are set; the text
            // "null" counts as unset. Missing hours default to the whole day, 00:00 to 23:59, and
            // a missing date defaults to today. With no dates and hours 08:00 and 17:00, the
            // window runs from today 08:00 to today 17:00, so a tap at 18:10 is refused.
            if (!(device.getFromDate() == null
                    || device.getFromDate().equals("null"))
                    || !(device.getFromHour() == null
                    || device.getFromHour().equals("null")
                    || device.getToHour() == null
                    || device.getToHour().equals("null"))) {

                String fromHour = " 00:00";
                String toHour = " 23:59";

                String fromDate = TimeParse.getDateEn(System.currentTimeMillis());
                String toDate = fromDate;

                if (!(device.getFromHour() == null || device.getFromHour().equals("null") || device.getToHour() == null || device.getToHour().equals("null"))) {
                    fromHour = " " + device.getFromHour();
                    toHour = " " + device.getToHour();
                }
                if (!(device.getFromDate() == null || device.getFromDate().equals("null"))) {
                    fromDate = device.getFromDate();
                    toDate = device.getToDate();
                }

                // The leading space in each hour joins date and time into one string for
                // TimeParse. Any exception in this block, such as a date it cannot parse, lets the
                // command go ahead.
                long from = TimeParse.getMilliseconds(fromDate + fromHour);
                long to = TimeParse.getMilliseconds(toDate + toHour);

                if (from > System.currentTimeMillis() || to < System.currentTimeMillis()) {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), getString(R.string.cant_open_now));
                    MainActivity.hideProgress();
                    return;

                }
            }
        } catch (Exception e) {
        }

        if (portInput.getPortType() == 1) {
            // Tuggle
            if (LocalData.getIsLocalMode() || localModeTryError != null) {//local
                // The toggle's local path needs a stored IP; without one it stops here with a
                // device-not-found message.
                if (device.getLastIp().equals("")) {
                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), getString(R.string.device_not_found) + ".\n" + getString(R.string.device_not_found_ip));
                    MainActivity.hideProgress();
                    return;
                }
                // A successful open marks the port as state 1 and enabled, writes it into the
                // shared list and redraws the adapter.
                if (swich == 1) {

                    DataApi.OnResponsCallBack onResponsCallBack = new DataApi.OnResponsCallBack() {

                        @Override
                        public void onSuccess(Object object) {
                            MainActivity.hideProgress();
                            portInput.setState(1);
                            portInput.setEnabled(true);
                            updateDevice(device, portInput);
                            devicePortsAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String error1) {
                            MainActivity.hideProgress();

                            if (LocalData.getIsLocalMode()) {

                                // In local mode, errors end here with a message chosen by content:
                                // a timeout, the not-trustee text, or the raw error.
                                if (error1.toLowerCase().contains("timeout")) {
                                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), getString(R.string.device_not_found) + " TimeOut");
                                } else if (error1.equals(getString(R.string.not_trusstee))) {
                                    App.alertUserWithTitleAndMessage(mContext, getString(R.string.error), getString(R.string.not_trusstee) + " TimeOut");
                                } else {
                                    App.alertOnError(error1, mContext, null);
                                }
                                return;
                            }

                            // During a fallback the device Wi-Fi is dropped unless local mode is
                            // on, and the original server error is shown, with a resend that
                            // starts from broadcastMessage. Otherwise the local error is shown
                            // with the same resend.
                            if (localModeTryError != null) {
                                if (!LocalData.getIsLocalMode()) {
                                    WifiUtils.disconnectIfConnectedTo(mContext);
                                }
                                App.alertOnError(localModeTryError, mContext, new OnRespons() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        broadcastMessage(device, portInput, swich);
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                });


                            } else {
                                App.alertOnError(error1, mContext, new OnRespons() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        broadcastMessage(device, portInput, swich);
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                });
                            }
                        }
                    };
                    DataApi.RaspberryLocal.open(device.getLastIp(), portInput.getGPIO(), onResponsCallBack);
                }
                // Close mirrors open and ends in state 3. In local mode, auth failures and
                // timeouts offer a retry dialog instead of a plain alert.
                if (swich == 2) {

                    DataApi.OnResponsCallBack onResponsCallBack = new DataApi.OnResponsCallBack() {

                        @Override
                        public void onSuccess(Object object) {
                            MainActivity.hideProgress();
                            portInput.setState(3);
                            portInput.setEnabled(true);
                            updateDevice(device, portInput);
                            devicePortsAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String error1) {
                            MainActivity.hideProgress();

                            if (LocalData.getIsLocalMode()) {

                                if (error1.contains("AuthFailureError") || error1.toLowerCase().contains("timeout")) {
                                    String msg = "";
                                    if (error1.toLowerCase().contains("timeout")) {
                                        msg = "timeOut";
                                    } else if (!error1.toLowerCase().contains("timeout")) {
                                        msg = "";
                                    }
                                    App.alertUserWithTitleAndMessageYesNo(mContext, getString(R.string.error), mContext.getString(R.string.device_not_found) + " " + msg, mContext.getString(R.string.error_server_yes_try_again),
                                            mContext.getString(R.string.settings), new OnRespons() {
                                                @Override
                                                public void onSuccess(Object object) {
                                                    broadcastMessage(device, portInput, swich);
                                                }

                                                @Override
                                                public void onError(String error) {

                                                }
                                            }, true);
                                    return;

                                }
                            }

                            if (localModeTryError != null) {
                                if (!LocalData.getIsLocalMode()) {
                                    WifiUtils.disconnectIfConnectedTo(mContext);
                                }
                                App.alertOnError(localModeTryError, mContext, new OnRespons() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        broadcastMessage(device, portInput, swich);
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                });
                            } else {
                                App.alertOnError(error1, mContext, new OnRespons() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        broadcastMessage(device, portInput, swich);
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                });
                            }
                        }
                    };

                    DataApi.RaspberryLocal.close(device.getLastIp(), portInput.getGPIO(), onResponsCallBack);
                }

            } else {//server
                if (swich == 1) {
                    // Server open. On the first failure, with tryLocalIfNotFound true, the server
                    // error is stored in localModeTryError and broadcastMessageDo runs again, now
                    // taking the local path to the device's last IP. A failure after that shows
                    // the error with a resend option.
                    DataApi.broadcastMessageOpen(device, portInput, new DataApi.OnResponsCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            MainActivity.hideProgress();
                            portInput.setState(1);
                            portInput.setEnabled(true);
                            updateDevice(device, portInput);
                            devicePortsAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String error) {

                            //try on local
                            if (localModeTryError == null && tryLocalIfNotFound) {
                                localModeTryError = error;
                                broadcastMessageDo(device, portInput, swich);
                                return;
                            }
                            MainActivity.hideProgress();
                            App.alertOnError(error, mContext, new OnRespons() {
                                @Override
                                public void onSuccess(Object object) {
                                    broadcastMessage(device, portInput, swich);
                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        }
                    });
                }
                if (swich == 2) {
                    DataApi.broadcastMessageClose(device, portInput, new DataApi.OnResponsCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            MainActivity.hideProgress();
                            portInput.setState(3);
                            portInput.setEnabled(true);
                            updateDevice(device, portInput);
                            devicePortsAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String error) {

                            // The same one-time local fallback as for open; a non-null
                            // localModeTryError blocks a second retry.
                            if (localModeTryError == null && tryLocalIfNotFound) {
                                localModeTryError = error;
                                broadcastMessageDo(device, portInput, swich);
                                return;
                            }
                            MainActivity.hideProgress();
                            App.alertOnError(error, mContext, new OnRespons() {
                                @Override
                                public void onSuccess(Object object) {
                                    broadcastMessage(device, portInput, swich);
                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        }
                    });

                }
            }
        } else if (portInput.getPortType() == 2) {
            // Pulse

            if (LocalData.getIsLocalMode() || localModeTryError != null) {

                // Local pulse: opening the port marks it as state 1 and disabled, then after
                // portDelay seconds the same port is closed and marked as state 3 and enabled. A
                // portDelay of 5 schedules the close 5000 ms later. The progress indicator hides
                // as soon as the open succeeds.
                DataApi.OnResponsCallBack onResponsCallBack = new DataApi.OnResponsCallBack() {

                    @Override
                    public void onSuccess(Object object) {
                        MainActivity.hideProgress();
                        portInput.setState(1);
                        portInput.setEnabled(false);
                        updateDevice(device, portInput);
                        devicePortsAdapter.notifyDataSetChanged();
                        // The main looper is named so the delayed close and the adapter update run
                        // on the UI thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataApi.OnResponsCallBack onResponsCallBack1 = new DataApi.OnResponsCallBack() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        MainActivity.hideProgress();
                                        portInput.setState(3);
                                        portInput.setEnabled(true);
                                        updateDevice(device, portInput);
                                        devicePortsAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(String error1) {
                                        MainActivity.hideProgress();
                                        App.alertOnError(error1, mContext, null);

                                    }
                                };

                                DataApi.RaspberryLocal.close(device.getLastIp(), portInput.getGPIO(), onResponsCallBack1);

                            }
                        }, portInput.getPortDelay() * 1000);
                    }

                    @Override
                    public void onError(String error1) {
                        MainActivity.hideProgress();

                        if (LocalData.getIsLocalMode()) {

                            if (error1.contains("AuthFailureError") || error1.toLowerCase().contains("timeout")) {
                                String msg = "";
                                if (error1.toLowerCase().contains("timeout")) {
                                    msg = "timeOut";
                                } else if (!error1.toLowerCase().contains("timeout")) {
                                    msg = "";
                                }
                                App.alertUserWithTitleAndMessageYesNo(mContext, getString(R.string.error), mContext.getString(R.string.device_not_found) + " " + msg, mContext.getString(R.string.error_server_yes_try_again),
                                        mContext.getString(R.string.settings), new OnRespons() {
                                            @Override
                                            public void onSuccess(Object object) {
                                                broadcastMessage(device, portInput, swich);
                                            }

                                            @Override
                                            public void onError(String error) {

                                            }
                                        }, true);
                                return;

                            }
                        }

                        if (localModeTryError != null) {
                            if (!LocalData.getIsLocalMode()) {
                                WifiUtils.disconnectIfConnectedTo(mContext);
                            }
                            App.alertOnError(localModeTryError, mContext, new OnRespons() {
                                @Override
                                public void onSuccess(Object object) {
                                    broadcastMessage(device, portInput, swich);
                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        } else {
                            App.alertOnError(error1, mContext, new OnRespons() {
                                @Override
                                public void onSuccess(Object object) {
                                    broadcastMessage(device, portInput, swich);
                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        }
                    }
                };

                // The return keeps the server call below from also running.
                DataApi.RaspberryLocal.open(device.getLastIp(), portInput.getGPIO(), onResponsCallBack);
                return;

            }

            // Server pulse: after portDelay seconds only the local state goes back to 3 and
            // enabled; no close command is sent from here. An error follows the same one-time
            // local fallback.
            DataApi.broadcastMessageOpenPush(device, portInput, new DataApi.OnResponsCallBack() {
                @Override
                public void onSuccess(Object object) {
                    MainActivity.hideProgress();
                    portInput.setState(1);
                    portInput.setEnabled(false);
                    updateDevice(device, portInput);
                    devicePortsAdapter.notifyDataSetChanged();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            portInput.setState(3);
                            portInput.setEnabled(true);
                            updateDevice(device, portInput);
                            devicePortsAdapter.notifyDataSetChanged();
                        }
                    }, portInput.getPortDelay() * 1000);
                }

                @Override
                public void onError(String error) {

                    //try on local
                    if (localModeTryError == null && tryLocalIfNotFound) {
                        localModeTryError = error;
                        broadcastMessageDo(device, portInput, swich);
                        return;
                    }
                    MainActivity.hideProgress();
                    App.alertOnError(error, mContext, new OnRespons() {
                        @Override
                        public void onSuccess(Object object) {
                            broadcastMessage(device, portInput, swich);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });

                }
            });
        } else if (portInput.getPortType() == 3) {
            // Type 3 has separate open and close ports. For a close, the close port number is
            // placed in portNo while the request is made, and the saved number is put back in
            // every callback: portNo 5 with close port 6 sends with 6 and then returns to 5.
            int buttonNoStored = portInput.getPortNo();

            if (swich == 2) {
                portInput.setPortNo(portInput.getClosePort());
            }

            if (LocalData.getIsLocalMode() || localModeTryError != null) {
                // The GPIO is captured before sending, so the delayed close releases the same pin
                // that was opened.
                final String openedGpio = portInput.getGPIO();
                DataApi.OnResponsCallBack onResponsCallBack = new DataApi.OnResponsCallBack() {

                    @Override
                    public void onSuccess(Object object) {
                        MainActivity.hideProgress();
                        // Restored first, so the stored port number is correct before the port is
                        // written into the shared list.
                        portInput.setPortNo(buttonNoStored);//recover to big number
                        portInput.setState(1);
                        if (swich == 1) {
                            portInput.setEnabled(false);
                        } else {
                            portInput.setEnabled2(false);
                        }
                        updateDevice(device, portInput);
                        devicePortsAdapter.notifyDataSetChanged();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataApi.OnResponsCallBack onResponsCallBack1 = new DataApi.OnResponsCallBack() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        // An open ends in state 3 with the first control enabled
                                        // again; a close ends in state 4 with the second control
                                        // enabled again through setEnabled2.
                                        portInput.setState(swich == 1 ? 3 : 4);
                                        if (swich == 1) {
                                            portInput.setEnabled(true);
                                        } else {
                                            portInput.setEnabled2(true);
                                        }
                                        updateDevice(device, portInput);
                                        devicePortsAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(String error1) {
                                        MainActivity.hideProgress();
                                        App.alertOnError(error1, mContext, null);
                                    }
                                };

                                // Closes after portDelay seconds, whichever of the two ports was
                                // opened.
                                DataApi.RaspberryLocal.close(device.getLastIp(), openedGpio, onResponsCallBack1);
                            }
                        }, portInput.getPortDelay() * 1000);
                    }

                    @Override
                    public void onError(String error1) {
                        MainActivity.hideProgress();
                        portInput.setPortNo(buttonNoStored);//recover to big number

                        if (LocalData.getIsLocalMode()) {

                            if (error1.contains("AuthFailureError") || error1.toLowerCase().contains("timeout")) {
                                String msg = "";
                                if (error1.toLowerCase().contains("timeout")) {
                                    msg = "timeOut";
                                } else if (!error1.toLowerCase().contains("timeout")) {
                                    msg = "";
                                }
                                App.alertUserWithTitleAndMessageYesNo(mContext, getString(R.string.error), mContext.getString(R.string.device_not_found) + msg, mContext.getString(R.string.error_server_yes_try_again),
                                        mContext.getString(R.string.settings), new OnRespons() {
                                            @Override
                                            public void onSuccess(Object object) {
                                                broadcastMessage(device, portInput, swich);
                                            }

                                            @Override
                                            public void onError(String error) {

                                            }
                                        }, true);
                                return;

                            }
                        }
                        App.alertOnError(error1, mContext, new OnRespons() {
                            @Override
                            public void onSuccess(Object object) {
                                broadcastMessage(device, portInput, swich);
                            }

                            @Override
                            public void onError(String error) {

                            }
                        });
                    }
                };


                DataApi.RaspberryLocal.open(device.getLastIp(), portInput.getGPIO(), onResponsCallBack);

                return;
            }
            //else server mode
            DataApi.broadcastMessageOpenPush(device, portInput, new DataApi.OnResponsCallBack() {
                @Override
                public void onSuccess(Object object) {
                    MainActivity.hideProgress();
                    // Restored before the state update, so the shared list keeps the port's own
                    // number rather than the close port.
                    portInput.setPortNo(buttonNoStored);//recover to big number
                    portInput.setState(1);
                    if (swich == 1) {
                        portInput.setEnabled(false);
                    } else {
                        portInput.setEnabled2(false);
                    }
                    updateDevice(device, portInput);
                    devicePortsAdapter.notifyDataSetChanged();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            portInput.setState(swich == 1 ? 3 : 4);
                            if (swich == 1) {
                                portInput.setEnabled(true);
                            } else {
                                portInput.setEnabled2(true);
                            }
                            updateDevice(device, portInput);
                            devicePortsAdapter.notifyDataSetChanged();
                        }
                    }, portInput.getPortDelay() * 1000);
                }

                @Override
                public void onError(String error) {
                    // Restored before the local retry, so that broadcastMessageDo saves the
                    // original number again and swaps in the close port from a clean start.
                    portInput.setPortNo(buttonNoStored);//recover to big number

                    //try on local
                    if (localModeTryError == null && tryLocalIfNotFound) {
                        localModeTryError = error;
                        broadcastMessageDo(device, portInput, swich);
                        return;
                    }
                    MainActivity.hideProgress();
                    App.alertOnError(error, mContext, new OnRespons() {
                        @Override
                        public void onSuccess(Object object) {
                            broadcastMessage(device, portInput, swich);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });

                }
            });
        }

    }

    public static void broadcastMessageOpenPushLocal(Device device, Port port, final DataApi.OnResponsCallBack onResponsCallBack) {

    }
    void broadcastMessageGetStatus(final Port port){
        DataApi.broadcastMessageGetStatus(port.getDevice(), port, new DataApi.OnResponsCallBack() {
            @Override
            public void onSuccess(Object object) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Writes the changed port and device back into DataApi.devices by id. The port replaces the
     * entry with the same id inside the stored device's port list, then the device object replaces
     * the stored device. Callers redraw the adapter afterwards.
     */
    private void updateDevice(Device device, Port port) {

        for (int i = 0; i < DataApi.devices.size(); i++) {

            if (device.getId() == DataApi.devices.get(i).getId()) {

                for (int y = 0; y < DataApi.devices.get(i).getArrPorts().size(); y++) {

                    if (port.getId() == DataApi.devices.get(i).getArrPorts().get(y).getId()) {

                        DataApi.devices.get(i).getArrPorts().set(y, port);
                    }
                }
                DataApi.devices.set(i, device);
            }

        }
    }

    /**
     * The first back press closes an open drawer and reports it as handled; otherwise false lets
     * the activity go back.
     */
    @Override
    public boolean onBackPressedFragment() {
        if (isDrawerOpen) {
            closeMenu();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        isOnTop = false;
        super.onPause();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * With proximity enabled, GPS is checked each time the screen returns.
     */
    @Override
    public void onResume() {
        isOnTop = true;
        if (LocalData.getProximityEnabled()) {
            App.checkGPS(mContext);
        }
        super.onResume();
    }
    /**
     * One-shot: set it before leaving so the next onStop keeps the Wi-Fi connection; onStop then
     * clears it.
     */
    public static boolean ignoreDisconnect;
    public static boolean started;
    /**
     * When true, a failed server command is retried once through the local path.
     */
    public static boolean tryLocalIfNotFound = true;
    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen drops the device Wi-Fi unless ignoreDisconnect was set, and the flag
        // is reset either way.
        if(!ignoreDisconnect) WifiUtils.disconnectIfConnectedTo(mContext);
        ignoreDisconnect = false;
    }

    /**
     * Holds the server error from a failed command while the local retry runs. A non-null value
     * switches broadcastMessageDo to the local path and is shown instead of the local error; a new
     * send from broadcastMessage clears it.
     */
    String localModeTryError = null;

}
