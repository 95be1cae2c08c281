/*
 * Talks to an HTTP API and to gate controllers on the local network: each public method builds a
 * request, queues it on the shared Volley queue or runs it on a thread, and answers through
 * OnResponsCallBack. init or the constructor must run first: Volley calls use the static queue,
 * and RaspberryLocal.open and close read the static context. isNotError judges replies, getMsg and
 * getErrorMessages turn failures into text, and setUserData and setDevicesData copy reply data
 * into LocalData and the devices list. RaspberryLocal reaches a controller on port 8080 or over
 * MQTT, and finds one by scanning the subnet with the blocking callGet.
 */
package com.seldelio.dapirpi;

import Interfaces.OnRespons;

import Model.Device;
import Model.Pin;
import Model.Port;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so all callers share one context, one request queue, one
 * devices list and one userCode; creating an instance only resets the shared context and queue.
 */
public class DataApi {

    private static final String TAG = "DataApi";
    /**
     * Set by init or the constructor; RaspberryLocal.open and close read it to load a string
     * resource when the controller refuses a request, so it must be set before those calls can
     * fail.
     */
    public static Context context;
    /**
     * Every Volley-based method here adds to this queue; it stays null until init or the
     * constructor runs, and a request made before that throws a NullPointerException at queue.add.
     */
    public static RequestQueue queue;
    static final String URL_BASE_DEVELP = "http://dev-api.example/";
    static final String URL_BASE_PROUCTION = "http://api.example/";
    /**
     * Chosen once, when the class is initialised, from App.isDebug, so changing the flag later
     * does not switch servers. Endpoint paths such as api/checkAuth are appended directly, which
     * is why both bases end with a slash.
     */
    public static final String URL_BASE = App.isDebug ? URL_BASE_DEVELP : URL_BASE_PROUCTION;
    public static final String URL_BASE_IMAGE = URL_BASE ;

    /**
     * Rebuilt by setDevicesData from the last devicesByUser reply and holds only non-guest
     * devices. Volley delivers replies on the main thread, so the rebuild happens there.
     */
    public static ArrayList<Device> devices = new ArrayList<>();
    /**
     * Last code read by validatUser; because it is static, a reply whose data has no code key
     * passes on the value left by an earlier call.
     */
    static String userCode;
    /**
     * Must run before any request: it stores the context and creates the queue. Calling it again
     * replaces the shared queue with a new one.
     */
    public static void init(Context context){

        DataApi.context = context;
        queue = Volley.newRequestQueue(context);

    }
    /**
     * Does the same as init; the instance carries no state of its own, so constructing one only
     * resets the shared context and queue.
     */
    public DataApi(Context context){
        this.context = context;
        queue = Volley.newRequestQueue(context);
    }


    /**
     * Logs in by GET with cellular and md5 as query parameters; only the cellular part of the URL
     * is written to the log. On success the reply's data object is copied into LocalData, the
     * cellular is stored, and the user code goes to onSuccess.
     */
    public static void validatUser(final String cellular, String md5, final OnResponsCallBack responsCallBack) {
        String url = URL_BASE + "api/checkAuth?cellular="+cellular+"&password="+md5;

        Log.i(TAG, "validatUser request: " + URL_BASE + "api/checkAuth?cellular=" + cellular);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "validatUser onResponse: " + response);
                        // json stays null when the body is not JSON; the else branch then calls
                        // getMsg(null), whose outer catch turns the NullPointerException into the
                        // text error.
                        JSONObject json = null;
                        try
                        {
                            json = new JSONObject(response);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Both a parseable body and a success marker are needed:
                        // isNotError(String) only looks for substrings, so the JSON parse is what
                        // rejects a body that is not JSON.
                        if (json != null && isNotError(response)) {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                JSONObject dataJson = responseJson.getJSONObject("data");


                                // setUserData catches its own JSON errors, so a data object with
                                // missing fields still leads on to storing the cellular and
                                // calling onSuccess.
                                setUserData(dataJson);
                                LocalData.setUserCell(cellular);

                                if (dataJson.has("code")) userCode = dataJson.getString("code");
                                // A JSON null reads as the text null; both that and a never-set
                                // code become an empty string, so onSuccess always gets a non-null
                                // String.
                                if (userCode == null || userCode.equals("null")) userCode = "";
                                if (responsCallBack != null) {
                                    responsCallBack.onSuccess(userCode);
                                }
                            } catch (Exception e) {
                                // Reached for any exception, such as a missing data object; its
                                // text goes to onError.
                                if (responsCallBack != null) {
                                    responsCallBack.onError(e.toString());
                                }
                                e.printStackTrace();
                            }
                        } else {
                            if (responsCallBack != null) {
                                responsCallBack.onError(getMsg(json));
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, "validatUser onErrorResponse: " + error, error);

                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }
        });
        queue.add(req);
    }
    /**
     * Fetches the user's devices by GET with the user id in the query string; the params map is
     * built only for the log line. A successful reply's data array replaces the static devices
     * list before onSuccess gets an empty string.
     */
    public static void devicesByUser(final OnResponsCallBack responsCallBack) {
        String url = URL_BASE + "api/devicesbyuser?id="+LocalData.getUserId();
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "" + LocalData.getUserId());

        Log.i(TAG, "devicesByUser request: " + url + "  params: " + params);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Only the body length is logged, not the device data itself.
                        Log.i(TAG, "devicesByUser onResponse: " + response.length() + " characters");

                        // Any body containing success passes; one that passes but has no data
                        // array lands in the JSONException branch and reaches onError.
                        if  (isNotError(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                setDevicesData(jsonArray);
                                if (responsCallBack != null) {
                                    responsCallBack.onSuccess("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (responsCallBack != null) {
                                    responsCallBack.onError(e.toString());
                                }
                            }
                        } else if (responsCallBack != null) {
                            // The raw body is passed on as the error text, not a parsed message.
                            responsCallBack.onError(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }

            }
        });
        queue.add(req);
    }
    /**
     * Sends qr_code as a form field by POST, with getParams supplying the body. The reply counts
     * as success if isNotError passes or the body contains the &cellular marker, and onSuccess
     * then receives the raw body for the caller to parse.
     */
    public static void isDeviceSet(final String qrCode, final OnResponsCallBack responsCallBack) {

        String url = URL_BASE + "api/isDeviceSet";
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qr_code", qrCode);

        Log.i(TAG, "isDeviceSet request: " + url + "  params: " + params);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "isDeviceSet Response: " + response.toString());
                if (isNotError(response) || response.contains( "&cellular")) {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response.toString());
                    }
                } else {
                    if (responsCallBack != null) {
                        responsCallBack.onError(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "isDeviceSet Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }

        }) {

            // Volley calls getParams when it builds the form body of a POST; the map is final so
            // the anonymous subclass can return it.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        queue.add(req);
    }
    /**
     * Unlinks the current user from a device by hardware id with a form POST; the success test and
     * callback values work as in isDeviceSet.
     */
    public static void removeUserFromDevice(final String hardwareId, final OnResponsCallBack responsCallBack) {

        String url = URL_BASE + "api/removeUserFromDevice";
        final Map<String, String> params = new HashMap<String, String>();
        params.put("hardware_id", hardwareId);
        params.put("user_id", "" + LocalData.getUserId());

        Log.i(TAG, "removeUserFromDevice request: " + url + "  params: " + params);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "removeUserFromDevice Response: " + response.toString());
                if (isNotError(response) || response.contains( "&cellular")) {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response.toString());
                    }
                } else {
                    if (responsCallBack != null) {
                        responsCallBack.onError(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "removeUserFromDevice Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        queue.add(req);
    }
    /**
     * Links the device found by qr_code to the stored user id with a form POST; the success test
     * and callback values work as in isDeviceSet.
     */
    public static void assignDeviceToUser(final String qrCode, final OnResponsCallBack responsCallBack) {

        String url = URL_BASE + "api/assignDeviceToUser";
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qr_code", qrCode);
        params.put("user_id", "" + LocalData.getUserId());

        Log.i(TAG, "assignDeviceToUser request: " + url + "  params: " + params);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "assignDeviceToUser Response: " + response.toString());
                if (isNotError(response) || response.contains( "&cellular")) {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response.toString());
                    }
                } else {
                    if (responsCallBack != null) {
                        responsCallBack.onError(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "assignDeviceToUser Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        queue.add(req);
    }
    /**
     * Asks the server whether the phone's local IP and subnet mask are on the device's network.
     * Every failure path, including transport errors, calls onSuccess(null) and never onError, so
     * callers must treat null as failure.
     */
    public static void isSameNetwork(final String qrCode, final String local_ip, final String subnet_mask, final OnResponsCallBack responsCallBack) {

        String url = URL_BASE + "api/isSameNetwork";
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qr_code", qrCode);
        params.put("ip_address", local_ip);
        params.put("subnet_mask", subnet_mask);

        Log.i(TAG, "isSameNetwork request: " + url + "  params: " + params);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "isSameNetwork Response: " + response.toString());
                if (isNotError(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject rowJson = jsonObject.getJSONObject("data");
                        String network = rowJson.getString("network");
                        // last_ip is optional and stays empty when missing, while a missing
                        // network key aborts to onSuccess(null).
                        String last_ip = "";
                        try {
                             last_ip = rowJson.getString("last_ip");
                        } catch (Exception e){
                        }
                        // The answer is packed into one string: with last_ip abc and network no
                        // the callback gets abcnetwork:no; with any other network value it gets
                        // abc alone.
                        if (network.equals("no")) {
                            last_ip = last_ip + "network:no";
                        }

                        if (responsCallBack != null) {
                            responsCallBack.onSuccess(last_ip);
                        }
                    } catch (JSONException e) {
                        if (responsCallBack != null) {
                            responsCallBack.onSuccess(null);
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "isSameNetwork Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onSuccess(null);
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        queue.add(req);
    }


    /**
     * Fire-and-forget JSON POST on a new thread: there is no callback, the reply body is read into
     * result only on HTTP 200 and then dropped, and any exception is only logged with the URL.
     */
    public static void sendPost(final String urlStr, final JSONObject jsonParam) {
        new Thread(new Runnable() {
            public void run() {
                try {

                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    Log.i("JSON", jsonParam.toString());
                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.write(jsonParam.toString().getBytes("UTF-8"));

                    String result = "";
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String inputLine = "";
                    // The status check comes after getInputStream, which throws an IOException for
                    // 4xx and 5xx statuses, so such replies end in the catch block and are only
                    // logged.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            result = result + inputLine;
                        }
                    }
                    os.flush();
                    os.close();
                    Log.i(TAG, "sendPost " + String.valueOf(conn.getResponseCode()));
                    Log.i(TAG, "sendPost MSG " + conn.getResponseMessage());

                    conn.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "sendPost error " + urlStr + "  " + e.toString(), e);
                }
            }
        }).start();
    }
    /**
     * Variant with a fixed body: posts the stored user id with is_subscribed and send_notify both
     * true to api/setNotifications on its own thread, with no callback.
     */
    public static void sendPost() {
        new Thread(new Runnable() {
            public void run() {
                try {

                    URL url = new URL(URL_BASE + "api/setNotifications");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(false);
                    conn.setDoInput(true);

                    JSONObject jsonParam = new JSONObject();
                    try {
                        jsonParam.put("user_id", LocalData.getUserId());
                        jsonParam.put("is_subscribed", true);
                        jsonParam.put("send_notify", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.i("JSON", jsonParam.toString());
                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    // The body holds only a number and two booleans, so writeBytes, which keeps
                    // the low byte of each char, sends it intact.
                    os.writeBytes(jsonParam.toString());

                    String result = "";
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String inputLine = "";
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            result = result + inputLine;
                        }
                    }
                    os.flush();
                    os.close();
                    Log.i("STATUS", String.valueOf(conn.getResponseCode()));
                    Log.i("MSG", conn.getResponseMessage());

                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }



    /**
     * Saves the user's notification settings as a JSON body with user_id, is_subscribed and
     * send_notify, plus send_from and send_to when non-empty. time_from and time_to must not be
     * null, since equals is called on them. The reply is judged by isNotError(JSONObject).
     */
    public static void setNotifications(final String time_from, final String time_to, final boolean is_active, final boolean is_subscribed, final OnResponsCallBack responsCallBack) {
        String url = URL_BASE +  "api/setNotifications";
        // The offset comes from App and is only logged, converted from milliseconds to whole
        // hours; for example 7200000 ms logs as 2. It is not sent to the server.
        long timeZoneOffset = App.getTimeZoneOffset();
        Log.d("GMT offset is %s hours", TimeUnit.HOURS.convert( timeZoneOffset, TimeUnit.MILLISECONDS) + " " );

        Map<String, String> params = new HashMap<String, String>();

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("user_id", LocalData.getUserId());
            jsonParam.put("is_subscribed", is_subscribed);
            jsonParam.put("send_notify", is_active);
            // An empty string means no time window, so the key is left out rather than sent empty.
            if (!time_from.equals("")) jsonParam.put("send_from", time_from);
            if (!time_to.equals("")) jsonParam.put("send_to", time_to);

            params.put("is_subscribed", "true");
            params.put("user_id", "" + LocalData.getUserId());
            params.put("send_notify", "" + is_active);

            if (!time_from.equals("")) params.put("send_from", time_from);
            if (!time_to.equals("")) params.put("send_to", time_to);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "setNotifications postRequest Request: " + url + " params:" + jsonParam);
        // Built with a non-null body, so Volley's JsonObjectRequest sends it as a POST carrying
        // that JSON.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, jsonParam,
                    new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                Log.d(TAG, "setNotifications postRequest response=" + response);

                if  (isNotError(response)) {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response.toString());
                    }
                } else {
                    Log.e(TAG, "setNotifications Error=" + getMsg(response));
                    if (responsCallBack != null) {
                        responsCallBack.onError(getMsg(response));
                    }
                }
                }
                    }, new Response.ErrorListener()  {

                @Override
                public void onErrorResponse(VolleyError error) {
                // getErrorMessages prefers the server's reply body over the exception text, so
                // onError can show the server's own message and field errors.
                String errorStr = getErrorMessages(error);
                Log.e(TAG, "setNotifications Error=" + errorStr, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(errorStr.toString());
                }
                }
                    }) {

                    // Asks for a JSON reply and labels the body as JSON.
                    @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        return headers;
                        }
                        };
        StringRequest req = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "setNotifications stringRequest Response: " + response.toString());
                if (isNotError(response)) {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response.toString());
                    }
                } else {
                    if (responsCallBack != null) {
                        responsCallBack.onError(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "setNotifications Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * Registers a controller with the server: the body carries its hardware id (the Bluetooth_MAC
     * argument), the stored cellular, the location, the controller's timezone and local IP, and
     * the gpio_pins array. location must not be null; latitude and longitude are sent as strings,
     * and device_timezone as a number.
     */
    public static void initRpi(final String qrCode, Location location, final String Bluetooth_MAC, final String Local_IP, final JSONArray ports_array, final long device_timezone,  int rpi_version, final OnResponsCallBack responsCallBack) {
        String url = URL_BASE +  "api/initRpi";
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("hardware_id", Bluetooth_MAC);
            jsonParam.put("cellular", LocalData.getUserCell());
            jsonParam.put("lat", "" + location.getLatitude());
            jsonParam.put("lon", "" + location.getLongitude());
            jsonParam.put("device_timezone", device_timezone);
            jsonParam.put("qr_code", qrCode);
            jsonParam.put("device_ip",Local_IP);
            // ports_array is nested as a real JSON array, not as text.
            jsonParam.put("gpio_pins",ports_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "initRpi postRequest Request: " + url + " params:" + jsonParam);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, jsonParam,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "initRpi postRequest response=" + response);

                        // A success reply gives onSuccess the whole reply text; otherwise getMsg
                        // picks the most specific message it can find.
                        if  (isNotError(response)) {
                            if (responsCallBack != null) {
                                responsCallBack.onSuccess(response.toString());
                            }

                        } else {
                            Log.e(TAG, "initRpi Error=" + getMsg(response));
                            if (responsCallBack != null) {
                                responsCallBack.onError(getMsg(response));
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "initRpi Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }
        });
        queue.add(jsObjRequest);
    }
    /**
     * Asks by form POST whether the device with this qr_code has been initialised. Unlike most
     * methods here, onSuccess receives a Boolean, not a String.
     */
    public static void isRpiInit(final String qrCode, final OnResponsCallBack responsCallBack) {

        String url = URL_BASE + "api/isRpiInit";
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qr_code", qrCode);

        Log.d(TAG, "isRpiInit Response: " + url + " params: " + params);


        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "isRpiInit Response: " + response.toString());
                if (isNotError(response)) {

                    try {

                        JSONObject responseJson = new JSONObject(response);
                        JSONObject dataJson = responseJson.getJSONObject("data");


                        // max_ports is optional; when present it is stored before initialized is
                        // read, so it is kept even if that read then fails.
                        if (dataJson.has("max_ports")) LocalData.setMaxPort(dataJson.getInt("max_ports"));

                        // getBoolean accepts a JSON boolean or the strings true and false; any
                        // other value or a missing key goes to the catch.
                        boolean initialized = dataJson.getBoolean("initialized");

                        if (responsCallBack != null) {
                            responsCallBack.onSuccess(initialized);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responsCallBack != null) {
                            try {
                                // The body is parsed again to pick a message; if it is not JSON at
                                // all, the raw body becomes the error text.
                                responsCallBack.onError(getMsg(new JSONObject(response)));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                if (responsCallBack != null) {
                                    responsCallBack.onError(response);
                                }
                            }
                        }
                    }

                } else {
                    // A failing reply is reported by its getMsg message when it parses as JSON and
                    // by the raw body otherwise; the log and the callback each parse it on their
                    // own.
                    try {
                        Log.e(TAG, "isRpiInit in Error=" + getMsg(new JSONObject(response)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (responsCallBack != null) {
                        try {
                            responsCallBack.onError(getMsg(new JSONObject(response)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responsCallBack != null) {
                                responsCallBack.onError(response);
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "isRpiInit Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        queue.add(req);
    }

    /**
     * Creates a guest user for a device with a date range and optional weekday and hour limits,
     * sent as form fields by POST. cellular and name are sent as given, and the user id comes from
     * LocalData.
     */
    public static void addGuestUser(final String cellular, String name, final int rasberryId, final String fromDateStr, final String toDateStr,
                                    final String weekDays, final String fromHour, final String toHour,
                                    String arrPorts, final long deviceTtimezone,
                                       final OnResponsCallBack responsCallBack) {


        String url = URL_BASE + "api/addGuestUser";

        // incoming dates are dd/MM/yyyy, the server expects yyyy/MM/dd
        String[] datePartsFrom = fromDateStr.split("/");
        // With fewer than three parts the index lookup throws ArrayIndexOutOfBoundsException
        // before any request is built; the parts are not checked for being numbers.
        String fromDate = datePartsFrom[2] + "/" +  datePartsFrom[1] + "/" + datePartsFrom[0];

        String[] datePartsTo = toDateStr.split("/");
        String toDate = datePartsTo[2] + "/" +  datePartsTo[1] + "/" + datePartsTo[0];

        Map<String, String> params = new HashMap<String, String>();

        params.put("cellular", cellular);
        // An empty hour string means no limit, so that key is omitted.
        if (!fromHour.equals("")) params.put("fromHour", ""+fromHour);
        if (!toHour.equals("")) params.put("toHour", ""+toHour);
        params.put("raspberryId", ""+rasberryId);
        params.put("toDate", toDate);
        params.put("fromDate", fromDate);
        params.put("userId", ""+LocalData.getUserId());
        params.put("name", name);
        // A comma-separated port list is sent as is, while a single port value goes through
        // App.encodeUrl first.
        if (arrPorts.contains(","))  {
            params.put("arrPorts", arrPorts);
        } else {
            params.put("arrPorts", App.encodeUrl(arrPorts));
        }

        // weekDays is omitted when empty and otherwise passed through App.encodeUrl.
        if (!weekDays.equals("")) params.put("weekDays", "" + App.encodeUrl(weekDays));

        // The JSON copy of the params is what gets logged; the form body itself comes from
        // getParams.
        JSONObject jsonParam = new JSONObject(params);

        Log.i(TAG, "addGuestUser request: " + url + "  params: " + jsonParam);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "addGuestUser Response: " + response.toString());


                // Besides isNotError, a reply whose lower-cased text contains a fixed marker word
                // also counts as success.
                if  (isNotError(response) || response.toLowerCase().contains( "minihome")) {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response.toString());
                    }
                } else {
                    if (responsCallBack != null) {
                        responsCallBack.onError(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "validatUser Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, jsonParam,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "addGuestUser response=" + response);

                        if ( isNotError(response) || response.toString().contains( "&cellular")) {
                            if (responsCallBack != null) {
                                responsCallBack.onSuccess(response.toString());
                            }
                        } else {
                            Log.e(TAG, "addGuestUser Error=" + getMsg(response));
                            if (responsCallBack != null) {
                                responsCallBack.onError(getMsg(response));
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "addGuestUser Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }
        });

        queue.add(req);
    }


    /**
     * Asks for the state of one port through the server, sending the port's own delay as
     * close_after.
     */
    public static void broadcastMessageGetStatus(final Device device, Port port, final OnResponsCallBack responsCallBack) {
        broadcastMessage("get_status", device.getHardwareId(), port, port.getPortDelay(), responsCallBack);

    }
        /**
         * In local mode the controller is called directly at the device's last known IP, with the
         * port's GPIO value as the users_code path segment; otherwise the server relays the
         * action. Either way state 1 sends close and any other state sends open, so a port with
         * state 0 is opened.
         */
        public static void broadcastMessageToggle(final Device device, Port port, final OnResponsCallBack responsCallBack) {
        if (LocalData.getIsLocalMode()) {
            if ( port.getState()  == 1)  {
                RaspberryLocal.close(device.getLastIp(), port.getGPIO(), responsCallBack);
            } else {
                RaspberryLocal.open(device.getLastIp(), port.getGPIO(), responsCallBack);
            }
        } else {
            String action = "";
            if (port.getState() == 1) {
                action = "close";
            } else {
                action = "open";
            }
            broadcastMessage(action, device.getHardwareId() , port, port.getPortDelay(), responsCallBack);
        }
    }
    /**
     * Opens with the port's own delay as close_after, where broadcastMessageOpen sends 0.
     */
    public static void broadcastMessageOpenPush(final Device device, Port port, final OnResponsCallBack responsCallBack) {

        String action = "open";
       broadcastMessage(action, device.getHardwareId(), port, port.getPortDelay(), responsCallBack);

    }
    /**
     * Closes through the server with close_after 0.
     */
    public static void broadcastMessageClose(final Device device, Port port, final OnResponsCallBack responsCallBack) {

        String action = "close";
        broadcastMessage(action, device.getHardwareId(), port, 0, responsCallBack);

    }
    /**
     * Opens through the server with close_after 0, where broadcastMessageOpenPush sends the port's
     * delay.
     */
    public static void broadcastMessageOpen(final Device device, Port port, final OnResponsCallBack responsCallBack) {

        String action = "open";
        broadcastMessage(action, device.getHardwareId(), port, 0, responsCallBack);

    }


    /**
     * Adapter from a Port to the string overload; the port is sent by its port number, not its
     * GPIO value.
     */
    public static void broadcastMessage(String action, String hardwareId, Port port, int delay, final OnResponsCallBack responsCallBack){
        broadcastMessage(delay, action, "" + port.getPortNo(),  hardwareId, responsCallBack);
    }

    /**
     * Relays an action to a device through the server as a form POST with close_after, action,
     * port, hardware_id and the stored cellular, all as strings. Success is isNotError or the
     * &cellular marker, and onSuccess gets the raw body.
     */
    public static void broadcastMessage(int delay, String action, String port, String hardwareId, final OnResponsCallBack responsCallBack){
        String url = URL_BASE + "api/broadcastMessage";
        final Map<String, String> params = new HashMap<String, String>();

        // Concatenating with an empty string turns each value, including a null, into a String; a
        // null hardwareId is sent as the text null.
        params.put("close_after", "" + delay);
        params.put("action", "" + action);
        params.put("port", "" + port);
        params.put("hardware_id",  "" + hardwareId);
        params.put("cellular",  "" + LocalData.getUserCell());

        JSONObject jsonParam = new JSONObject(params);


        Log.i(TAG, "broadcastMessage beaconTest request: " + url + "  params: " + jsonParam);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "broadcastMessage beaconTest Response: " + response.toString());

                if  (isNotError(response) || response.contains( "&cellular")) {
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response.toString());
                    }
                } else {
                    if (responsCallBack != null) {
                        responsCallBack.onError(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "broadcastMessage Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };



        StringRequest req2 = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "broadcastMessage onResponse: " + response);

                if  (isNotError(response)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                        if (responsCallBack != null) {
                            responsCallBack.onSuccess("");
                        }
                    } catch (JSONException e) {
                        if (responsCallBack != null) {
                            responsCallBack.onError(e.toString());
                        }
                        e.printStackTrace();
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "broadcastMessage onErrorResponse: " + error);

                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }
        });
        queue.add(req);
    }


    /**
     * Registers the phone for push messages under the stored cellular.
     */
    public static void registerDevice(OnResponsCallBack responsCallBack) {
        registerDevice(LocalData.getUserCell(), responsCallBack);
    }

    /**
     * Sends the push token with os 2 and the cellular to api/registerMobile as JSON. With no token
     * yet nothing is sent: the callback is parked in GcmIntentService.onResponsCallBackRegster and
     * the cellular is stored. Any exception while building the body ends the call without invoking
     * the callback.
     */
    public static void registerDevice(String cellular,final OnResponsCallBack responsCallBack) {
        String url = URL_BASE + "api/registerMobile";
        HashMap<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();

        try {
            params.put("os", "2");
            params.put("cellular", cellular);

            // A stored token is reused; only an empty one triggers a read of the current Firebase
            // token.
            if (LocalData.getRegistrationId().equals("")) LocalData.storeRegistrationId(FirebaseInstanceId.getInstance().getToken());
            params.put("token", LocalData.getRegistrationId());




            if (LocalData.getRegistrationId().equals("") ) {
              GcmIntentService.onResponsCallBackRegster = responsCallBack;
                LocalData.setUserCell(cellular);
                return;
            }else  {
                jsonObject = new JSONObject(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (LocalData.getRegistrationId().equals("") ) {
            GcmIntentService.onResponsCallBackRegster = responsCallBack;
            LocalData.setUserCell(cellular);
            return;
        }

        Log.i(TAG, "register request: " + url + "\n  params: " + jsonObject);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "register response=" + response);

                        // Both registration flags are set only on a success reply; on failure they
                        // keep their earlier values.
                        if (isNotError(response)) {
                            LocalData.setIsRegister(true);
                            LocalData.setIsRegisterGCM(true);
                            if (responsCallBack != null) {
                                responsCallBack.onSuccess(response.toString());
                            }
                        } else {
                            Log.e(TAG, "register Error=" + getMsg(response));
                            if (responsCallBack != null) {
                                responsCallBack.onError(getMsg(response));
                            }
                        }
                    }
                }, new Response.ErrorListener()  {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "register Error=" + error, error);
                if (responsCallBack != null) {
                    responsCallBack.onError(error.toString());
                }
            }
        });

        queue.add(jsObjRequest);
    }


    /**
     * Stores the raw array in LocalData first, then rebuilds the shared devices list from it.
     * Entries that fail to parse are skipped, guest devices are stored in LocalData but left out
     * of the list, and an empty array empties the list.
     */
    public static void setDevicesData(JSONArray jsonArray){
        Device device;
        LocalData.setDevices(jsonArray);
        devices.clear();
        for (int i = 0; i < jsonArray.length(); i++ ) {
            try {
                device = new Device().getFromJson( jsonArray.getJSONObject(i));
                if (!device.isGuest()) devices.add(device);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the logged-in user's fields into LocalData. id is stored as both user id and id, and
     * a later UserId key overrides the user id. send_from and send_to are read with getString, so
     * if either key is missing the JSONException skips every field after it.
     */
    public static void setUserData(JSONObject jsonObject) {
        try {

            LocalData.setUserId(jsonObject.getInt("id"));
            LocalData.setUserName(jsonObject.getString("name"));
            LocalData.setId(jsonObject.getInt("id"));
            try {
                boolean is_notify = false;
                // A JSON null reads as the text null and leaves the stored flag unchanged; 1 means
                // on and any other number off. Errors here are caught locally so the later fields
                // still load.
                if (!jsonObject.getString("send_notify").equals("null")) {
                    is_notify = jsonObject.getInt("send_notify") == 1;
                    LocalData.setIsNotificationActive(is_notify);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!jsonObject.getString("send_from").equals("null")) {
                LocalData.setNotificationStartTime(jsonObject.getString("send_from"));
            }
            if (!jsonObject.getString("send_to").equals("null")) {
                LocalData.setNotificationEndTime(jsonObject.getString("send_to"));
            }

            // Optional keys: each is written only when present, and the 0/1 flags become booleans
            // with 1 as true.
            if (jsonObject.has("UserId")) LocalData.setUserId(jsonObject.getInt("UserId"));
            if (jsonObject.has("AdminUserId")) LocalData.setAdminUserId(jsonObject.getInt("AdminUserId"));

            if (jsonObject.has("created_at")) LocalData.setCreated(jsonObject.getString("created_at"));

            if (jsonObject.has("fromDate"))LocalData.setFromDate(jsonObject.getString("fromDate"));

            if (jsonObject.has("toDate")) LocalData.setToDate(jsonObject.getString("toDate"));

            if (jsonObject.has("weekDays")) LocalData.setWeekDays(jsonObject.getString("weekDays"));

            if (jsonObject.has("fromHour")) LocalData.setFromHour(jsonObject.getString("fromHour"));

            if (jsonObject.has("toHour"))LocalData.setToHour(jsonObject.getString("toHour"));

            if (jsonObject.has("isAdmin"))LocalData.setIsAdmin(jsonObject.getInt("isAdmin") == 1);

            if (jsonObject.has("allowGuest"))LocalData.setAllowGuest(jsonObject.getInt("allowGuest") == 1);

            if (jsonObject.has("isGuest")) LocalData.setIsGuest(jsonObject.getInt("isGuest") == 1);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Older reader where every key is required: the first missing key throws, and all fields after
     * it keep their earlier values in LocalData.
     */
    public static void setUserData_old(JSONObject jsonObject) {
        try {
            LocalData.setUserId(jsonObject.getInt("UserId"));
            LocalData.setUserName(jsonObject.getString("name"));
            LocalData.setId(jsonObject.getInt("id"));
            LocalData.setRasberryId(jsonObject.getInt("rasberryId"));
            LocalData.setAdminUserId(jsonObject.getInt("AdminUserId"));

            LocalData.setCreated(jsonObject.getString("created_at"));

            LocalData.setFromDate(jsonObject.getString("fromDate"));

            LocalData.setToDate(jsonObject.getString("toDate"));

            LocalData.setWeekDays(jsonObject.getString("weekDays"));

            LocalData.setFromHour(jsonObject.getString("fromHour"));

            LocalData.setToHour(jsonObject.getString("toHour"));

            LocalData.setIsAdmin(jsonObject.getInt("isAdmin") == 1);

            LocalData.setAllowGuest(jsonObject.getInt("allowGuest") == 1);

            LocalData.setIsGuest(jsonObject.getInt("isGuest") == 1);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the array's text contains error":false or error":False, so an array with no
     * error field counts as an error.
     */
    public static boolean isNotError(JSONArray jsonArray) {
        boolean ret = true;
        String responseStr =jsonArray.toString();
        try {
            if (!responseStr.contains( "error\":false") && !responseStr.contains( "error\":False")) {
                ret = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return (ret);
    }
    /**
     * A reply passes if its text contains error":false, or if it has a status field equal to
     * success. For example {"error":false} passes on the text match, {"status":"success"} passes
     * on the status field check, and {"error":true} fails.
     */
    public static boolean isNotError(JSONObject json) {
        boolean ret = true;
        String responseStr =json.toString();
        try {
            if (!responseStr.contains( "error\":false") && !responseStr.contains( "status\":success")) {
                ret =false;
                if (json.has("status")) {
                    if (json.getString("status").equals("success")) {
                        ret =true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        return (ret);
    }
    /**
     * Reads error as a boolean and returns its negation; a missing or non-boolean error key counts
     * as no error, so an empty object returns true.
     */
    public static boolean isNotError_(JSONObject jsonObject) {

        boolean isError = true;
        try {
            isError =jsonObject.getBoolean("error");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        return (!isError);
    }


    /**
     * Plain substring test on the raw body with no parsing: an occurrence of success anywhere
     * passes, as do error":"false" and error":"False" with quoted values. The | operators evaluate
     * every test, which gives the same result as ||.
     */
    public static boolean isNotError(String response) {

        if (response.contains( "success") | response.contains( "error\":\"false") | response.contains( "error\":\"False") | response.contains( "status\":\"success")) {

            return true;
        }

        return (false);
    }



    /**
     * Returns the integer msg field, or 0 when it is missing or not a number; getInt also accepts
     * a numeric string.
     */
    public static int getMsgCode(JSONObject jsonObject) {
        int msg = 0;
        try {
            msg =jsonObject.getInt("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return msg;
    }

    /**
     * Builds display text for a failed Volley request. Starting from the exception text, it
     * switches to the server's body when there is one, takes its message field, then flattens the
     * body and keeps the values after errors:, one per line under the message.
     */
    public static  String getErrorMessages(VolleyError error){
        String errorStr = error.toString();
        if(error.networkResponse != null && error.networkResponse.data!=null){
            String jsonError = "";

            try {
                jsonError = new String(error.networkResponse.data, "UTF-8");
                errorStr = jsonError;
            } catch (Exception e) {

            }
        }
        String msgText = "";
        try {
            JSONObject jsonObject = new JSONObject(errorStr);
            if (jsonObject.has("message")) msgText = jsonObject.getString("message");

        } catch (JSONException e) {
        }
        try {
            // For {"message":"Bad","errors":{"name":["required"]}} the flattened text is
            // message:Bad,errors:name:required; the part after errors: is name:required, and the
            // result is Bad, a newline, then required. With no errors: part, valuesStr[1] throws
            // and the body is returned unchanged.
            String[] valuesStr= errorStr.replace("{","").replace("}","").replace("[","").replace("]","").replace("\"","").split("errors:");
            errorStr = valuesStr[1];
            valuesStr = errorStr.split(",");
            errorStr = msgText +  "\n";

            for (int i=0;i<valuesStr.length;i++) {
                if (i > 0) {
                    // Each piece is field:value and only the value is kept; a piece without a
                    // colon throws here, and the text built so far is returned.
                    errorStr = errorStr + "\n" + valuesStr[i].split(":")[1];
                } else {
                    errorStr = errorStr + valuesStr[i].split(":")[1];
                }
            }
        } catch (Exception e) {

        }



        if (errorStr == null) return "Error";
        return errorStr;
    }
    /**
     * Picks the most specific message in a failed reply, trying in order: msgText; a fixed message
     * when errors mentions a missing device; the first errors.qr_code entry; msg; errors as text;
     * message; and finally the word error. A null object also yields error, through the outer
     * catch.
     */
    public static String getMsg(JSONObject jsonObject) {
        String msg = "";
        try {
            try {
                msg =jsonObject.getString("msgText");
            } catch (JSONException e) {
                try {
                    // A missing errors object throws here and moves on to the qr_code lookup,
                    // which fails the same way and falls through to msg.
                    if (jsonObject.getJSONObject("errors").toString().contains("Device does not exist")) {
                        return "לא אותר הרשיון נא לפנות לתמיכה";
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                try {
                    msg = jsonObject.getJSONObject("errors").getJSONArray("qr_code").getString(0);
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    try {
                        msg =jsonObject.getString("msg");
                    } catch (JSONException e4) {
                        try {
                            msg =jsonObject.getString("errors");
                        } catch (JSONException e5) {
                            try {
                                msg =jsonObject.getString("message");
                            } catch (JSONException e6) {
                                msg = "error";
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = "error";
        }
        return msg;
    }


    /**
     * Blocking GET that returns the body lines joined without line breaks, or an empty string on a
     * non-200 status or any failure; callers treat empty as no answer. It must run off the main
     * thread, as both discovery paths here do.
     */
    public static String callGet(final String urlStr) {

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        HttpURLConnection conn = null;
        String result = "";
        try {
            Log.d("addressTest", "addressTest callGet  start url: " + urlStr);

            // Sets a JVM-wide system property, so keep-alive is turned off for every later
            // HttpURLConnection in the process, not just this one.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // Only the connect phase has a 1000 ms limit, which keeps the subnet scan from waiting
            // long on hosts that do not listen on 8080.
            conn.setConnectTimeout(1000);

            conn.setRequestProperty("Content-Type", "application/json ; charset=utf-8");
            conn.setRequestProperty("Accept","application/json");
            inputStream = conn.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String inputLine = "";
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                while ((inputLine = bufferedReader.readLine()) != null) {
                    result = result + inputLine;
                }
            }
        } catch (Exception e) {
            // Any exception, including a connect timeout or an error status thrown by
            // getInputStream, leaves result empty.
            result = "";
        } finally {
            try {
                // The connection is released first, then the readers; failures while closing are
                // ignored.
                if (conn != null) {
                    conn.disconnect();
                }
                if (inputStreamReader != null) inputStreamReader.close();
                if (bufferedReader != null) bufferedReader.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {

            }
        }
        return result;
    }

    /**
     * Calls made straight to a controller on the local network, by HTTP on port 8080 or by MQTT
     * publish, plus the discovery that finds its address. Its static callback and ips list are
     * shared by all callers.
     */
    public static class RaspberryLocal {

        private static final int MY_SOCKET_TIMEOUT_MS = 10000;
        private static final int MY_SOCKET_RETRY_COUNT = 3;

        /**
         * GET to the controller's gate_control/is_initialized with no body; the reply is passed on
         * with the queried ip added, and any JSON reply counts as success since no error check is
         * made.
         */
        public static void is_initialized(final String ip, final OnResponsCallBack responsCallBack) {
            String url = "http://" + ip + ":8080" + "/gate_control/is_initialized" ;
            Map<String, String> params = new HashMap<String, String>();


            Log.i(TAG, "is_initialized request: " + url + "  params: " + params);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "is_initialized postRequest response=" + response);
                            try {
                                response.put("ip",ip);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (responsCallBack != null) {
                                responsCallBack.onSuccess(response.toString());
                            }


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "is_initialized Error=" + error, error);
                    if (responsCallBack != null) {
                        responsCallBack.onError(error.toString());
                    }
                }
            });


            StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "isSameNetwork Response: " + response.toString());
                    if (isNotError(response)) {
                        if (responsCallBack != null) {
                            responsCallBack.onSuccess(response.toString());
                        }
                    } else {
                        if (responsCallBack != null) {
                            responsCallBack.onError(response);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "isSameNetwork Error=" + error, error);
                    if (responsCallBack != null) {
                        responsCallBack.onError(error.toString());
                    }
                }

            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }
            };


            queue.add(jsObjRequest);



        }
        /**
         * Sends the pin setup to the controller as a JSON POST to /initialize: flush_db as the
         * text true or false, and gpio_pins as a list of pin and name pairs. Any reply that parses
         * as JSON is success, and its text is also shown as a toast.
         */
        public static void initialize(boolean flush_db, String ip, ArrayList<Pin> arrayListPins, final OnResponsCallBack responsCallBack) {
            String url = "http://" + ip + ":8080" + "/initialize" ;
            Map<String, String> params = new HashMap<String, String>();
             JSONObject jsonParam = new JSONObject();

              JSONArray jsonArray = new JSONArray();
            try {

                // Each pin becomes a pin and name pair; a JSON error stops the loop, and the pins
                // added so far are still sent.
                for (int i=0;i<arrayListPins.size();i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("pin", arrayListPins.get(i).getGPIO());
                    jsonObject.put("name", arrayListPins.get(i).getName());
                    jsonArray.put(jsonObject);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                jsonParam.put("flush_db", "" + flush_db);
                jsonParam.put("gpio_pins", jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }



            params.put("flush_db", "" + flush_db);
            params.put("gpio_pins", "" + jsonArray.toString());


            Log.i(TAG, "initialize request: " + url + "  params: " + jsonParam);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, jsonParam,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "initialize postRequest response=" + response);
                            App.toast("initialize response: " + response.toString());
                            if (responsCallBack != null) {
                                responsCallBack.onSuccess(response.toString());
                            }


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "initialize Error=" + error, error);
                    if (responsCallBack != null) {
                        responsCallBack.onError(error.toString());
                    }
                }
            });



            StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "initialize Response: " + response.toString());
                    if (responsCallBack != null) {
                        responsCallBack.onSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "initialize Error=" + error, error);
                    if (responsCallBack != null) {
                        responsCallBack.onError(error.toString());
                    }
                }

            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }
            };


            queue.add(jsObjRequest);


        }

        /**
         * Wraps a single trustee id in a one-element list.
         */
        public static void addTrustees(String gate_local_id, String ip, String trustees, final OnResponsCallBack responsCallBack) {
            ArrayList<String> strings = new ArrayList<>();
            strings.add(trustees);
            addTrusteesIn(gate_local_id, ip, strings, responsCallBack);
        }
        /**
         * Uses each pin's GPIO value as a trustee id, in list order.
         */
        public static void addTrustees(final String gate_local_id, final String ip, final ArrayList<Pin> arrayListPins, final OnResponsCallBack responsCallBack) {
            ArrayList<String> strings = new ArrayList<>();
            for (Pin pin : arrayListPins) {
                strings.add(pin.getGPIO());
            }
            addTrusteesIn(gate_local_id, ip, strings, responsCallBack);
        }

        /**
         * Publishes over MQTT rather than HTTP: ip is the topic prefix, so the topic is ip
         * followed by /trustees/add. The payload maps the stored cellular to a list of id objects,
         * for example {"trustees":{"<cell>":[{"id":"4"}]}} for one id 4. A null list sends one
         * fixed id. responsCallBack is called without a null check, so callers must pass one.
         */
        public static void addTrusteesIn(String gate_local_id, String ip, ArrayList<String> strings, final OnResponsCallBack responsCallBack) {
            String url = ip + "/trustees/add" ;
            JSONObject jsonParam = new JSONObject();

            JSONObject trustees = new JSONObject();
            JSONArray list = new JSONArray();
            try {
                if (strings == null) {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", "" + 35);
                    list.put(jsonObject);
                } else {
                    for (int i=0; i< strings.size();i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", strings.get(i));
                        list.put(jsonObject);
                    }
                }

                trustees.put("" + LocalData.getUserCell(),list);
                jsonParam.put("trustees",trustees);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mqtt.publishMessage(jsonParam.toString(), url, new OnRespons() {
                @Override
                public void onSuccess(Object value) {
                    responsCallBack.onSuccess(value);
                }

                @Override
                public void onError(String error) {
                    responsCallBack.onError(error);
                }
            });
        }

        /**
         * Opens with delay 0, so no close_after is sent.
         */
        public static void open(String ip, String users_code, final OnResponsCallBack responsCallBack) {
            open(ip, users_code, 0,responsCallBack);
        }

        /**
         * Direct open on the controller: the path carries the stored cellular and users_code, and
         * a non-zero delay is sent as close_after in the JSON body. The body is never null, even
         * when empty, so the request goes out as a POST.
         */
        public static void open(String ip, String users_code, int delay, final OnResponsCallBack responsCallBack) {
            String url = "http://" + ip + ":8080" + "/gate_control/" + LocalData.getUserCell() +  "/" + users_code + "/open" ;
            JSONObject jsonParam = new JSONObject();
            if (delay != 0) {
                try {
                    jsonParam.put("close_after", delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.i(TAG, "open request: " + url + "  params: " + jsonParam);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, jsonParam,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "open postRequest response=" + response);
                            App.toast("open response: " + response.toString());
                            if (responsCallBack != null) {
                                responsCallBack.onSuccess(response.toString());
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "open Error=" + error, error);
                    if (responsCallBack != null) {
                        // Volley reports HTTP 401 and 403 as AuthFailureError, whose name appears
                        // in toString; that case becomes the R.string.not_trusstee text, loaded
                        // through DataApi.context.
                        if (error.toString().contains("AuthFailureError") ) {
                            responsCallBack.onError(DataApi.context.getString(R.string.not_trusstee));
                        } else {
                            responsCallBack.onError(error.toString());
                        }
                    }
                }
            });

            queue.add(jsObjRequest);


        }

        /**
         * Direct close, built like open but always with an empty JSON body, so no delay is asked
         * for; the params map is only logged.
         */
        public static void close(String ip, String users_code, final OnResponsCallBack responsCallBack) {
            String url = "http://" + ip + ":8080" + "/gate_control/" + LocalData.getUserCell() +  "/" + users_code + "/close" ;
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jsonParam = new JSONObject();

            Log.i(TAG, "close request: " + url + "  params: " + params);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, jsonParam,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "close postRequest response=" + response);
                            App.toast("close response: " + response.toString());
                            if (responsCallBack != null) {
                                responsCallBack.onSuccess(response.toString());
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "close Error=" + error, error);
                    if (responsCallBack != null) {
                        if (error.toString().contains("AuthFailureError") ) {
                            responsCallBack.onError(DataApi.context.getString(R.string.not_trusstee));
                        } else {
                            responsCallBack.onError(error.toString());
                        }
                    }
                }
            });
            queue.add(jsObjRequest);


        }

        /**
         * Publishes {"gate_id": rand} over MQTT to the topic gate_localMode/topic; as in
         * addTrusteesIn, the callback must not be null.
         */
        public static void broadcastLocal(String gate_localMode, String rand, String topic, final OnResponsCallBack responsCallBack) {
            String url = gate_localMode + "/" + topic;
            JSONObject jsonParam = new JSONObject();


            try {
                jsonParam.put("gate_id", rand);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mqtt.publishMessage(jsonParam.toString(), url, new OnRespons() {
                @Override
                public void onSuccess(Object value) {
                   responsCallBack.onSuccess(value);
                }

                @Override
                public void onError(String error) {
                    responsCallBack.onError(error);
                }
            });
        }

        /**
         * One pending discovery callback for the whole app: each discoverService call overwrites
         * it, so only the latest caller hears the result. NetworkSniffTask clears it after
         * reporting.
         */
        static OnResponsCallBack onResponsCallBackSetUp;

        /**
         * Scans the local subnet in the background; the callback gets the controller's
         * is_initialized reply plus its address, or an error if none answers.
         */
        public static void discoverService(OnResponsCallBack responsCallBack) {

            onResponsCallBackSetUp = responsCallBack;
            NetworkSniffTask sniffTask = new NetworkSniffTask(App.app);
            sniffTask.execute();


        }
        public static NsdManager mNsdManager;
        public static NsdManager.ResolveListener mResolveListener;
        public static NsdManager.DiscoveryListener mDiscoveryListener;

        public static NsdServiceInfo mServiceInfo;
        public static final String SERVICE_TYPE = "_workstation._tcp.";
        public static String mRPiAddress;
        /**
         * Shared MQTT publisher used by addTrusteesIn and broadcastLocal.
         */
        public static MQTT mqtt = new MQTT();
        public static String myComputerAddress = "dev-workstation.example";
        public static String ipUrl = "raspberrypi.local";
        public static int port = 1;
        OnRespons onResponsMQTT;




        /**
         * Tries the given ip first on a new thread and falls back to a full subnet scan when it
         * gives no JSON answer; a null ip goes straight to the scan. The callback then runs on a
         * background thread, not the main thread.
         */
        public static void discoverService(final String ip, final OnResponsCallBack responsCallBack) {

            onResponsCallBackSetUp = responsCallBack;
            if (ip!= null) {
                new Thread(new Runnable() {
                    public void run() {
                        String ipUrl = "http://" + ip + ":8080/" + "gate_control/is_initialized";
                        // callGet blocks, which is why this probe runs on its own thread.
                        String responseStr = DataApi.callGet(ipUrl);
                        Log.d(TAG, "is_initialized URL: " + ipUrl + "  response" + responseStr);
                        if (!responseStr.equals("")) {
                            try {
                                JSONObject resultDataObject = new JSONObject(responseStr);
                                try {
                                    resultDataObject.put("ip", ip);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                // A direct hit leaves onResponsCallBackSetUp set, unlike a result
                                // from the scan.
                                if (onResponsCallBackSetUp != null)
                                    onResponsCallBackSetUp.onSuccess(resultDataObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Not a controller's answer: the network is scanned, as when none comes.
                                discoverService(responsCallBack);
                            }
                        } else {

                            // An empty reply, from no answer, a non-200 status or a timeout, also
                            // leads to the full scan.
                            discoverService(responsCallBack);

                        }
                    }
                }).start();
                return;
            }


            onResponsCallBackSetUp = responsCallBack;
            NetworkSniffTask sniffTask = new NetworkSniffTask(App.app);
            sniffTask.execute();

        }
        /**
         * Host names of every reachable address found by the last scan; cleared when a new
         * NetworkSniffTask is created, not when it finishes.
         */
        public static ArrayList<String> ips = new ArrayList<String>();

        /**
         * Probes each address of the phone's Wi-Fi /24 subnet and asks each reachable one for
         * gate_control/is_initialized, reporting the first JSON answer through
         * onResponsCallBackSetUp. Callbacks run on the AsyncTask's worker thread.
         */
        static class NetworkSniffTask extends AsyncTask<Void, Void, Void> {

            private static final String TAG = "DataApi MQTTTest nstask";

            /**
             * Weak reference, so a pending scan does not keep the context alive; if it is gone
             * when the scan starts, nothing is probed and no callback is made.
             */
            private WeakReference<Context> mContextRef;

            public NetworkSniffTask(Context context) {
                mContextRef = new WeakReference<>(context);
                // Clearing here empties the list as soon as a scan is set up, before it starts
                // running.
                ips.clear();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Log.d(TAG, "Let's sniff the network");

                try {
                    Context context = mContextRef.get();

                    if (context != null) {
                        ConnectivityManager connmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connmgr.getActiveNetworkInfo();

                        WifiManager wm = (WifiManager) App.app.getSystemService(Context.WIFI_SERVICE);
                        // The Wi-Fi address, not the active network's, sets the prefix;
                        // activeNetwork is only logged.
                        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

                        Log.d(TAG, "activeNetwork: " + activeNetwork);
                        Log.d(TAG, "ipString: " + ip);

                        // Keeps everything up to and including the last dot, so a.b.c.d gives the
                        // prefix a.b.c. with its trailing dot.
                        final String prefix = ip.substring(0, ip.lastIndexOf(".") + 1);
                        Log.d(TAG, "prefix: " + prefix);
                        InetAddress inetAddress = null;
                        boolean deviceFound = false;
                        // probe every host of the local /24 subnet for a gate controller
                        for (int i = 0; i < 256; i++) {
                            // Hosts 1 to 255 are tried for i from 0 to 254; for i 255 the host
                            // would be 256, so it is replaced by 1, and host 1 is probed a second
                            // time.
                            int j = i + 1;
                            String testIp = prefix + j;
                            if (i == 255) {
                                testIp = prefix + "1";
                            }
                            inetAddress = InetAddress.getByName(testIp);
                            // Each probe waits up to 150 ms, so a scan with no replies takes about
                            // 256 × 150 ms, roughly 38 seconds, plus up to a one-second connect
                            // wait in callGet per reachable host.
                            boolean reachable = inetAddress.isReachable(150);
                            String hostName = inetAddress.getCanonicalHostName() + " " + inetAddress.getHostName() + " " + inetAddress.getHostAddress();
                            Log.d(TAG, "testIp: " + testIp + "  reachable: " + reachable);

                            if (reachable) {
                                // The canonical host name is used for the list, the URL and the
                                // reported ip, so it may be a name rather than a numeric address.
                                ips.add(inetAddress.getCanonicalHostName());
                                String ipUrl = "http://" + inetAddress.getCanonicalHostName() + ":8080/" + "gate_control/is_initialized";
                                String responseStr = DataApi.callGet(ipUrl);
                                Log.d(TAG, "checking URL: " + inetAddress.getCanonicalHostName() + " responseStr: " + responseStr);
                                if (!responseStr.equals("")) {
                                    JSONObject resultDataObject;
                                    try {
                                        resultDataObject = new JSONObject(responseStr);
                                    } catch (JSONException e) {
                                        // Not a controller's answer; the scan goes on.
                                        continue;
                                    }
                                    try {
                                        resultDataObject.put("ip",inetAddress.getCanonicalHostName());
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    Log.d(TAG, "is_initialized URL: " + ipUrl + "  response" + responseStr);
                                    deviceFound = true;
                                    if (onResponsCallBackSetUp != null) onResponsCallBackSetUp.onSuccess(resultDataObject.toString());
                                    // The callback is cleared so it is called once, and cancel
                                    // plus break end the scan at the first controller found.
                                    onResponsCallBackSetUp = null;
                                    cancel(true);
                                    break;
                                } else {
                                    Log.i(TAG, "Host: " + hostName + "(" +testIp + ") is reachable!");
                                }

                            }
                        }
                        // Reached after every probe ran with no JSON answer; the caller gets a
                        // fixed error text and the shared callback is cleared.
                        if (!deviceFound) {
                            if (onResponsCallBackSetUp != null)
                                onResponsCallBackSetUp.onError("לא אותר המכשיר ברשת המחוברת");
                            onResponsCallBackSetUp = null;
                        }



                    }
                } catch (Throwable t) {
                    // Any failure, such as an unknown host, is only logged; in that case the
                    // callback is neither called nor cleared.
                    Log.e(TAG, "Well that's not good.", t);
                }

                return null;
            }
        }

    }


    /**
     * Same two-method shape as OnResponsCallBack; no method in this class takes one.
     */
    public interface OnResponsRegionCallBack {
        void onSuccess(Object result);
        void onError(String error);
    }
    /**
     * Result channel for every request here: onSuccess carries a raw reply String in most methods,
     * the code String from validatUser, an empty String from devicesByUser, a Boolean from
     * isRpiInit, null for failures in isSameNetwork, and the MQTT publisher's value for the
     * publish calls. onError carries exception text, a raw body or a getMsg message.
     */
    public interface OnResponsCallBack {
        void onSuccess(Object result);
        void onError(String error);
    }
}
