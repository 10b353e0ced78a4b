/*
 * Serves as the process-wide Android application object. On creation it starts the map engine, the
 * image loader and emoji text loading, and caches device and session identifiers in static config
 * fields. It then starts background syncs of cities, shop types, chat messages and system
 * messages. Each sync posts through a server client, parses a common result envelope with Gson,
 * and acts only on a success flag plus a non-null JSON detail. City and received-message writes
 * run on new threads that wait for the database provider's lock. Chat and system message changes
 * end in a recount that is pushed to registered listeners, and other code reaches this state
 * through the static instance set in onCreate.
 */
package com.velvidex.vinew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.velvidex.utility.FaceConversionUtil;
import com.velvidex.vinew.bean.ChatMessageInfo;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.MyLog;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.database.ChatMessageDAO;
import com.velvidex.vinew.database.CityDAO;
import com.velvidex.vinew.database.DatabaseProvider;
import com.velvidex.vinew.httpClient.ChatMessageClient;
import com.velvidex.vinew.httpClient.CityClient;
import com.velvidex.vinew.httpClient.ShopTypeClient;
import com.velvidex.vinew.httpClient.SystemMessageClient;
import com.velvidex.vinew.httpClient.VersionClient;
import com.velvidex.vinew.impl.OnChatMessageChangeListener;
import com.velvidex.vinew.impl.OnSystemMessageChangeListener;
import com.velvidex.vinew.utility.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VinewApplication extends FrontiaApplication {

    /**
     * This is the value the handler's switch matches. updateMsg sends it after inserting received
     * messages, so the unread recount runs on the handler's thread.
     */
    private static final int ON_CHAT_MESSAGE_CHANGE = 1;

    /**
     * Set in onCreate before any other setup, so getInstance returns null before the application
     * object is created. The map listener's toasts depend on it being set.
     */
    private static VinewApplication mInstance;

    /**
     * Created once in onCreate. Every DAO in this class wraps this same provider, and its
     * lock/unlock pair guards the background writes.
     */
    private DatabaseProvider mDatabaseProvider;
    /**
     * Listeners are kept and notified in registration order. The same listener added twice is
     * notified twice, and one delete removes only one occurrence.
     */
    private List<OnChatMessageChangeListener> mOnChatMessageChangeListeners = new ArrayList<>();
    private List<OnSystemMessageChangeListener> mOnSystemMessageChangeListeners = new ArrayList<>();
    /**
     * Emptied and refilled by updateSysMsg after each system message fetch. The getter hands out
     * this same list, so callers holding it see later refills.
     */
    private List<SystemMessageClient.SystemMessage> mSystemMessages = new ArrayList<>();
    private String mVipIntroduceKey = "";
    /**
     * Both counts are assigned only by onMsgChange and updateSysMsg, and they stay at zero until
     * the first recount.
     */
    private int mUnreadedChatMsgCount = 0;
    private int mUnreadedSysMsgCount = 0;

    public String getVipIntroduceKey() {
        return mVipIntroduceKey;
    }

    public void setVipIntroduceKey(String vipIntroduceKey) {
        this.mVipIntroduceKey = vipIntroduceKey;
    }


    public int getUnreadedChatMsgCount() {
        return mUnreadedChatMsgCount;
    }

    public int getUnreadedSysMsgCount() {
        return mUnreadedSysMsgCount;
    }

    public List<SystemMessageClient.SystemMessage> getSystemMessageList() {
        return mSystemMessages;
    }

    /**
     * A null listener is ignored and no duplicate check is made.
     */
    public void setOnChatMessageChangeListener(OnChatMessageChangeListener onChatMessageChangeListener) {
        if (onChatMessageChangeListener != null) {
            mOnChatMessageChangeListeners.add(onChatMessageChangeListener);
        }
    }

    /**
     * Returns false for null or for a listener that is not registered. Otherwise it removes the
     * first occurrence and returns true.
     */
    public boolean deleteOnChatMessageChangeListener(OnChatMessageChangeListener onChatMessageChangeListener) {
        return onChatMessageChangeListener != null && mOnChatMessageChangeListeners.remove(onChatMessageChangeListener);
    }

    public void setOnSystemMessageChangeListener(OnSystemMessageChangeListener onSystemMessageChangeListener) {
        if (onSystemMessageChangeListener != null) {
            mOnSystemMessageChangeListeners.add(onSystemMessageChangeListener);
        }
    }

    public boolean deleteOnSystemMessageChangeListener(OnSystemMessageChangeListener onSystemMessageChangeListener) {
        return onSystemMessageChangeListener != null && mOnSystemMessageChangeListeners.remove(onSystemMessageChangeListener);
    }

    public static VinewApplication getInstance() {
        return mInstance;
    }

    /**
     * Order matters here: the instance and database provider must exist before the map engine,
     * whose error toasts use getInstance, and before the DAOs below. getMachineCode, getPushKey
     * and getTokening are called only to fill their static caches, and their return values are
     * dropped.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mDatabaseProvider = new DatabaseProvider(this);

        initEngineManager(this.getApplicationContext());
        initImageLoader(getApplicationContext());
        initFaceConversion(this.getApplicationContext());

        getMachineCode();
        getPushKey();
        getTokening();

        // The city request carries the highest city version already stored locally, and whatever
        // list comes back is written by updateCity.
        CityDAO cityDAO = new CityDAO(mDatabaseProvider);
        String version = cityDAO.getMaxVersion();
        getCity(version);

        // Shop types are cached as raw JSON in shared preferences. With nothing cached, the
        // request uses version "0". With a cached payload whose version is, say, "5", it sends
        // "5". A cache that parses to null or lacks a version also falls back to "0".
        String shopTypeData = SharedPreferencesUtil.getShopType(this);
        if (shopTypeData == null || shopTypeData.equals("")) {
            getShopType("0");
        } else {
            Gson gson = new Gson();
            ShopTypeClient.ShopTypeData data = gson.fromJson(shopTypeData, new TypeToken<ShopTypeClient.ShopTypeData>() {
            }.getType());
            if (data != null && data.getVersion() != null) {
                getShopType(data.getVersion());
            } else {
                getShopType("0");
            }
        }
        // Computes the unread chat count from the database at startup, then requests system
        // messages, whose handler replaces the list and count when it finishes.
        onMsgChange();
        getSystemMsg();
    }

    /**
     * Created lazily on the first initEngineManager call and reused afterwards, but init runs
     * again on every call.
     */
    BMapManager mBMapManager = null;

    /**
     * Starts true and is set to false only by the permission callback below. Nothing in this class
     * sets it back.
     */
    public boolean m_bKeyRight = true;
    public static final String strKey = "YOUR_BAIDU_MAP_KEY";

    /**
     * A false return from init shows a long toast on the application context, and the manager is
     * kept either way.
     */
    public void initEngineManager(Context context) {
        if (mBMapManager == null) {
            mBMapManager = new BMapManager(context);
        }

        if (!mBMapManager.init(strKey, new MyGeneralListener())) {
            Toast.makeText(getInstance().getApplicationContext(),
                    "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
        }
    }

    // 常用事件监听，用来处理通常的网络错误，授权验证错误等
    static class MyGeneralListener implements MKGeneralListener {

        /**
         * Only codes 2 and 3 produce a toast; any other network state code is ignored.
         */
        @Override
        public void onGetNetworkState(int iError) {
            if (iError == 2) {
                Toast.makeText(VinewApplication.getInstance().getApplicationContext(), "您的网络出错啦！",
                        Toast.LENGTH_LONG).show();
            } else if (iError == 3) {
                Toast.makeText(VinewApplication.getInstance().getApplicationContext(), "输入正确的检索条件！",
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Reaches the application through the static instance, so onCreate must already have run.
         * Besides the toast, it records the rejection in m_bKeyRight.
         */
        @Override
        public void onGetPermissionState(int iError) {
            // 300: the map key was rejected
            if (iError == 300) {
                Toast.makeText(VinewApplication.getInstance().getApplicationContext(), "授权错误！", Toast.LENGTH_LONG).show();
                VinewApplication.getInstance().m_bKeyRight = false;
            }
        }
    }

    /**
     * Parses the cached shop-type JSON on every call, so each call returns a newly built list. A
     * null cache string makes Gson return null, which leads to the null result.
     */
    public List<ShopTypeClient.ShopTypeBean> getShopTypeList() {
        String shopTypeJson = SharedPreferencesUtil.getShopType(this);
        Gson gson = new Gson();
        ShopTypeClient.ShopTypeData data = gson.fromJson(shopTypeJson, new TypeToken<ShopTypeClient.ShopTypeData>() {
        }.getType());
        // Null until getShopType has saved a payload. Only payloads with a non-null type list are
        // ever stored.
        return data == null ? null : data.getTypeList();
    }

    /**
     * Returns the manifest versionName. If the package lookup throws, it prints the stack trace
     * and returns "0".
     */
    public String getVersion() {
        String version = "0";
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Static, so it can be called with any context. The context both builds the dialog and starts
     * the view intent, so it must be one that can show a dialog. An empty body, a failed envelope
     * or a missing detail only produces a log entry.
     */
    public static void checkAppUpdate(final Context context, String version) {
        VersionClient.postCheckUpdate(version, new AsyncHttpResponseHandler() {
            String tag = "CHECK_UPDATE";

            @Override
            public void onSuccess(String content) {
                if (content == null || content.length() == 0) {
                    MyLog.e(tag, "获取数据为空");
                } else {
                    Gson gson = new Gson();
                    try {
                        ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
                        }.getType());
                        // Unlike the city and shop-type fetches, no type field is checked here.
                        // Any success with a non-null detail that parses to an object shows the
                        // dialog.
                        if (info.isSuccess()) {
                            if (info.getJsonDetail() != null) {
                                final VersionClient.NewVersionInfo versionInfo = gson.fromJson(info.getJsonDetail()
                                        , new TypeToken<VersionClient.NewVersionInfo>() {
                                }.getType());
                                if (versionInfo != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    // The dialog cannot be cancelled by back or an outside touch,
                                    // so the user must either open the update URL or dismiss it.
                                    builder.setTitle("检测到新版本")
                                            .setCancelable(false)
                                            .setMessage("版本号：" + versionInfo.getVersion() + "\n" + versionInfo.getVmemo())
                                            .setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The action string is the standard view action, so
                                                    // the URL from the response is handed to whatever
                                                    // app handles it.
                                                    Intent intent = new Intent("android.intent.action.VIEW");
                                                    intent.setData(Uri.parse(versionInfo.getVurl()));
                                                    context.startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton("暂不处理", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.create().show();
                                }
                            }
                        } else {
                            MyLog.e(tag, info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        // Malformed JSON in either the envelope or the detail lands here and is
                        // only logged.
                        MyLog.e(tag, "数据解析失败");
                    }
                }
            }
        });
    }

    public DatabaseProvider getDatabaseProvider() {
        return mDatabaseProvider;
    }

    /**
     * Does nothing without a saved user. Otherwise it requests messages, passing the largest
     * message id stored for that user's ucode.
     */
    public void getLatestMsg() {
        UserLgnRgsInfo userLgnRgsInfo = SharedPreferencesUtil.getUserInfo(getApplicationContext());
        if (userLgnRgsInfo != null) {
            receiveMsg(getMaxMsgId(userLgnRgsInfo.getUcode()));
        }
    }

    /**
     * Builds the code once per process and caches it in a static config field, and later calls
     * return the cached string.
     */
    public String getMachineCode() {
        if (VinewConfig.MACHINE_CODE == null) {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null identifier into the text "null", so the hashCode
            // calls below never see null.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The UUID packs three identifiers into 128 bits. The high half is the ANDROID_ID
            // hash, and the low half combines the device id's hash, shifted left 32 bits, with the
            // SIM serial's hash taken unsigned. The same three inputs always give the same string,
            // so the code is stable across launches as long as those identifiers do not change.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
            VinewConfig.MACHINE_CODE = deviceUuid.toString();
        }
        return VinewConfig.MACHINE_CODE;
    }

    /**
     * Reads the stored push id only while the static value is null or empty, so an id saved later
     * is picked up on a later call. Once the value is non-empty it is never reread.
     */
    public String getPushKey() {
        if (VinewConfig.VINEW_PUSH_KEY == null || VinewConfig.VINEW_PUSH_KEY.equals("")) {
            VinewConfig.VINEW_PUSH_KEY = SharedPreferencesUtil.getBaiduPushId(getApplicationContext());
        }
        return VinewConfig.VINEW_PUSH_KEY;
    }

    /**
     * Uses the same lazy load as getPushKey. Because clearUserInfo resets the field to "", the
     * next call rereads the just-cleared preferences.
     */
    public String getTokening() {
        if (VinewConfig.TOKENING == null || VinewConfig.TOKENING.equals("")) {
            VinewConfig.TOKENING = SharedPreferencesUtil.getTokenValue(getApplicationContext());
        }
        return VinewConfig.TOKENING;
    }

    public UserLgnRgsInfo getUserInfo() {
        return SharedPreferencesUtil.getUserInfo(getApplicationContext());
    }

    /**
     * Clears the in-memory token as well as both stored values. Without the first line,
     * getTokening would keep returning the old token from the static field.
     */
    public void clearUserInfo() {
        VinewConfig.TOKENING = "";
        SharedPreferencesUtil.clearToken(getApplicationContext());
        SharedPreferencesUtil.clearUserInfo(getApplicationContext());
    }


    /**
     * Background loads run at priority 3 (normal 5 minus 2), and the memory cache keeps only one
     * size per image. Disk files are named by MD5 hash, and queued tasks run last-in first-out, so
     * the newest request loads first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Loads the emoji text on a separate thread so onCreate does not wait for it. Nothing signals
     * when the load finishes.
     */
    public static void initFaceConversion(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FaceConversionUtil.getInstace().getFileText(context);
            }
        }).start();
    }

    /**
     * Runs off the network callback thread, and the Runnable itself is the lock owner. It polls
     * lock every 10 ms until it succeeds, writes the cities, then unlocks with the same object. An
     * interrupt during the wait skips the write.
     */
    private void updateCity(final List<CityInfo> cityBeans) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!mDatabaseProvider.lock(this)) {
                        Thread.sleep(10);
                    }
                    CityDAO cityDAO = new CityDAO(mDatabaseProvider);
                    cityDAO.update(cityBeans);
                    mDatabaseProvider.unlock(this);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only a success whose type is TYPE_SUCCESS_DATA updates cities, and other success types are
     * dropped without a log. Failures log the server detail, or a default message when the detail
     * is null.
     */
    private void getCity(String version) {
        CityClient.post(version, new AsyncHttpResponseHandler() {
            String tag = "GET_CITY";

            @Override
            public void onSuccess(String content) {
                if (content == null || content.length() == 0) {
                    MyLog.e(tag, "获取数据为空");
                } else {
                    Gson gson = new Gson();
                    try {
                        ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
                        }.getType());
                        if (info.isSuccess()) {
                            if (info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
                                if (info.getJsonDetail() != null) {
                                    List<CityInfo> cityBeans = gson.fromJson(info.getJsonDetail()
                                            , new TypeToken<List<CityInfo>>() {
                                            }.getType());
                                    if (cityBeans != null) {
                                        updateCity(cityBeans);
                                    }
                                }
                                MyLog.d(tag, "成功");
                            }
                        } else {
                            MyLog.e(tag, info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        MyLog.e(tag, "数据解析失败");
                    }
                }

            }

            // Only defers to the base handler, so a network failure leaves the local cities as
            // they are.
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Asks the DAO for the highest message id stored for this user. receiveMsg sends it unchanged.
     */
    private String getMaxMsgId(String uid) {
        ChatMessageDAO chatMessageDAO = new ChatMessageDAO(mDatabaseProvider);
        return chatMessageDAO.getMaxMsgIdByUser(uid);
    }

    /**
     * Unlike getCity, no type check is made: any success with a non-null detail list is inserted.
     */
    private void receiveMsg(String mid) {
        //获取聊天消息
        ChatMessageClient.postReceiveMsg(mid, new AsyncHttpResponseHandler() {
            String tag = "RECEIVE_MESSAGE";

            @Override
            public void onSuccess(String content) {
                if (content == null || content.length() == 0) {
                    MyLog.e(tag, "获取数据为空");
                } else {
                    Gson gson = new Gson();
                    try {
                        ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
                        }.getType());
                        if (info.isSuccess()) {
                            if (info.getJsonDetail() != null) {
                                List<ChatMessageInfo> chatMessageInfos = gson.fromJson(info.getJsonDetail()
                                        , new TypeToken<List<ChatMessageInfo>>() {
                                        }.getType());
                                if (chatMessageInfos != null) {
                                    updateMsg(chatMessageInfos);
                                }
                            }
                            MyLog.d(tag, "成功");
                        } else {
                            MyLog.e(tag, info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        MyLog.e(tag, "数据解析失败");
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });

    }

    /**
     * Inserts under the provider lock on a new thread, then posts ON_CHAT_MESSAGE_CHANGE so the
     * recount and listener calls run on the handler's thread instead of this worker. The message
     * is sent only after unlock, and an interrupt skips both the insert and the message.
     */
    private void updateMsg(final List<ChatMessageInfo> chatMessageInfos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!mDatabaseProvider.lock(this)) {
                        Thread.sleep(10);
                    }
                    ChatMessageDAO chatMessageDAO = new ChatMessageDAO(mDatabaseProvider);
                    chatMessageDAO.insert(chatMessageInfos);
                    mDatabaseProvider.unlock(this);
                    mHandler.sendEmptyMessage(ON_CHAT_MESSAGE_CHANGE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the application, which on Android is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case ON_CHAT_MESSAGE_CHANGE:
                    onMsgChange();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Public, so callers can force a recount. The count is stored before listeners are called, so
     * a listener reading getUnreadedChatMsgCount already sees the new value.
     */
    public void onMsgChange() {
        mUnreadedChatMsgCount = getUnreadedChatMsgCountByDatabase();
        for (OnChatMessageChangeListener onChatMessageChangeListener : mOnChatMessageChangeListeners) {
            if (onChatMessageChangeListener != null) {
                onChatMessageChangeListener.onChatMessageChangeListener(mUnreadedChatMsgCount);
            }
        }
    }

    /**
     * Returns 0 when no user is saved. Otherwise it counts unread rows for that user's ucode.
     */
    private int getUnreadedChatMsgCountByDatabase() {
        int count = 0;
        UserLgnRgsInfo userLgnRgsInfo = SharedPreferencesUtil.getUserInfo(getApplicationContext());
        if (userLgnRgsInfo != null) {
            ChatMessageDAO chatMessageDAO = new ChatMessageDAO(mDatabaseProvider);
            count = chatMessageDAO.findUnreadCount(userLgnRgsInfo.getUcode());
        }
        return count;
    }

    /**
     * Each call gets a fresh handler with its own empty list. Parsed messages are collected in
     * onSuccess and handed over in onFinish.
     */
    public void getSystemMsg() {
        SystemMessageClient.postGetSysMsg(new AsyncHttpResponseHandler() {
            String tag = "getSystemMs";
            List<SystemMessageClient.SystemMessage> messageList = new ArrayList<>();

            @Override
            public void onSuccess(String content) {
                if (content == null || content.length() == 0) {
                    MyLog.e(tag, "获取数据为空");
                } else {
                    Gson gson = new Gson();
                    try {
                        ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
                        }.getType());
                        if (info.isSuccess()) {
                            if (info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
                                if (info.getJsonDetail() != null) {
                                    List<SystemMessageClient.SystemMessage> list = gson.fromJson(info.getJsonDetail()
                                            , new TypeToken<List<SystemMessageClient.SystemMessage>>() {
                                            }.getType());
                                    if (list != null) {
                                        messageList.addAll(list);
                                    }
                                }
                                MyLog.d(tag, "成功");
                            }
                        } else {
                            MyLog.e(tag, info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        MyLog.e(tag, "数据解析失败");
                    }
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }

            // onFinish runs after success and failure alike, so a failed or empty fetch replaces
            // the stored messages with an empty list and sets the unread count to zero.
            @Override
            public void onFinish() {
                super.onFinish();
                updateSysMsg(messageList);
            }
        });
    }

    /**
     * Every stored system message counts as unread. With 4 messages fetched, the count becomes 4
     * and each listener receives 4.
     */
    private void updateSysMsg(List<SystemMessageClient.SystemMessage> messageList) {
        mSystemMessages.clear();
        mSystemMessages.addAll(messageList);
        mUnreadedSysMsgCount = mSystemMessages.size();
        for (OnSystemMessageChangeListener onSystemMessageChangeListener : mOnSystemMessageChangeListeners) {
            if (onSystemMessageChangeListener != null) {
                onSystemMessageChangeListener.onSystemMessageChangeListener(mUnreadedSysMsgCount);
            }
        }
    }

    /**
     * Saves the raw detail JSON rather than a re-serialized object, and only when it parses to
     * data with a non-null type list. getShopTypeList and the version lookup in the next onCreate
     * both read that saved string.
     */
    private void getShopType(String version) {
        ShopTypeClient.post(version, new AsyncHttpResponseHandler() {
            String tag = "GET_SHOP_TYPE";

            @Override
            public void onSuccess(String content) {
                if (content == null || content.length() == 0) {
                    MyLog.e(tag, "获取数据为空");
                } else {
                    Gson gson = new Gson();
                    try {
                        ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
                        }.getType());
                        if (info.isSuccess()) {
                            if (info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
                                if (info.getJsonDetail() != null) {
                                    ShopTypeClient.ShopTypeData data = gson.fromJson(info.getJsonDetail()
                                            , new TypeToken<ShopTypeClient.ShopTypeData>() {
                                            }.getType());
                                    if (data != null && data.getTypeList() != null) {
                                        SharedPreferencesUtil.saveShopType(VinewApplication.this, info.getJsonDetail());
                                    }
                                }
                                MyLog.d(tag, "成功");
                            }
                        } else {
                            MyLog.e(tag, info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        MyLog.e(tag, "数据解析失败");
                    }
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Sends a chat message and updates the passed object in place. A group id of "0" means a
     * direct message, sent as type "0" with the friend id. Any other group id, say "12", sends
     * type "1" with "12". The message's own type goes as the level, and null input sends nothing
     * and calls no listener.
     */
    public void pushChatMsg(final ChatMessageInfo chatMessageInfo, final String value, final ChatMessageClient.PushChatMsgResultListener listener) {
        if (chatMessageInfo != null) {
            String type;
            String id;
            if (chatMessageInfo.getGroupId().equals("0")) {
                type = "0";
                id = chatMessageInfo.getFriendId();
            } else {
                type = "1";
                id = chatMessageInfo.getGroupId();
            }
            String level = chatMessageInfo.getType();

            ChatMessageClient.postPushChatMsg(type, id, level, value, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // The status is set to sending when the request starts, so any code holding
                    // this object sees it in progress.
                    chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_ING);
                    super.onStart();

                }

                @Override
                public void onSuccess(String content) {
                    if (content == null || content.length() == 0) {
                        chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_FAILURE);
                        if (listener != null) {
                            listener.onFailure("未知错误");
                        }
                    } else {
                        MyLog.syso(content);
                        Gson gson = new Gson();
                        try {
                            ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
                            }.getType());
                            if (info.isSuccess()) {
                                if (info.getJsonDetail() != null) {
                                    List<ChatMessageInfo> list = gson.fromJson(info.getJsonDetail()
                                            , new TypeToken<List<ChatMessageInfo>>() {
                                            }.getType());
                                    // Only the first returned record is used. The server's copy
                                    // overwrites the ids, time, participants, type and content,
                                    // and the message is marked as sent by this user and already
                                    // read before it is stored.
                                    if (list != null && list.size() > 0) {
                                        ChatMessageInfo data = list.get(0);
                                        chatMessageInfo.setIsFromMe(true);
                                        chatMessageInfo.setHasReaded(true);
                                        chatMessageInfo.setId(data.getId());
                                        chatMessageInfo.setTime(data.getTime());
                                        chatMessageInfo.setUserId(data.getUserId());
                                        chatMessageInfo.setUserUrl(data.getUserUrl());
                                        chatMessageInfo.setGroupId(data.getGroupId());
                                        chatMessageInfo.setFriendId(data.getFriendId());
                                        chatMessageInfo.setFriendUrl(data.getFriendUrl());
                                        chatMessageInfo.setType(data.getType());
                                        chatMessageInfo.setContent(data.getContent());
                                        chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_SUCCESS);


                                        ChatMessageDAO dao = new ChatMessageDAO(mDatabaseProvider);
                                        dao.insert(chatMessageInfo);
                                        if (listener != null) {
                                            listener.onSuccess();
                                        }
                                        // The early return keeps the failure status and failure
                                        // callback below from also running after a stored success.
                                        return;
                                    }
                                }
                                // A success with no detail or an empty list still counts as a
                                // failure.
                                chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_FAILURE);
                                if (listener != null) {
                                    listener.onFailure("未知错误");
                                }
                            } else {
                                chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_FAILURE);
                                if (listener != null) {
                                    listener.onFailure(info.getDetail() == null ? "数据访问异常" : info.getDetail());
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            MyLog.syso(e.toString());
                            chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_FAILURE);
                            if (listener != null) {
                                listener.onFailure("数据解析失败");
                            }
                        }
                    }

                }

                // Network errors always pass the same fixed message to the listener, whatever the
                // response body holds.
                @Override
                public void onFailure(Throwable error, String content) {
                    chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_FAILURE);
                    MyLog.syso(content);
                    if (listener != null) {
                        listener.onFailure("网络错误");
                    }
                }

                // Runs after success or failure and recounts unread chat messages. It does not
                // call super.
                @Override
                public void onFinish() {
                    onMsgChange();
                }
            });
        }
    }
}
