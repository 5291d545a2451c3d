/*
 * Drives the account screens under Robolectric, starting from MainActivity's settings page with
 * nobody logged in and following each activity a click opens. The base class's next, returnTo,
 * type and waitFor carry each step, and the private helpers here read the message box on top, the
 * top bar title and the next started intent. Replies from the service come asynchronously, so the
 * tests wait on a visible result before asserting. Each started intent is taken off Robolectric's
 * queue as it is checked, so the checks follow the order of launches.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotia.deal.entity.ShippingMethodType;
import com.lorrotia.deal.ui.LinearLayoutListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The settings page, log in and out, registration, my account, the coupon list and the help pages. */
public class AccountTest extends AppTestBase {
	/** The message of the message box shown last, or null. */
	private static String shownMessage() {
		// getLatestDialog is the last dialog created, shown or not. ProgressDialog subclasses
		// AlertDialog, so it is excluded by name, and a dismissed box gives null so that a stale
		// message is never read.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	/** The top bar's title, or the message shown instead. */
	private static String title(Activity activity) {
		TextView title = (TextView) activity.findViewById(R.id.txtTopBarTitle);
		// With no title view, the message box is read instead, so a wait on title(...) != null
		// also ends when only a message box is on screen.
		return title == null ? shownMessage() : title.getText().toString();
	}

	/** MainActivity on its settings page, nobody logged in. */
	private MainActivity settings() throws Exception {
		MainActivity main = startMain();
		// Logging out first makes every test start from the same state, whatever an earlier test
		// stored in UserPreferences.
		main.UserPreferences.logout(main);
		main.gotoPage(5);
		// The condition is true from the start, so this waitFor ends at its first check.
		waitFor(() -> true);
		return main;
	}

	private static void logIn(LoginActivity login, String name, String password, boolean remember) throws Exception {
		type(login, R.id.txtUserName, name);
		type(login, R.id.txtPassword, password);
		((CheckBox) login.findViewById(R.id.ckbRememberMe)).setChecked(remember);
		login.findViewById(R.id.btnLogin).performClick();
		// The wait ends once the login screen finishes, which these tests take as the sign of a
		// successful login.
		waitFor(login::isFinishing);
	}

	/** Settings' login row, the user logged in there, and the result handed back to MainActivity. */
	private MainActivity loggedIn(String name, String password, boolean remember) throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.llLogin).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		logIn(login, name, password, remember);
		returnTo(main, login);
		return main;
	}

	private static void assertStarts(Activity from, Class<?> cls, int requestCode) {
		// A negative request code means a plain startActivity is expected; otherwise
		// startActivityForResult must have been called with exactly that code. Each get takes the
		// intent off the queue, so successive calls check successive launches.
		if (requestCode < 0) {
			assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		} else {
			org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
			assertEquals(cls.getName(), started.intent.getComponent().getClassName());
			assertEquals(requestCode, started.requestCode);
		}
	}

	@Test
	public void settingsRowsOpenTheirScreensAndLogOutAsksFirst() throws Exception {
		MainActivity main = settings();
		// When logged out, logout is hidden and register shown; after the login below, these rows
		// flip.
		assertEquals(View.GONE, main.findViewById(R.id.llLogout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.llRegister).getVisibility());
		main.findViewById(R.id.llCategory).performClick();
		assertStarts(main, CategoryActivity.class, -1);
		main.findViewById(R.id.llHelpCenter).performClick();
		assertStarts(main, HelpCenterActivity.class, -1);
		main.findViewById(R.id.llMyAccount).performClick();
		// My account and register are started for results 1 and 2, while the category and help
		// screens start plainly.
		assertStarts(main, MyAccountActivity.class, 1);
		main.findViewById(R.id.llRegister).performClick();
		assertStarts(main, RegisterActivity.class, 2);

		main = loggedIn("buyer01", "secret1", false);
		assertEquals(View.VISIBLE, main.findViewById(R.id.llLogout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.llLogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.llRegister).getVisibility());
		// A non-default shipping method is set so that its reset to Invalid after logout can be
		// seen.
		main.getCart().ShippingMethod = ShippingMethodType.Express;
		main.findViewById(R.id.llLogout).performClick();
		assertEquals("是否注销登录?", shownMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button leaves the user logged in.
		assertTrue(main.UserPreferences.isLogin());
		main.findViewById(R.id.llLogout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertFalse(main.UserPreferences.isLogin());
		assertEquals(ShippingMethodType.Invalid, main.getCart().ShippingMethod);
		assertEquals(main.getString(R.string.other_setting_logout_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.llLogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.llLogout).getVisibility());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPasswordThenStoresTheUser() throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.llLogin).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		// An empty name is refused before the password is looked at, with a toast and an animation
		// on the name field.
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.login_msg_username_is_empty), ShadowToast.getTextOfLatestToast());
		assertNotNull(login.findViewById(R.id.txtUserName).getAnimation());
		// Spaces around the name still count as a name: the next refusal is about the password.
		type(login, R.id.txtUserName, " buyer01 ");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.login_msg_password_is_empty), ShadowToast.getTextOfLatestToast());
		assertNotNull(login.findViewById(R.id.txtPassword).getAnimation());

		type(login, R.id.txtPassword, "secret2");
		login.findViewById(R.id.btnLogin).performClick();
		// The service refuses the wrong password with a message box. The user stays logged out and
		// the button is enabled again for another try.
		waitFor(() -> "用户名或密码错误。".equals(shownMessage()));
		assertFalse(login.UserPreferences.isLogin());
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

		logIn(login, "buyer01", "secret1", false);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("U1001", login.UserPreferences.getUserID());
		assertEquals("买家一号", login.UserPreferences.getDisplayName());
		// rememberMe stays false because the box was left unticked.
		assertFalse(login.UserPreferences.rememberMe());
		// logged in already: the screen closes at once, as after a login
		LoginActivity again = launch(LoginActivity.class, new Intent(main, LoginActivity.class));
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}

	@Test
	public void leavingTheAppLogsOutUnlessRemembered() throws Exception {
		// Each round logs in afresh through loggedIn, which starts from a logged-out settings
		// page.
		for (boolean remember : new boolean[] { false, true }) {
			MainActivity main = loggedIn("buyer01", "secret1", remember);
			main.finish();
			// String.valueOf turns a missing box into "null", so the wait keeps checking instead
			// of failing on null.
			waitFor(() -> String.valueOf(shownMessage()).startsWith("确认退出"));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(main::isFinishing);
			assertEquals(remember, main.UserPreferences.isLogin());
		}
	}

	@Test
	public void forgotPasswordOpensHelpArticle30() throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.llLogin).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		login.findViewById(R.id.lnkForgetPassword).performClick();
		final HelpDetailActivity help = next(login, HelpDetailActivity.class);
		// The detail screen fills its title only after the article arrives, hence the wait.
		waitFor(() -> title(help) != null);
		assertEquals("忘记密码怎么办？", title(help));
		// The article body is read back from the WebView's last loadDataWithBaseURL call.
		String html = shadowOf((android.webkit.WebView) help.findViewById(R.id.lblHelpContent)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("重置密码。<br/>也可使用"));
	}

	@Test
	public void registerChecksEachFieldInOrderAndLogsTheNewUserIn() throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.llRegister).performClick();
		RegisterActivity register = next(main, RegisterActivity.class);
		// Each row types one field (0: type nothing) and submits once, and the expected message is
		// the first check that still fails. The rows therefore pin the check order: name, cell,
		// optional email format, password and its length, confirmation and match, optional
		// activity code format, and finally the licence.
		Object[][] steps = { // field, text, the message of the next submit
				{ 0, null, R.string.register_msg_username_is_empty },
				{ R.id.txtUserName, "9buyer", R.string.register_msg_username_wrong_format },
				{ R.id.txtUserName, "buyer01", R.string.register_msg_cell_is_empty },
				{ R.id.txtCellPhone, "1390000", R.string.register_msg_cell_is_wrong_format },
				{ R.id.txtCellPhone, "13900000009", R.string.register_msg_password_is_empty },
				{ R.id.txtEmail, "new@buyer", R.string.register_msg_email_is_wrong_format },
				{ R.id.txtEmail, "new@example.com", R.string.register_msg_password_is_empty },
				{ R.id.txtPassword, "12345", R.string.register_msg_password_length_wrong },
				{ R.id.txtPassword, "123456", R.string.register_msg_confirm_password_is_empty },
				{ R.id.txtConfirmPassword, "123457", R.string.register_msg_confirm_password_not_match },
				{ R.id.txtConfirmPassword, "123456", R.string.register_msg_must_agree_license },
				{ R.id.txtActivityCode, "A8", R.string.register_msg_activity_code_is_wrong_format },
				{ R.id.txtActivityCode, "8", R.string.register_msg_must_agree_license } };
		for (Object[] step : steps) {
			if ((Integer) step[0] != 0) {
				type(register, (Integer) step[0], (String) step[1]);
			}
			register.findViewById(R.id.btnRegister).performClick();
			// The typed text labels a failing assertion, so the failing step can be told apart.
			assertEquals((String) step[1], register.getString((Integer) step[2]), shownMessage());
		}
		((CheckBox) register.findViewById(R.id.ckbAgreeLicence)).setChecked(true);
		register.findViewById(R.id.btnRegister).performClick();
		// With every field valid, the service refuses the taken name "buyer01" and the user stays
		// logged out.
		waitFor(() -> "该用户名已被注册。".equals(shownMessage()));
		assertFalse(register.UserPreferences.isLogin());

		type(register, R.id.txtUserName, "newbuyer");
		register.findViewById(R.id.btnRegister).performClick();
		waitFor(register::isFinishing);
		// Success shows a message box, finishes with RESULT_OK and stores the name, cell and email
		// as typed.
		assertEquals(register.getString(R.string.register_msg_register_ok), shownMessage());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("newbuyer", register.UserPreferences.getDisplayName());
		assertEquals("13900000009", register.UserPreferences.getCell());
		assertEquals("new@example.com", register.UserPreferences.getEmailAddress());
	}

	@Test
	public void myAccountAsksForLoginThenShowsTheUserAndOpensOrdersAndCoupons() throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.llMyAccount).performClick();
		MyAccountActivity account = next(main, MyAccountActivity.class);
		// The intent is peeked, not taken, so assertStarts below still finds this launch on the
		// queue. When logged out, the account screen asks for login at once with request code 0.
		Intent loginIntent = shadowOf(account).peekNextStartedActivityForResult().intent;
		assertStarts(account, LoginActivity.class, 0);
		// Cancelling the login closes the account screen too.
		shadowOf(account).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
		assertTrue(account.isFinishing());

		main.findViewById(R.id.llMyAccount).performClick();
		final MyAccountActivity account2 = next(main, MyAccountActivity.class);
		// The second account screen opens login again, since nobody logged in the first time.
		LoginActivity login = next(account2, LoginActivity.class);
		logIn(login, "company02", "secret2", false);
		returnTo(account2, login);
		// The bonus count arrives with the account data, so its text shows that the screen has
		// loaded.
		waitFor(() -> "600".equals(((TextView) account2.findViewById(R.id.lblBonusCount)).getText().toString()));
		assertEquals("企业买家", ((TextView) account2.findViewById(R.id.lblUserName)).getText().toString());
		assertEquals("buyer02@example.com", ((TextView) account2.findViewById(R.id.lblEmailAddress)).getText().toString());
		assertEquals("VIP 会员", ((TextView) account2.findViewById(R.id.lblLevelText)).getText().toString());
		account2.findViewById(R.id.btnOrderList).performClick();
		assertStarts(account2, OrderListActivity.class, -1);
		account2.findViewById(R.id.btnCouponList).performClick();
		assertStarts(account2, CouponListActivity.class, -1);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void couponListShowsFiveAPageAndMoreOnScrolling() throws Exception {
		MainActivity main = loggedIn("buyer01", "secret1", false);
		main.findViewById(R.id.llMyAccount).performClick();
		MyAccountActivity account = next(main, MyAccountActivity.class);
		account.findViewById(R.id.btnCouponList).performClick();
		final CouponListActivity coupons = next(account, CouponListActivity.class);
		final ListView list = (ListView) coupons.findViewById(R.id.lvCouponList);
		waitFor(() -> list.getAdapter() != null);
		// There are six coupons in all, with five on the first page, announced by a toast.
		assertEquals("我的优惠券(6)", title(coupons));
		assertEquals("第1页", ShadowToast.getTextOfLatestToast());
		assertEquals(5 + 1, list.getCount()); // and the loading footer
		// Row 4, the fifth, is the last of page 1; its values are display strings, with money
		// already in the "￥ 30.00" form.
		Map<String, Object> used = (Map<String, Object>) list.getItemAtPosition(4);
		assertEquals("C1005", used.get("CouponNo"));
		assertEquals("￥ 30.00", used.get("Discount"));
		assertEquals("2025-10-09 16:53:20", used.get("ValidFrom"));
		assertEquals("2030-01-01 08:00:00", used.get("GoodThrough"));
		assertEquals("已使用", used.get("StatusDesc"));
		assertEquals("SO20250101001  ", used.get("UsedOrder"));

		// Selecting the footer and idling the looper delivers the scroll that asks for page 2.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// page 2 fails, and is asked for again on the next scroll
		scrollEndFailingOnce(list, () -> coupons.getString(R.string.com_msg_reconnect).equals(message()));
		// Once all six are loaded, the loading footer is removed.
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals("第2页", ShadowToast.getTextOfLatestToast());
		assertEquals(6, list.getCount());
		assertEquals("已过期", ((Map<String, Object>) list.getItemAtPosition(5)).get("StatusDesc"));
	}

	@Test
	public void helpCenterListsTheAppsArticlesAndOpensOne() throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.llHelpCenter).performClick();
		HelpCenterActivity center = next(main, HelpCenterActivity.class);
		final LinearLayoutListView list = (LinearLayoutListView) center.findViewById(R.id.lvHelpContent);
		// The test waits for the first article row, then expects four in all.
		waitFor(() -> list.getChildCount() > 0);
		assertEquals(4, list.getChildCount());
		assertEquals("支付方式", ((TextView) list.getChildAt(1).findViewById(R.id.lblTitle)).getText().toString());
		// Clicking the second row opens its article, whose title matches the row's.
		list.getChildAt(1).performClick();
		final HelpDetailActivity help = next(center, HelpDetailActivity.class);
		waitFor(() -> title(help) != null);
		assertEquals("支付方式", title(help));
	}
}
