/*
 * Shared base for the app's screens. It builds a standard top bar with back and complete buttons,
 * shows toasts and alert dialogs, and keeps process-wide state in static fields: three product
 * image root paths and one cart. It also drives the welcome sequence, where each step starts from
 * the previous step's service callback: initWelcomeView checks the network, checkVersion asks for
 * the latest version, upgradeSystem either starts a download or goes on, and
 * loadProductImageRootPath fills the image paths before calling the initMain hook that subclasses
 * override. Failures offer retry or quit dialogs. Every instance registers with ScreenManager
 * between onCreate and onDestroy and reads its launch extras through a lazily cached bundle.
 */
package com.lorrotia.deal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.R;
import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.UserPreference;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBase extends Activity {
	/**
	 * Root paths for product images, filled by loadProductImageRootPath from the service's
	 * Name/Url pairs; they stay null until that call succeeds and are shared by every screen in
	 * the process.
	 */
	public static String SmallProductImage;
	public static String MediumProductImage;
	public static String LargeProductImage;
	public UserPreference UserPreferences = null;
	/**
	 * One cart for the whole process, created on the first getCart call and replaceable through
	 * setCart.
	 */
	private static CartInfo myCartInfo;
	/**
	 * Static, so the last loaded shake animation is shared by every caller of Shake.
	 */
	static Animation animation;	
	
	/**
	 * Shortest form: title from a resource, back button shown with the default return text,
	 * complete button hidden.
	 */
	public void setTopBar(final int titleResID,LinearLayout topbar){
		SetTopBar(getString(titleResID),topbar,true,getString(R.string.text_return),false, null,null);
	}
		
		/**
		 * Loads the shake animation, calls LorrotiaApp.Shake with the same context, then plays the
		 * animation on the given view.
		 */
		public static void Shake(View v,Context context){
			 animation = 
				    AnimationUtils.loadAnimation(context, R.anim.shake);
				 LorrotiaApp.Shake( context );
				  v.startAnimation(animation); 
		}
		
	/**
	 * The back button is always shown; complite decides whether the complete button appears and
	 * gets the listener, and the default back and complete drawables are used.
	 */
	public void SetTopBar(String title, LinearLayout topbar,
			boolean complite, String complite_text, View.OnClickListener onTopBarCompliteClickListener) 
	{
		SetTopBar(title, topbar, true, getString(R.string.text_return), complite, complite_text, onTopBarCompliteClickListener, R.drawable.back, R.drawable.complite);
	}

	/**
	 * 设置Topbar
	 */	
	public void setTopBar(final int titleResID, LinearLayout topbar_container,
			boolean hasPre, final int preTText, boolean isCompli, final int compliText,
			View.OnClickListener onTopBarCompliteClickListener,int preBackgroundResId,int compliBackgroundResId) {
		// Every text resource is resolved before delegating, so each id must be valid even when
		// the matching button ends up hidden.
		SetTopBar(getString(titleResID), topbar_container, hasPre, getString(preTText), isCompli, 
					getString(compliText), onTopBarCompliteClickListener,preBackgroundResId,compliBackgroundResId);
	}
	
	/**
	 * 设置Topbar
	 */
	public void SetTopBar(String title, LinearLayout topbar_container,
			boolean hasPre, String preTText, boolean isCompli, String compliText,
			View.OnClickListener onTopBarCompliteClickListener,int preBackgroundResId,int compliBackgroundResId) {		
		
		// Clearing the container first lets a screen call this again without stacking a second
		// bar.
		topbar_container.removeAllViews();
		View topbar_layout = View.inflate(ActivityBase.this, R.layout.top_bar,
				null);
		topbar_container.addView(topbar_layout, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);		
		
		TextView txtTopBarTitle = ((TextView) topbar_layout
						.findViewById(R.id.txtTopBarTitle));		
		txtTopBarTitle.setText(title);
		
		ImageButton btnPrevious = ((ImageButton) topbar_layout
				.findViewById(R.id.ibTuanSelectBack));
		btnPrevious.setBackgroundResource(preBackgroundResId);

		ImageButton btnNext = ((ImageButton) topbar_layout
				.findViewById(R.id.ibTopBarComplite));
		btnNext.setBackgroundResource(compliBackgroundResId);
		// Back always cancels: the activity reports RESULT_CANCELED to its caller and finishes.
		if (hasPre) {
			btnPrevious.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ActivityBase.this.setResult(RESULT_CANCELED);
					ActivityBase.this.finish();
				}
			});
		} else {
			btnPrevious.setVisibility(View.GONE);
		}
		// When isCompli is true the button stays visible with whatever listener was passed in.
		if (isCompli) {
			btnNext.setOnClickListener(onTopBarCompliteClickListener);
		} else {
			btnNext.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The back text is always the default return string, and the default back and complete
	 * drawables are always used; preTText is not passed on.
	 */
	public void SetTopBar(String title, LinearLayout topbar_container,
			boolean hasPre, String preTText, boolean isCompli, String compliText,
			View.OnClickListener onTopBarCompliteClickListener) 
	{
		SetTopBar(title, topbar_container, hasPre, getString(R.string.text_return), isCompli, 
				compliText, onTopBarCompliteClickListener, R.drawable.back, R.drawable.complite);
	}

	
	
	
	/* 欢迎界面设置************************************************************************ */
	/*1、常量*/
	//初始化完成标志
	public static boolean IsInited = false;
	/**
	 * Progress label on the welcome layout. initWelcomeView looks it up, so that layout must
	 * already be set with setContentView, and every later welcome step writes its status into it.
	 */
	TextView lblInitProgressStatus;
	/**
	 * 初始化欢迎界面
	 */
	public void initWelcomeView(){
		//检查网络 
		lblInitProgressStatus = ((TextView)findViewById(R.id.lblInitProgressStatus));
		lblInitProgressStatus.setText(R.string.main_welcome_init_progress_status_text_check_network);
		// Online goes straight to the version check; the rest of the sequence continues from that
		// call's callback.
		if(LorrotiaApp.isNetworkConnected(this))
		{
			//检查版本
			checkVersion();
			
		}else
		{
			// Offline: retry runs this whole method again, and quit finishes this activity.
			DialogInterface.OnClickListener onRetryClickListener = new DialogInterface.OnClickListener() 
			{	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{	
					ActivityBase.this.initWelcomeView();
				}
			};
			DialogInterface.OnClickListener onExitClickListener = new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					ActivityBase.this.quitApplication();
				}
			};
			
			//显示提示框
			showMessageBox(R.string.text_default_title, 
						   R.string.com_msg_reconnect, 
						   R.string.text_retry, 
						   onRetryClickListener, 
						   R.string.text_quit, 
						   onExitClickListener);
		}
	}
	
	
	/**
	 * Both toast helpers use the short duration and this activity as context.
	 */
	public void showToastMessage(int id){		
	     Toast.makeText(ActivityBase.this, getString(id),  Toast.LENGTH_SHORT).show();	     
	  }
	public void showToastMessage(String message){		
	     Toast.makeText(ActivityBase.this, message,  Toast.LENGTH_SHORT).show();	     
	  }
	
	/**
	 * 加载图片路径
	 */
	private void loadProductImageRootPath(){
		//加载基础数据
		lblInitProgressStatus.setText(R.string.main_welcome_init_progress_status_text_load_init_data);
		
		// Third welcome step, reached when no upgrade is needed, when the user declines one, or
		// when the version reply can't be parsed.
		ServiceInvoder serviceInvoder = new ServiceInvoder(this,R.string.service_get_product_image_root_code){
			
			@Override
			public void onCallBack(ResultInfo resultInfo) {
				// Any status other than HTTP OK only shows the message; initMain is not reached.
				if(resultInfo.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					showMessageBox(resultInfo.getMessage());
				}
				else
				{
					try {
						JSONObject resultJSONObject = new JSONObject(resultInfo.getResult());
						// ResultCode 1 marks success, and Result holds objects with Name and Url.
						// Names are matched case-insensitively, e.g. Name "smallproductimage" sets
						// SmallProductImage, and unknown names are skipped.
						if(resultJSONObject.getInt("ResultCode") == 1)
						{
							JSONArray resultArray = resultJSONObject.getJSONArray("Result");
							int length = resultArray.length();
							for(int i = 0;i<length;i++)
							{
								JSONObject imageJsonObject = (JSONObject)resultArray.get(i);
								String name = imageJsonObject.getString("Name");
								String path = imageJsonObject.getString("Url");
								if(name.equalsIgnoreCase("SmallProductImage"))
								{
									ActivityBase.SmallProductImage = path;
								}else if(name.equalsIgnoreCase("MediumProductImage"))
								{
									ActivityBase.MediumProductImage = path;
								}else if(name.equalsIgnoreCase("LargeProductImage"))
								{
									ActivityBase.LargeProductImage = path;
								}
								
							}
							
							// initMain runs only after every entry has been read, so subclasses
							// see all paths the reply supplied.
							initMain();
							
						}
						else
						{
							showMessageBox(resultJSONObject.getString("ErrorMessage"));	
						}
					} catch (JSONException e) {
						// A malformed reply is only logged: no dialog is shown and initMain is not
						// reached.
						e.printStackTrace();
					}
				}
				
			}		
			
		};
		
		serviceInvoder.asynCallService();
		
		
	}
	
	/**
	 * Hook for subclasses, called once the image paths are loaded; empty here.
	 */
	protected void initMain(){
		
	}
	
	/**
	 * 检查版本升级
	 */
	private void checkVersion(){		
		lblInitProgressStatus.setText(R.string.main_welcome_init_progress_status_text_check_version);		
		// Second welcome step. The anonymous invoker holds its own retry and quit listeners; retry
		// calls checkVersion again, which builds a fresh invoker.
		ServiceInvoder checkVersionServiceInvoker = new ServiceInvoder(this,R.string.service_get_last_version){
			//版本获取失败，尝试按钮
			private DialogInterface.OnClickListener onRetryClickListener = new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
					ActivityBase.this.checkVersion();
				} 	            
			};
			//版本获取失败，退出按钮
			private DialogInterface.OnClickListener onExitClickListener = new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
					ActivityBase.this.quitApplication();
				} 	            
			};
			
			@Override
			public void onCallBack(ResultInfo resultInfo) {
				// Any HTTP status other than 200 is logged and answered with the reconnect dialog.
				if(resultInfo.getResponseCode() != 200){					
					Log.i("CheckVersion", resultInfo.getMessage());
					showMessageBox(
									   R.string.text_default_title, 
									   R.string.com_msg_reconnect, 
									   R.string.text_retry, 
									   this.onRetryClickListener, 
									   R.string.text_quit, 
									   this.onExitClickListener);
				}
				else{
					try {
						JSONObject resultJSONObject = new JSONObject(resultInfo.getResult());
						// On success the Result object goes to upgradeSystem; a JSONException
						// thrown there also lands in the catch below.
						if(resultJSONObject.getInt("ResultCode") == 1){
							JSONObject version = resultJSONObject.getJSONObject("Result");
					      	upgradeSystem(version);										
						}
						else
						{
							// A server-side error shows the server's ErrorMessage with the same
							// retry and quit choices.
							Log.i("CheckVersion", resultJSONObject.getString("ErrorMessage"));
							showMessageBox(getString(R.string.text_default_title), resultJSONObject.getString("ErrorMessage"),
									getString(R.string.text_retry), this.onRetryClickListener, getString(R.string.text_quit), this.onExitClickListener);
						}
					} catch (JSONException e) {
						// If the reply or the version object can't be parsed, the version check is
						// skipped and loading continues.
						lblInitProgressStatus.setText(R.string.main_welcome_init_progress_status_text_load_init_data);
						loadProductImageRootPath();						
					}
					
				}							
			}
		};
		
		checkVersionServiceInvoker.asynCallService("LorrotiaDeal");			
		
	
	}
	/**
	 * Calls Activity.finish directly, so a subclass override of finish does not run.
	 */
	private void quitApplication() {
		super.finish();
	}
	
	
	private void upgradeSystem(JSONObject version) throws NumberFormatException, JSONException {
		// Dots are stripped before parsing, e.g. "2.1.0" becomes 210. The current version string
		// from LorrotiaApp is parsed as an integer too, and the two numbers are compared.
		int LastestVersion = Integer.parseInt(version.getString("Version").toString().replace(".", ""));
		int CurrentVersion = Integer.parseInt(LorrotiaApp.getversionString(this));
		// 是否强制升级
		Boolean isMustUpgrade = version.getBoolean("IsMustUpdate");
		// 当前版本小于最新版本,提示升级
		if (CurrentVersion < LastestVersion) {
			// A mandatory upgrade starts the download at once and does not continue the welcome
			// sequence; an optional one asks the user first.
			String downloadUrl = version.getString("DownloadUrl");
			//强制升级时直接下载
			if(isMustUpgrade){
			LorrotiaApp.downFile(version.getString("DownloadUrl").toString(), this);		
			}
			else
			chooseUpgrade(downloadUrl);
		}
		else {
			// Up to date: go on to load the image paths.
			loadProductImageRootPath();
		}
	}
	
	public void chooseUpgrade(final String downloadUrl) {
		// 升级对话框
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.text_updgrade_title).setMessage(R.string.text_confirm_upgrade_message)
				.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
					// Guards against a second download when the positive button on this dialog is
					// tapped more than once.
					private boolean isClicked = false;

					@Override
					public void onClick(DialogInterface dialog, int which) {						
				           if (!isClicked) {
				        	   isClicked = true;
							LorrotiaApp.downFile(downloadUrl, ActivityBase.this);
		                }
					}
				})
				.setNegativeButton(R.string.text_no,

				new DialogInterface.OnClickListener() {
					// Declining continues loading as if no upgrade were available.
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						loadProductImageRootPath();
					}
				}).create();
		dialog.show();
	}
	
	/*结束欢迎界面设置********************************************************************* */
	/* 共享数据设置************************************************************************ */
	public void setCart(CartInfo cart){
		myCartInfo = cart;	
	}
	
	/**
	 * Lazily creates the shared cart with this activity as its context; later screens get the same
	 * object.
	 */
	public CartInfo getCart() {
		if (myCartInfo == null) {
			myCartInfo = new CartInfo(this);
		}
		return myCartInfo;
	}

	
	
	
	/*结束共享数据设置********************************************************************* */
	/* Activity的初始化,启动,活动，生命周期***************************************************** */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Each screen registers with ScreenManager and gets its own UserPreference.
		super.onCreate(savedInstanceState);
		
		//屏幕管理器
		ScreenManager.pushActivity(this);
		
		UserPreferences = new UserPreference(this);
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removal pairs with the push in onCreate.
		ScreenManager.removeActivity(this);
	}

	/* 结束Activity的启动,活动，生命周期**************************************************** */

	/* 界面显示***************************************************************************** */
	public void showMessageBox(String title,String content)
	{
		// Single-button dialog. The OK button has no listener, so it only dismisses, and the
		// dialog is cancelable, so Back also closes it.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(content);
		alertBuilder.setPositiveButton(R.string.text_ok, null);
		alertBuilder.setCancelable(true);	
		alertBuilder.create().show();
	}


	/**
	 * Two-button form that all resource-id variants funnel into; closing with Back runs neither
	 * listener.
	 */
	public void showMessageBox(String title,String content,String pbuttonTitle, DialogInterface.OnClickListener pOnClickListener,String nbuttonTitle, DialogInterface.OnClickListener nOnClickListener)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(content);
		alertBuilder.setPositiveButton(pbuttonTitle, pOnClickListener);
		alertBuilder.setNegativeButton(nbuttonTitle, nOnClickListener);
		alertBuilder.setCancelable(true);
		alertBuilder.create().show();
	}	
	
	
	public void showMessageBox(int titleResourceId,int messageResourceId,int pbuttonTitleResourceId, DialogInterface.OnClickListener pOnClickListener,int nbuttonTitleResourceId, DialogInterface.OnClickListener nOnClickListener)
	{
		showMessageBox(getString(titleResourceId), 
					   getString(messageResourceId), 
					   getString(pbuttonTitleResourceId), 
					   pOnClickListener, 
					   getString(nbuttonTitleResourceId), 
					   nOnClickListener);
	}
	
	public void showMessageBox(String message)
	{		
		showMessageBox(getString(R.string.text_default_title), message);
	}	
	
	public void showMessageBox(int titleResourceId, String message)
	{		
		showMessageBox(getString(titleResourceId), message);
	}
	
	public void showMessageBox(int titleResourceId,int messageResourceId)
	{
		showMessageBox(getString(titleResourceId), getString(messageResourceId));
	}
	public void showMessageBox(int messageResourceId)
	{
		showMessageBox(getString(R.string.text_default_title), getString(messageResourceId));
	}
	
	
	/**
	 * Turns each JSONObject element into a HashMap from its keys to their raw values. Elements
	 * that are not objects are skipped, and nested arrays or objects stay as org.json values, e.g.
	 * [{"a":1},5] gives one map {a=1}. An empty array gives an empty list.
	 */
	protected ArrayList<HashMap<String, Object>> getList(JSONArray jsonArray) throws JSONException
	{
		int length = jsonArray.length();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		
		for(int i =0;i<length;i++)
		{
			Object object = jsonArray.get(i);
			if(object instanceof JSONObject)
			{
				JSONObject jsonObject = (JSONObject)object;
				@SuppressWarnings("unchecked")
				Iterator<String> keyIterator = jsonObject.keys();
				
				HashMap<String, Object> rowHashMap = new HashMap<String, Object>();
				while(keyIterator.hasNext())
				{
					String key = keyIterator.next();
					rowHashMap.put(key, jsonObject.get(key));
				}
				list.add(rowHashMap);
			}	
			
		}
		
		return list;
		
	}
	
	/*End 界面显示***************************************************************************** */
	
	
	
	/*设置内部参数************************************************************************* */
	private Bundle mParameterBundle;
	
	protected Bundle getParameterBundle()
	{
		// Cached from the launch intent on first use. It is null when the intent carried no
		// extras, and then every helper below fails.
		if(mParameterBundle == null)
		{
			mParameterBundle = getIntent().getExtras();
		}		
		return mParameterBundle;		
	}	
	
	protected void putParameterValue(String name,String value)
	{
		// Writes into the cached bundle, so a later getter on the same key in this activity sees
		// the value.
		getParameterBundle().putString(name, value);
	}
	
	protected void putParameterValue(String name,int value)
	{
		getParameterBundle().putInt(name, value);
	}
	
	protected void putParameterValue(String name,Float value)
	{
		getParameterBundle().putFloat(name, value);
	}
	
	protected void putParameterValue(String name,Double value)
	{
		getParameterBundle().putDouble(name, value);
	}
	
	protected void putParameterValue(String name,Long value)
	{
		getParameterBundle().putLong(name, value);
	}
	
	protected String getStringParameter(String name)
	{
		return getParameterBundle().getString(name);
	}
	
	/**
	 * Missing keys follow Bundle's defaults: null for getString and zero for the numeric getters.
	 */
	protected int getIntParameter(String name)
	{
		return getParameterBundle().getInt(name);
	}
	
	protected Double getDoubleParameter(String name)
	{
		return getParameterBundle().getDouble(name);
	}
	
	protected Float getFloatParameter(String name)
	{
		return getParameterBundle().getFloat(name);
	}
	
	protected Long getLongParameter(String name)
	{
		return getParameterBundle().getLong(name);
	}
	/*结束设置内部参数********************************************************************* */
	
}
