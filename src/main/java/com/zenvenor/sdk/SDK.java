/*
 * Connects a game, through AFSDK's function registry and key-value store, to the Xiaomi game
 * center and to the Operateed, MsaIdHelper and LediDialogd SDKs for setup, login, session checks,
 * role and payment reports and exit. androidOnCreate must run first to capture the context;
 * globalInit then maps the game's function names to the static SDK_ methods below. A Xiaomi login
 * that succeeds stores uid and session and posts ENTER_GAME to a main-looper handler. That handler
 * shows a wait dialog and asks the game server to validate the pair before the uid is handed to
 * AFSDK. Role and payment reports read their values from AFSDK keys, so the game must set those
 * keys before calling.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.zenvenor.library.MobileInfo;
import com.ledi.msa.MsaIdHelper;
import com.ledi.util.Operateed;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qt.ld.LediDialogd;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.RoleData;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.apache.http.Header;
import org.json.JSONObject;

public class SDK
{
    /**
     * Set only by androidOnCreate, and every Xiaomi and channel SDK call below casts it to
     * Activity.
     */
    private static Context mContext;
    /**
     * Filled from the Xiaomi account on login code 0; doTryEnterGame and SDK_CheckSession read
     * them without checking that a login has succeeded.
     */
    private static String mUid, mSession;

    /**
     * Created while ENTER_GAME is handled; each dismiss call is reached only after that, so the
     * field is set by then.
     */
    private static ProgressDialog progress;
    /**
     * True while no login is running. SDK_Login clears it, and a second call while it is false
     * does nothing. It is set again on login failure or cancel, on a failed server check, or one
     * second after a passed check through ISRELOGIN.
     */
    private static boolean flag = true;

    private static final int LOGIN = 1000;
    private static final int ENTER_GAME = 1001;
    private static final int ISRELOGIN = 1002;
    /**
     * Bound to the main looper, so work posted from the login and HTTP callbacks runs on the UI
     * thread whatever thread posted it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) 
    {
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case LOGIN:
                    // Retries after a failed or cancelled login; the callback resets flag first,
                    // so this call really starts a new login.
                    SDK_Login();
                    break;
                case ISRELOGIN:
                    // Posted one second after a passed server check, so login is re-enabled only
                    // after that delay.
                    flag = true;
                    progress.dismiss();
                    break;
                case ENTER_GAME:
                    // The last argument makes the dialog cancelable; it is dismissed again by
                    // ISRELOGIN, or by doTryEnterGame when the check fails.
                    progress = ProgressDialog.show(mContext, "", "请稍后...", true, true);
                    doTryEnterGame();
                    break;
            }
        }
    };
    
    // 该类在游戏创建时调用  
    public static void androidOnCreate()
    {
        Log.d("Cocos2dx", "!!! androidOnCreate");
        mContext = AFSDK.getInstance().getContext();
		// Operateed.getChannelInfo runs on its own thread and nothing waits for it, so later calls
		// can start before it finishes.
		new Thread(new Runnable() {  
            @Override  
            public void run() {  
                Operateed.getChannelInfo(mContext);

            }  
        }).start();  
    }
    
    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder,
			final URLSpan urlSpan,String args) 
	{
		// Copies urlSpan's start, end and flags so the new ClickableSpan covers the same text with
		// the same span behaviour.
		int start = clickableHtmlBuilder.getSpanStart(urlSpan);
		int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
		int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
	
		ClickableSpan clickableSpan = new ClickableSpan() 
		{
			public void onClick(View view)
			{   
				
			}
		};
		clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
	}
    
    // 注册游戏中调用的接口
    public static void globalInit()
    {
        Log.d("Cocos2dx", "!!! globalInit");
        // The second string of each pair is the name of a static method in this class, so the two
        // must be changed together if either is renamed.
        AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
        AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
        AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
        AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
        AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
        AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
        AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
        AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
        AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_EnterGame");
        AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "SDK_OnDestroy");
        AFSDK.getInstance().registerFunction("Fun_OnRoleCreate", "SDK_OnRoleCreate");
    }
    
    // 初始化
    // 此处获取的是玩游戏获取的权限
    public static boolean isGetJurisdiction = false;
    /**
     * Set by sendMachineCode when AFSDK reports the permission; nothing here sets it back to
     * false.
     */
    public static void SDK_Init()
    {
        System.out.println("!!!!!!!!!!!!!!!!!!SDK_Init");
        // User consent reaches the Xiaomi platform before the MSA and channel SDKs start and
        // before message 1000 goes to AFSDK.
        MiCommplatform.getInstance().onUserAgreed((Activity) mContext);
        init44755Sdk();
        sendMachineCode();
        AFSDK.getInstance().sendEmptyMessage(1000);
    }
    public static void init44755Sdk()
    {
        // 初始化MSA设备标识，再初始化渠道SDK
        MsaIdHelper.getInstance().init((Activity)mContext);
        // Game and channel IDs come from AFSDK config keys and go to LediDialogd unchecked.
        String gameid = AFSDK.getInstance().getValue("Game_ID");
        String qudao = AFSDK.getInstance().getValue("Channel_ID");
        LediDialogd.quick((Activity)mContext, gameid, qudao);
    }
    public static void sendMachineCode()
    {
        // The machine code is sent only when AFSDK reports the permission; otherwise the flag
        // stays false and nothing is sent.
        if (AFSDK.getJurisdiction())
        {
            isGetJurisdiction = true;
            MobileInfo.sendMachineCode();
        }
    }
    
    // 登录
    public static void SDK_Login()
    {
        if (flag)
        {
            flag = false;
            // Codes -102 (login failure), -12 (cancel) and any unlisted code reset flag and post
            // LOGIN, so login is offered again until it succeeds. -18006 (login already in
            // progress) leaves flag false. Code 0 stores the account and starts the server check.
            MiCommplatform.getInstance().miLogin((Activity) mContext, new OnLoginProcessListener() 
            {
                @Override
                public void finishLoginProcess(int code, MiAccountInfo accountInfo) 
                {
                    switch (code) 
                    {
                        case -102:
                            flag = true;
                            System.err.println("!!!MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL");
                            handler.sendEmptyMessage(LOGIN);
                            break;
                        case -12:
                            flag = true;
                            System.err.println("!!!MI_XIAOMI_GAMECENTER_ERROR_CANCEL");
                            handler.sendEmptyMessage(LOGIN);
                            break;
                        case -18006:
                            System.out.println("!!!登录操作正在进行中");
                            break;
                        case 0:
                            // The numeric uid becomes text because the server request and AFSDK
                            // both take it as a string.
                            mUid = String.valueOf(accountInfo.getUid());
                            mSession = accountInfo.getSessionId();
                            handler.sendEmptyMessage(ENTER_GAME);
                            break ;
                        default:
                            flag = true;
                            handler.sendEmptyMessage(LOGIN);
                            System.err.println("!!!登录失败");
                            break;
                    }
                }
            });
        }
    }
    
    // 通知服务器开始检验用户
    private static void doTryEnterGame() 
    {
        // For example, a Client_Url base gives that base followed by /check_uid, requested with
        // uid and session as parameters.
        String url = AFSDK.getInstance().getValue("Client_Url") + "/check_uid";
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", mUid);
        requestParams.put("session", mSession);
        HttpUtil.get(url, requestParams, new JsonHttpResponseHandler() 
        {    
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
            {
                // Success needs both an HTTP success and status 1 in the JSON. A missing or
                // non-integer status throws, is caught and ends in the failure branch below, like
                // any other status.
                boolean mFlag = false;
                try
                {
                    int status = response.getInt("status");
                    if(status == 1)
                    {
                        Log.d("Cocos2dx", "!!! mUid = " + mUid);
                        mFlag = true;
                        // The uid is stored before message 1002 is sent, so it is already in AFSDK
                        // when 1002 goes out.
                        AFSDK.getInstance().setValue("Game_Sdk_Uid", mUid);
                        Operateed.dologin((Activity)mContext,mUid,"");
                        AFSDK.getInstance().sendEmptyMessage(1002);
                        // Because flag comes back only after a one-second delay, a login request
                        // arriving right after success is ignored.
                        handler.sendEmptyMessageDelayed(ISRELOGIN, 1000);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(!mFlag)
                {
                    // A rejected check resets flag, closes the dialog and sends 1003, the same
                    // three steps as the HTTP failure path below.
                    flag = true;
                    progress.dismiss();
                    AFSDK.getInstance().sendEmptyMessage(1003);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
            	flag = true;
            	progress.dismiss();
                AFSDK.getInstance().sendEmptyMessage(1003);
            }
        });
    }
    
    // 检验session是否有效
    public static void SDK_CheckSession()
    {
        // Unlike doTryEnterGame, this queries the bare Client_Url with operation=CHECK_UID instead
        // of the /check_uid path.
        String loginurl = AFSDK.getInstance().getValue("Client_Url");
        RequestParams requestParams = new RequestParams();
        requestParams.put("operation", "CHECK_UID");
        requestParams.put("uid", mUid);
        requestParams.put("session", mSession);
        HttpUtil.get(loginurl, requestParams, new JsonHttpResponseHandler() 
        {    
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
            {
                Log.d("Cocos2dx", "!!! onSuccess response = " + response);  
                // 1006 is sent only for status 1. Any other status, a parse error or an HTTP
                // failure sends 1007, so each response yields one of the two.
                boolean tempflag = false;
                try {
                    int status = response.getInt("status");
                    if (status == 1) {
                        tempflag = true;
                        AFSDK.getInstance().sendEmptyMessage(1006);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (tempflag == false) {
                    AFSDK.getInstance().sendEmptyMessage(1007);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                AFSDK.getInstance().sendEmptyMessage(1007);
            }
        
        });
    }

    // 切换账号
    public static void SDK_SwitchAccount()
    {
        // Clearing the stored uid first leaves the game with no SDK user until a new login passes
        // the server check. If a login is already running, SDK_Login does nothing and the uid
        // stays empty.
        AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
        SDK_Login();
    }

    // 退出SDK游戏
    public static void SDK_QuitDialog()
    {
        MiCommplatform.getInstance().miAppExit((Activity) mContext, new OnExitListner() 
        {
            @Override
            public void onExit(int exitCode) 
            {
                // Only exit code 10001 finishes the activity and ends the process; any other code
                // leaves the app running.
                switch (exitCode)
                {
                    case 10001: 
                        ((Activity)mContext).finish();
                        System.exit(0);
                        break;
                    default: 
                        break;
                }
            }
        });
    }

    /**
     * Reports the role to the channel SDK through Operateed.roleInfo1. submitRoleData sends the
     * same role to Xiaomi, and both skip the same role name.
     */
    private static void sendRoleInfo()
    {
        String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
        
        // 角色名为"部队战士"时不上报角色
        if(roleName.equals("部队战士")){
            return;
        }
        String roleID = AFSDK.getInstance().getValue("Game_Role_Identityid");
        String roleLvl = AFSDK.getInstance().getValue("Game_Role_Level");
        String areaID = AFSDK.getInstance().getValue("Game_Server_Id");
        String areaName = AFSDK.getInstance().getValue("Game_Server_Name");
        String roleVip = AFSDK.getInstance().getValue("Game_Role_Vip_Level");
        String roleCTime = AFSDK.getInstance().getValue("Game_Role_Create_Date");
        
        Operateed.roleInfo1((Activity)mContext,areaID,areaName,roleName,roleID,roleLvl,roleVip,roleCTime);
    }


    private static void submitRoleData()
    {
        String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
        
        // 角色名为"部队战士"时不上报角色
        if(roleName.equals("部队战士")){
            return;
        }
        RoleData data = new RoleData();
        data.setLevel(AFSDK.getInstance().getValue("Game_Role_Level"));
        data.setRoleId(AFSDK.getInstance().getValue("Game_Role_Identityid"));
        data.setRoleName(roleName);
        data.setServerId(AFSDK.getInstance().getValue("Game_Server_Id"));
        data.setServerName(AFSDK.getInstance().getValue("Game_Server_Name"));
        // The zone fields reuse the server id and name, since no separate zone keys are read.
        data.setZoneId(AFSDK.getInstance().getValue("Game_Server_Id"));
        data.setZoneName(AFSDK.getInstance().getValue("Game_Server_Name"));
        MiCommplatform.getInstance().submitRoleData((Activity)mContext, data);
    }


    /**
     * Reports a Xiaomi payment result to the channel SDK; statusValue is "success" or "fail", as
     * passed by SDK_ChargeCoin.
     */
    private static void sendPayInfo(String statusValue)
    {
        String orderID = AFSDK.getInstance().getValue("Game_Charge_Cpid");
        int iCount = Integer.parseInt(AFSDK.getInstance().getValue("Game_Charge_Money"));
        String roleID = AFSDK.getInstance().getValue("Game_Role_Identityid");
        String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
        String areaID = AFSDK.getInstance().getValue("Game_Server_Id");
        String areaName = AFSDK.getInstance().getValue("Game_Server_Name");
        String moneyName = AFSDK.getInstance().getValue("Game_Money_Name");
        // somePrice is money times rate, cut to an int. For example, money 6 and rate 10 give 60,
        // while money 5 and rate 0.5 give 2.5, which the cast turns into 2.
        float rate = Float.parseFloat(AFSDK.getInstance().getValue("Rate"));
        int somePrice = (int) (iCount * rate);
        String desc = somePrice + moneyName;
        
        String chargeType = AFSDK.getInstance().getValue("Game_Charge_Type");
        // Charge type "2" replaces the currency name with a fixed gift-pack label and reports
        // quantity 1; desc becomes the money followed by that label.
        if(chargeType.equals("2")){
            desc = iCount + "活动礼包";
            moneyName = "活动礼包";
            somePrice = 1;
        }

        // The money goes in as a double times 100, so 6 becomes 600.0, and orderID is passed in
        // two argument positions.
        Operateed.Payment((Activity)mContext,areaID,areaName,roleName,roleID,orderID,moneyName,somePrice,Double.valueOf(iCount*100),desc,orderID,statusValue);
    }


    // 如果是在游戏里创建角色，则在进游戏时提交角色,如果是在sdk创建角色，则在创角完成提交角色
    public static void SDK_EnterGame()
    {
        // Sends both the channel and the Xiaomi report. SDK_OnRoleCreate does the same, while
        // SDK_OnRoleLevelUp updates only Xiaomi.
        sendRoleInfo();
        submitRoleData();
    }
    
    public static void SDK_OnRoleCreate()
    {
        sendRoleInfo();
        submitRoleData();
    }

    public static void SDK_OnRoleLevelUp()
    {
        submitRoleData();
    }

    // 进入用户中心
    public static void SDK_EnterUserCenter()
    {
        // The Xiaomi user center is not opened; the game only gets a toast.
        AFSDK.getInstance().ToastMessage("暂不支持个人中心");
    }

    // 充值
    public static void SDK_ChargeCoin()
    {
        final String orderID = AFSDK.getInstance().getValue("Game_Charge_Cpid");
        final String serverID = AFSDK.getInstance().getValue("Game_Server_Id");
        Log.e("Cocos2dx", "!!!orderID:" + orderID);
        // Game_Charge_Money must be a whole-number string, or parseInt throws before the payment
        // UI opens.
        int amount = Integer.parseInt(AFSDK.getInstance().getValue("Game_Charge_Money"));
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(orderID);
        // The server id is attached to the order as the CP user info, next to the CP order id.
        miBuyInfo.setCpUserInfo(serverID);
        miBuyInfo.setAmount(amount);
        // 附加角色信息
        Bundle bundle = new Bundle();
        bundle.putString("balance", AFSDK.getInstance().getValue("Game_Role_Money"));
        bundle.putString("vip", AFSDK.getInstance().getValue("Game_Role_Vip_Level"));
        bundle.putString("lv", AFSDK.getInstance().getValue("Game_Role_Level"));
        bundle.putString("partyName", AFSDK.getInstance().getValue("Game_Role_Guild_Name"));
        bundle.putString("roleName", AFSDK.getInstance().getValue("Game_Role_Name"));
        bundle.putString("roleId", AFSDK.getInstance().getValue("Game_Role_Identityid"));
        bundle.putString("serverName", AFSDK.getInstance().getValue("Game_Server_Name"));

        miBuyInfo.setExtraInfo(bundle);
        MiCommplatform.getInstance().miUniPay((Activity) mContext, miBuyInfo, new OnPayProcessListener() {
            
            @Override
            public void finishPayProcess(int payCode) {
                // Code 0 reports success. -18004, -18003 and any other code report fail, exactly
                // as the default case does.
                switch (payCode) {
                    case 0:
                        sendPayInfo("success");
                        break;
                    case -18004:
                    case -18003:
                        sendPayInfo("fail");
                        break;
                    default:
                        sendPayInfo("fail");
                        break;
                }
                
            }
        });
    }

    // 该方法在游戏OnDestroy方法中调用
    public static void SDK_OnDestroy()
    {
    }

}
