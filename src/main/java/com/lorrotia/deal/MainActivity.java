/*
 * Hosts the main screen: a ViewFlipper of five pages switched by five bottom buttons, with a
 * highlight that slides under the selected button. onCreate reads telephony details into the
 * shared LorrotiaApp state. The first onResume calls initWelcomeView, and initMain builds the
 * pages and wires the buttons. currbtn and tempbtn hold the selected and previous page index and
 * drive both the page change and the slide direction. Results from login, order, product detail
 * and scan activities switch pages through gotoPage, and finish() is overridden to ask for
 * confirmation before it clears the cart and closes.
 */
package com.lorrotia.deal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.UserPhoneInfo;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.OnDisplayListner;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends ActivityBase {
	ViewFlipper ff;
	ImageView btn1, btn2, btn3, btn4, btn5;
	FrameLayout flBottomMenu;
	public ImageView btnAphin;
	public ViewFlipper vfBodyShow;
	LinearLayout llWelcome;
	TextView tvshowmessage;
	public final static int MENU_ID = Menu.FIRST;
	public final static int MENU_CART_ID = Menu.FIRST + 2;

	CartLayout cartLayout;
	OtherSettingViewFlipper OtherSetting;
	/**
	 * Shared by every highlight slide; transfAnimation empties it and adds a fresh translate each
	 * time.
	 */
	AnimationSet as = new AnimationSet(false);
	AnimationSet as2 = new AnimationSet(true);
	public static final int LOGIN_REQUEST_CODE = 1;
	public static final int REGISTER_REQUEST_CODE = 2;
	public static final int ORDER_REQUEST_CODE = 3;
	public static final int PRODUCTDETAIL_REQUEST_CODE = 4;
	public static final int PRODUCT_BARCODE = 5;

	/**
	 * Held as a float because it feeds the fractional translate offsets directly; it is cast to
	 * int for the page index. Values 0 to 4 follow the page order set in initMain.
	 */
	public float currbtn = 0;// 当前选中的btn
	public float tempbtn = 0;// 过度效果
	/**
	 * Cleared after the first onResume, so the welcome setup runs once per instance.
	 */
	boolean mIsNotInited = true;

	/**
	 * Builds a listener for menuId and runs it at once, so it goes through the same switch logic
	 * as a button tap.
	 */
	public void clickMenu(int menuId, ImageView btn, Object... obj) {
		OnClickListener(btn, menuId, obj).onClick(btn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 获取当前用户信息
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Device details are read once per creation into the shared LorrotiaApp.UserPhoneInfo. The
		// TelephonyManager getters may return null, for example without a SIM.
		LorrotiaApp.UserPhoneInfo = new UserPhoneInfo();
		LorrotiaApp.UserPhoneInfo.imei = tm.getDeviceId();
		LorrotiaApp.UserPhoneInfo.phone = tm.getLine1Number();
		LorrotiaApp.UserPhoneInfo.OperatorName = tm.getSimOperatorName();
		LorrotiaApp.UserPhoneInfo.serialNum = tm.getSimSerialNumber();
		LorrotiaApp.UserPhoneInfo.SimCountryIso = tm.getSimCountryIso();
		LorrotiaApp.UserPhoneInfo.SubscriberId = tm.getSubscriberId();
		LorrotiaApp.UserPhoneInfo.VoiceMailNumber = tm.getVoiceMailNumber();
		@SuppressWarnings("deprecation")
		List<NeighboringCellInfo> cells = tm.getNeighboringCellInfo();
		LorrotiaApp.UserPhoneInfo.NeighboringCellInfo = cells;
		LorrotiaApp.getscreen(getWindowManager().getDefaultDisplay());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The welcome view is built on the first resume only. Later resumes refresh the current
		// page: the cart (3) is redisplayed, or settings (4) is updated and the scan flags are
		// reset.
		if (mIsNotInited) {
			initWelcomeView();
			mIsNotInited = false;
		} else {
			// Index 3 is the cart page and index 4 the settings page, following the addView order
			// in initMain.
			if (currbtn == 3) {
				cartLayout.onDisplay();
			} else if (currbtn == 4) {
				OtherSetting.updateStatus();
				MainActivity.PRODUCT_BARCODE_RESULT = 0;
				MainActivity.PRODUCT_QRCODE = 0;
			}
		}
	}

	public static LinearLayout maincart;
	public static RelativeLayout widget0;

	@Override
	protected void initMain() {
		llWelcome = (LinearLayout) findViewById(R.id.llWelcome);
		vfBodyShow = (ViewFlipper) findViewById(R.id.vfBodyShow);
		btn1 = (ImageView) findViewById(R.id.but1);
		btn2 = (ImageView) findViewById(R.id.but2);
		btn3 = (ImageView) findViewById(R.id.but3);
		btn4 = (ImageView) findViewById(R.id.but4);
		btn5 = (ImageView) findViewById(R.id.but5);

		btnAphin = (ImageView) findViewById(R.id.btnAphin);

		flBottomMenu = (FrameLayout) findViewById(R.id.flBottomMenu);
		widget0 =(RelativeLayout)findViewById(R.id.widget0);
		maincart = (LinearLayout) findViewById(R.id.maincart);
		// fillAfter keeps the highlight at its end position after each slide instead of letting it
		// jump back.
		as.setFillAfter(true);

		

		// 推荐页面
		Home home = new Home(this);
		// The order of addView fixes the page indexes: Home 0, GroupBuying 1, ScareBuying 2, cart 3,
		// OtherSetting 4. The currbtn checks and the button indexes rely on it.
		vfBodyShow.addView(home);
		((RelativeLayout) llWelcome.getParent()).removeView(llWelcome);// 移除welcome

		vfBodyShow.setVisibility(View.VISIBLE);
		flBottomMenu.setVisibility(View.VISIBLE);

		// 我的账户页面
		GroupLayout GroupBuying = new GroupLayout(this);
		vfBodyShow.addView(GroupBuying);

		// 抢购页面
		ScareBuyingLayout ScareBuying = new ScareBuyingLayout(this);
		vfBodyShow.addView(ScareBuying);

		// 购物车页面
		cartLayout = new CartLayout(this);
		vfBodyShow.addView(cartLayout);


		// 其他配置页面
		OtherSetting = new OtherSettingViewFlipper(this);
		vfBodyShow.addView(OtherSetting);

		// 参数：按钮对象，按钮序号
		btn1.setOnClickListener(OnClickListener(btn1, 0));
		btn2.setOnClickListener(OnClickListener(btn2, 1));
		btn3.setOnClickListener(OnClickListener(btn3, 2));
		btn4.setOnClickListener(OnClickListener(btn4, 3));
		btn5.setOnClickListener(OnClickListener(btn5, 4));
		getCart();
	}

	@Override
	public void finish() {
		// Every call to finish() on this activity shows this dialog instead of closing. Only the
		// confirm button reaches closeAc, which calls the real super.finish().
		new AlertDialog.Builder(this).setTitle("温馨提示").setCancelable(true)
				.setMessage("确认退出飞虎乐购？")
				.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								closeAc();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
	}

	private void closeAc() {
		// Without remember-me the login is dropped on exit, so the next start needs a new login.
		if (!UserPreferences.rememberMe()) {
			UserPreferences.logout(this);
		}
		CartInfo cart = super.getCart();
		// The cart items and order info are cleared before the base class's cart reference is set
		// to null.
		cart.getCartItemList().clear();
		cart.resetShoppingOrderInfo();
		super.setCart(null);
		super.finish();
	}

	// 按钮点击切换事件
	private View.OnClickListener OnClickListener(ImageView btn, final float currbtnnum,
			final Object... obj) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the button of the page already shown does nothing, so no animation or
				// page callbacks run.
				if (currbtnnum != vfBodyShow.getDisplayedChild()) {
					int preIndex = vfBodyShow.getDisplayedChild();
					// tempbtn keeps the old index so that transfAnimation can slide the highlight
					// from it and choose the direction.
					tempbtn = currbtn;
					currbtn = currbtnnum;

					// When they implement OnDisplayListner, the page being left gets onTransfer
					// before the switch and the new page gets onDisplay after it.
					View preVg = vfBodyShow.getChildAt(preIndex);
					if (preVg instanceof OnDisplayListner) {
						((OnDisplayListner) preVg).onTransfer();
					}
					transfAnimation(btnAphin);

					
					int index = (int) currbtn;
					vfBodyShow.setDisplayedChild(index);
					View vg = vfBodyShow.getChildAt(index);
					if (vg instanceof OnDisplayListner) {
						((OnDisplayListner) vg).onDisplay();
					}
				}
			}
		};
	}

	public void transfAnimation(View view) {
		// A move to a lower index uses the push_right animations and any other move uses
		// push_left; the button listener never calls this with equal indexes.
		if (currbtn < tempbtn) {
			vfBodyShow.setInAnimation(vfBodyShow.getContext(),
					R.anim.push_right_in);
			vfBodyShow.setOutAnimation(vfBodyShow.getContext(),
					R.anim.push_right_out);
		} else {
			vfBodyShow.setInAnimation(vfBodyShow.getContext(),
					R.anim.push_left_in);
			vfBodyShow.setOutAnimation(vfBodyShow.getContext(),
					R.anim.push_left_out);
		}
		// Offsets are fractions of the parent width, 0.2 per button across five buttons. For
		// example, going from Home (0) to the cart (3) slides the highlight from 0.0 to 0.6 over
		// 200 ms.
		as.getAnimations().clear();
		// 参数：开始的X坐标,结束的X坐标，开始的Y坐标，结束的Y坐标
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, tempbtn * 0.2f,
				Animation.RELATIVE_TO_PARENT, 0.2f * currbtn,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		translate.setDuration(200);

		as.addAnimation(translate);

		// 添加动画
		view.startAnimation(as);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// All six items share the item id MENU_ID and differ only in their order, 1 to 6, and
		// their title.
		menu.add(0, MENU_ID, 1, R.string.m1);
		menu.add(0, MENU_ID, 2, R.string.m2);
		menu.add(0, MENU_ID, 3, R.string.m3);
		menu.add(0, MENU_ID, 4, R.string.m4);
		menu.add(0, MENU_ID, 5, R.string.m5);
		menu.add(0, MENU_ID, 6, R.string.m6);

	};

	public void gotoPage(int pageIndex) {
		// pageIndex counts from 1 while page indexes count from 0, so gotoPage(4) clicks btn4 and
		// shows page 3, the cart. Values outside 1 to 5 do nothing.
		switch (pageIndex) {
		case 1:
			btn1.performClick();
			break;
		case 2:
			btn2.performClick();
			break;
		case 3:
			btn3.performClick();
			break;
		case 4:
			btn4.performClick();
			break;
		case 5:
			btn5.performClick();
			break;
		default:
			break;
		}
	}

	public static int PRODUCT_QRCODE = 0;
	public static int PRODUCT_BARCODE_RESULT = 0;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On the settings page every returning result refreshes its status, and static flags set
		// to 5 or 6 launch a product barcode scan or a QR scan. onResume runs after
		// onActivityResult and resets both flags to 0.
		if (currbtn == 4) {
			OtherSetting.updateStatus();
			// Both scans use the request code PRODUCT_BARCODE, so their result takes the scan
			// branch below.
			if (PRODUCT_BARCODE_RESULT == 5) {
				Intent scanIntent = new Intent(
						"com.google.zxing.client.android.SCAN");
				scanIntent.putExtra("SCAN_MODE", "PRODUCT_MODE");
				startActivityForResult(scanIntent, PRODUCT_BARCODE);
			}
			if (PRODUCT_QRCODE == 6) {
				Intent scanIntent = new Intent(
						"com.google.zxing.client.android.SCAN");
				scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(scanIntent, PRODUCT_BARCODE);
			}
		}

		// Login or register refreshes settings, an order shows Home, product detail shows the cart
		// (index 3), and a scan shows settings (index 4) and hands the scanned code to Scanner,
		// whose close comes back here so that scanning goes on.
		if (resultCode == RESULT_OK) {
			if (requestCode == LOGIN_REQUEST_CODE
					|| requestCode == REGISTER_REQUEST_CODE) {
				OtherSetting.updateStatus();
			} else if (requestCode == ORDER_REQUEST_CODE) {
				gotoPage(1);
			} else if (requestCode == PRODUCTDETAIL_REQUEST_CODE) {
				gotoPage(4);
			} else if (requestCode == PRODUCT_BARCODE) {
				gotoPage(5);
				// data must be non-null here, since the scan result is read from it.
				Intent scanner = new Intent(this, Scanner.class);
				scanner.putExtra("SCAN_RESULT", data.getStringExtra("SCAN_RESULT"));
				startActivityForResult(scanner, PRODUCT_BARCODE);
			}
		}
	}

	private boolean checkBarCode(String data) {
		boolean flag = false;
		// TODO 判断数字还是字母
		if (data.length() == 13) {
			flag = true;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(data);
		if (isNum.matches()) {
			flag = true;

		}
		return flag;
	}
}
