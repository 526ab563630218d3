/*
 * Hosts the app's web UI in a WebView and bridges it to a socket worker. A page sends a packet by
 * navigating to a URL containing an encoded "<PKT><" marker. shouldOverrideUrlLoading decodes it,
 * handles some packets directly through openURL, and posts each one to the handler, which writes
 * it to the socket worker; the handler's RECV_MESSAGE case hands packets to the page through
 * JSCallback("JSRecv", ...). The activity also stores the push token, opens a room URL from a push
 * intent after the first page load, compares the installed version with the store version, and
 * routes file picks either to the WebView's upload callbacks or to a direct upload. The socket is
 * started in onCreate only when the network is available.
 */
package com.selraria.aptraderplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selraria.aptraderplus.internet.ConnectSocket;
import com.selraria.aptraderplus.internet.Packet;
import com.selraria.aptraderplus.util.FileUpLoad;
import com.selraria.aptraderplus.util.FileUtils;
import com.selraria.aptraderplus.util.MarketVersionChecker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MainActivity extends Activity implements IWork {
    private MainApp mainApp = null;
    private WebView webView = null;
    private ConnectSocket workerThread = null;

    private BackPressCloseHandler backPressCloseHandler = null;

    /**
     * Request code for choosers opened by the WebView. onActivityResult hands their result to
     * filePathCallback or uploadMessage.
     */
    protected final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code for the image pick started by packet command 31. Its result is uploaded
     * straight to uploadURL instead of being returned to a WebView callback.
     */
    protected final int KITKAT_FILECHOOSER = 10002;
    /**
     * Pending callback for the older openFileChooser path. Only one is kept, and an earlier one is
     * answered with null before it is replaced.
     */
    protected ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback for onShowFileChooser. Each one is answered once, with a result or with
     * null, and then cleared.
     */
    protected ValueCallback<Uri[]> filePathCallback;
    /**
     * Upload target set by packet command 31 and read when the KITKAT_FILECHOOSER result arrives.
     */
    private String uploadURL = "";

    /**
     * Prefix that isSiteUrl tests. Only pages under it may send packets, and only push room URLs
     * under it are opened.
     */
    private final String SITE = "https://talk.chatservice.example/";
    private final String LOGIN_URL = SITE + "apt/login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        mainApp = (MainApp) getApplication();
        mainApp.setMainActivity(this);
        
        // Fetches the push token asynchronously and stores it under "TOK". onPageFinished reads it
        // with "-" as the default, so a page that finishes before the token arrives sends "-".
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId Failed", task.getException());
                            return;
                        }

                        String token = task.getResult();

                        // Log and store
                        Log.d("Firebase", "FCM Token received");
                        mainApp.getPrefs().edit().putString("TOK", token).commit();
                    }
                });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFormat(PixelFormat.TRANSPARENT);

        //푸시 노티.
        room_URL = getIntent().getStringExtra("ROOM_URL");
        // The room URL is removed from the intent so a recreated activity does not reopen it. It
        // is dropped unless it lies on the site; otherwise onPageFinished opens it after the first
        // page load.
        if(room_URL != null)
        {
            getIntent().removeExtra("ROOM_URL");
            if(!isSiteUrl(room_URL)) { room_URL = null; }
        }

        backPressCloseHandler = new BackPressCloseHandler(this);

        webView = findViewById(R.id.main_act_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setWebViewClient(new WSWebViewClient(this));
        webView.setWebChromeClient(new WSWebChromeClient(this));
        // Kept hidden until checkAppVersion's onPostExecute shows it, so any update dialog appears
        // before the page.
        webView.setVisibility(View.GONE);

        webView.getSettings().setDomStorageEnabled(true);
        //로컬 스토리지 활성화.


        if(mainApp.isNetworkAvailable())
        {
            // Connects the socket first, then starts the version check, then loads the login page.
            // The version check is what reveals the WebView.
            connectServer();
            checkAppVersion();
            webView.loadUrl(LOGIN_URL);
        }
        else
        {
            // Offline branch: shows the bundled page at once, because no version check runs to
            // reveal it.
            webView.loadUrl("file:///android_asset/network.html");
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null;

        if(requestCode == INPUT_FILE_REQUEST_CODE)
        {
            // A cancelled or empty pick gives null. clearFileUpload then answers the waiting
            // callback with null so the page's file input is released.
            result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            String tmpResultPath = null;
            if (result == null) {
                clearFileUpload();
                return;
            } else {
                // Converts the content URI to a file path. When no path comes back, the pick is
                // treated as cancelled.
                tmpResultPath = FileUtils.getPath(this, result);
                if (TextUtils.isEmpty(tmpResultPath)) {
                    clearFileUpload();
                    return;
                }
                result = Uri.fromFile(new File(tmpResultPath));
            }

            // On Lollipop and later the callback receives parseResult of the raw intent. Older
            // versions receive the file URI built above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallback = null;
            } else {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        else if(requestCode == KITKAT_FILECHOOSER)
        {
            // This path has no WebView callback waiting, so a failed pick simply returns.
            if(intent == null || resultCode != RESULT_OK) {
                result = null;
            } else {
                result = intent.getData();
            }

            if(result == null) {
                return;
            }
            String resultPath = FileUtils.getPath(this, result);
            if(TextUtils.isEmpty(resultPath)) {
                return;
            }
            // Uploads off the UI thread, with strs[0] as uploadURL and strs[1] as the file path. A
            // non-empty response is passed to the page's AdroidUp function wrapped in file_name
            // tags.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strs) {
                    Log.d("FileUpLoad", strs[0]);
                    Log.d("FileUpLoad", strs[1]);
                    return new FileUpLoad().uploadPicture(strs[0], strs[1]);
                }

                @Override
                protected void onPostExecute(String retStr) {
                    if( retStr != null && !retStr.isEmpty()) {
                        JSCallback("AdroidUp","<file_name>" + retStr +"</file_name>");
                    }
                }
            }.execute(uploadURL,resultPath);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages, such as the delayed token packet, so none of them run after the
        // activity is gone. disConnectServer then answers pending file callbacks and aborts the
        // socket.
        handler.removeCallbacksAndMessages(null);
        connectionHandler.removeCallbacksAndMessages(null);
        clearBadgeCount();
        mainApp.setMainActivity(null);
        disConnectServer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the URL is null or contains "/m" or "/login" (case-insensitive), back goes through
        // the double-press exit. Anywhere else it goes back in history, and does nothing when
        // there is no history.
        if(webView.getUrl() == null || webView.getUrl().toLowerCase().contains("/m") || webView.getUrl().toLowerCase().contains("/login")) {
            backPressCloseHandler.BackPressed();
        } else {
            if(webView.canGoBack()) { webView.goBack(); }
        }
    }

    @Override
    public void JSCallback(final String command, final String param) {
        // WebView calls must run on the UI thread, so callers on other threads go through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds javascript:command('param'). The parameter is escaped so it stays inside
                // the single-quoted literal; a null parameter formats as the text null.
                webView.loadUrl(String.format("javascript:%s('%s')", command, toJsStringContent(param)));
            }
        });
    }

    private static String toJsStringContent(String s) {
        if (s == null) { return null; }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // Pads the hex to four digits. A char is at most 0xffff, so the hex never exceeds
                // four digits.
                for (int k = hex.length(); k < 4; k++) { sb.append('0'); }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void openURL(String url, Packet pkt) {
        // With no packet, the URL is loaded as given. With a packet, CMD picks the action, and any
        // unlisted command also just loads the URL.
        if(pkt == null) {
            webView.loadUrl(url);
        } else {
            int cmd = (int)pkt.getV("CMD");
            // Command 1 finishes the activity only when HIDE is above zero.
            if(cmd == 0x01) { // 화면을 닫습니다.
                if (pkt.getV("HIDE") > 0)
                    finish();
            } else if(cmd == 20) {
                // Prefixes LOGIN_URL unless the URL already contains it; for example, "?x=1"
                // becomes LOGIN_URL + "?x=1". The result opens in ViewActivity.
                String urltoken = !url.contains(LOGIN_URL) ? LOGIN_URL + url : url;
                Intent intent = new Intent(this, ViewActivity.class);
                intent.putExtra(ViewActivity.OPEN_PAGE_URL, urltoken);
                startActivity(intent);
            } else if(cmd == 22) {
                // Commands 22, 27, 28 and 32 store the packet's VALUE under the notification,
                // sound, vibrate and popup preference keys.
                mainApp.getPrefs().edit().putString(Defines.CFG_NOTIFICATION, pkt.get("VALUE")).commit();
            } else if(cmd == 27) {
                mainApp.getPrefs().edit().putString(Defines.CFG_SOUND, pkt.get("VALUE")).commit();
            } else if(cmd == 28) {
                mainApp.getPrefs().edit().putString(Defines.CFG_VIBRATE, pkt.get("VALUE")).commit();
            } else if(cmd == 32) {
                mainApp.getPrefs().edit().putString(Defines.CFG_SHOW_POPUP, pkt.get("VALUE")).commit();
            } else if(cmd == 23) {
                // Command 23 hands the URL to whatever external app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if(cmd == 31){
                //이미지 업로드 뜨는 부분.
                if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) {
                    // Command 31 acts only on API 19; on every other version it does nothing.
                    uploadURL =pkt.get("URL");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "File Selector"), KITKAT_FILECHOOSER);
                }
            } else {
                webView.loadUrl(url);
            }
        }
    }

    public void setRoomURL(String url)
    {
        room_URL = url;
    }
    public String getRoomURL() { return room_URL; }

    /**
     * Lets the inner WebView clients route packets through the same handler as the socket.
     */
    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    //클레스
    private class WSWebChromeClient extends WebChromeClient
    {
        /**
         * Keeps the activity so the pending upload callbacks are stored on it. The context must be
         * a MainActivity.
         */
        public WSWebChromeClient(Context context)
        {
            parent = (MainActivity)context;
        }

        private MainActivity parent = null;

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * The shorter overloads forward to the three-argument form with empty strings.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            this.openFileChooser(uploadMsg, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Answers any earlier callback with null before replacing it, so that one is not left
            // waiting.
            if(parent.uploadMessage != null)
            {
                parent.uploadMessage.onReceiveValue(null);
            }
            parent.uploadMessage = uploadMsg;
            // The acceptType and capture arguments are not used; the chooser always asks for
            // images.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Selector"), INPUT_FILE_REQUEST_CODE);
        }

        // For Android 5.0
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
            // Follows the same answer-with-null-then-replace rule. Returning true tells the
            // WebView that the result will be delivered later, from onActivityResult.
            if(parent.filePathCallback != null)
            {
                parent.filePathCallback.onReceiveValue(null);
                parent.filePathCallback = null;
            }
            parent.filePathCallback = filePath;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Selector"), INPUT_FILE_REQUEST_CODE);
            return true;
        }
    }
    private class WSWebViewClient extends WebViewClient
    {
        public WSWebViewClient(Context context)
        {
            parent = (MainActivity)context;
        }

        private MainActivity parent = null;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Packet navigations are recognized by the URL-encoded form of "/<PKT><". They are
            // always consumed by returning true, so the WebView never loads them.
            if( url.indexOf("/%3CPKT%3E%3C") != -1 ) {
                // view.getUrl() is the page currently shown, and packets from a page outside SITE
                // are dropped.
                if(!isSiteUrl(view.getUrl())) { return true; } // 앱의 웹 페이지에서 온 패킷만 처리한다.
                try {
                    String b_url = URLDecoder.decode(url, "UTF-8");
                    // Parses from "<PKT>" in the decoded URL. A packet with Gbn 0x2328 is also
                    // handled locally by openURL, and every packet is then queued for the socket.
                    Packet pkt = new Packet(b_url.substring(b_url.indexOf("<PKT>")));
                    if(pkt.Gbn() == 0x2328) { openURL(pkt.get("URL"), pkt); }
                    parent.sendMessage(Message.obtain(null, Defines.SEND_MESSAGE, pkt));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 푸시로 받은 방 URL 열기
            if(parent.getRoomURL() != null) {
                // Opens the room URL once and then clears it, so later page loads do not reopen
                // it.
                parent.openURL(parent.getRoomURL(), null);
                parent.setRoomURL(null);
            }
            // On every load of a URL containing "/m", builds packet 0x0011 with the stored token.
            // The packet reaches the page's JSRecv one second later through RECV_MESSAGE.
            if((url.indexOf("/m")) != -1) {
                String token = mainApp.getPrefs().getString("TOK", "-");
                Packet pkt = new Packet(0x0011);
                pkt.add("TOKEN", token);
                Log.d("MainActivity", pkt.toString());
                handler.sendMessageDelayed(Message.obtain(null, Defines.RECV_MESSAGE, pkt), 1000);
            }
            super.onPageFinished(view, url);
        }
    }

    protected void connectServer() {
        // Starts a new worker that is given handler and replaces the reference in workerThread.
        workerThread = new ConnectSocket("talksvr.chatservice.example", 8086, handler);
        workerThread.start();
    }

    protected void disConnectServer() {
        // Answers pending chooser callbacks with null, then aborts and forgets the socket worker.
        if(filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
        if(uploadMessage != null) { uploadMessage.onReceiveValue(null); uploadMessage = null; }
        if(workerThread != null) {
            workerThread.abort();
            workerThread = null;
        }
    }

    private void clearBadgeCount() {
        // Broadcasts a badge count of 0 for this package. Receivers that do not handle this action
        // simply ignore it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", "MainActivity");
        intent.putExtra("badge_count", 0);
        sendBroadcast(intent);
    }

    private void clearFileUpload() {
        if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
        if (uploadMessage != null) { uploadMessage.onReceiveValue(null); uploadMessage = null; }
    }

    /** 설치된 어플리케이션의 버젼을 체크 한다. */
    protected void checkAppVersion() {
        // Fetches the store version in the background. onPostExecute compares it with the
        // installed version and then shows the WebView in every case.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return MarketVersionChecker.getMarketVersion(params[0]);
            }

            @Override
            protected void onPostExecute(String marketVersion) {
                PackageInfo pInfo = null;
                String Version = "0.0.0";
                String marketVer = "0.0.0";
                int intVersion = 0;
                int intMarketVer = 0;
                if(marketVersion != null && !marketVersion.isEmpty()) {
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    Version = pInfo.versionName;
                    marketVer = marketVersion;
                    String[] marketParts = marketVer.split("\\.");
                    String[] versionParts = Version.split("\\.");
                    // 앞에서부터 처음 다른 자리의 숫자를 비교한다.
                    for(int i = 0; intMarketVer == intVersion && i < Math.max(marketParts.length, versionParts.length); i++) {
                        intMarketVer = i < marketParts.length ? leadingNumber(marketParts[i]) : 0;
                        intVersion = i < versionParts.length ? leadingNumber(versionParts[i]) : 0;
                    }
                }
                if(intMarketVer - intVersion > 0) {
                    showUpdateAlert();
                }
                webView.setVisibility(View.VISIBLE);
            }
        }.execute(getPackageName());
    }

    /** 버전 자리의 앞쪽 숫자. 숫자가 없으면 0. */
    private static int leadingNumber(String part) {
        // Keeps only the leading digits; "3-beta" gives 3 and "rc1" gives 0.
        String digits = part.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** 앱의 웹 사이트 주소인지 확인한다. */
    private boolean isSiteUrl(String url) {
        // A plain prefix test; null returns false.
        return url != null && url.startsWith(SITE);
    }

    /** 신규버전이 출시 되었습니다. 업데이트 하시겠습니까? 확인/취소 */
    private void showUpdateAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("알림");
        builder.setMessage("신규 버전이 출시 되었습니다.\n 업데이트 하시겠습니까?");
        // The dialog cannot be dismissed by back or an outside tap. Confirm opens the store page
        // through the market scheme; cancel only closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                MainActivity.this.startActivity(intent);
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.show();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is cast before the branch, so every message sent here must carry a Packet or
            // null.
            Packet pkt = (Packet)msg.obj;
            if(msg.what==Defines.CONNECTED){
                Intent intent = new Intent(MainActivity.this, MyFirebaseMessagingService.class);
                // Once the socket reports CONNECTED, starts the messaging service.
                startService(intent);
                Log.d("fcm token","connect");
            } else if(msg.what==Defines.DISCONNECTED){
                // Only forgets the worker; pending file callbacks are left as they are.
                workerThread = null; // 연결은 이미 닫혔다. 웹 페이지의 파일 선택은 그대로 둔다.
                connectionHandler.postDelayed(null, 15000);
            } else if(msg.what==Defines.SEND_MESSAGE) {
                try {
                    // A packet sent while no worker exists is dropped.
                    if(workerThread != null)
                        workerThread.send(pkt);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(msg.what==Defines.RECV_MESSAGE) {
                // Passes the packet to the page's JSRecv function as the string from toJS.
                JSCallback("JSRecv", pkt.toJS());
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler connectionHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            connectServer();
            connectionHandler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * Room URL waiting to be opened by onPageFinished; it is set from a push intent or through
     * setRoomURL.
     */
    private String room_URL = null;
}
