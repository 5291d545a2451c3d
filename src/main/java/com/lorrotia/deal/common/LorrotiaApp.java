/*
 * Holds device facts in static fields that every caller shares, such as the screen size that
 * getscreen fills, and each field keeps its last value until set again. Alongside them sit
 * stateless helpers: connectivity and version checks, a background download that ends in the
 * package installer, a vibration, a click listener that goes to a screen through ScreenManager,
 * and the add-to-cart animation drawn over MainActivity.maincart.
 */
package com.lorrotia.deal.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrotia.deal.MainActivity;
import com.lorrotia.deal.entity.UserPhoneInfo;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.ScreenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Device facts and helpers shared by the whole app.
 */
public class LorrotiaApp {
	public static UserPhoneInfo UserPhoneInfo;
	/**
	 * Zero until getscreen has run with a display.
	 */
	public static int screenWidth;
	public static int screenHeight;

	// The tokens of the service key and the values put in their place (ServiceInvoder.initEncryptKey).
	public static int a = 1, b = 2, c = 3, d = 4, e = 5, f = 6, g = 7, h = 8, j = 9, m = 0;
	public static String[] keyStrings = { "k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9", "k0" };

	/** The key text without its spaces. */
	public static String toString(String text) {
		// Only the space character is removed; tabs and line breaks stay.
		return text.replace(" ", "");
	}

	public static void getscreen(Display display) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	public static boolean isNetworkConnected(Context context) {
		// getActiveNetworkInfo gives null when no network is active, which counts as not
		// connected.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The version name without its dots ("1.0.0" is "100"). */
	public static String getversionString(Context context) {
		try {
			// Only a NameNotFoundException falls back to "0"; for example "2.10" becomes "210".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.replace(".", "");
		} catch (PackageManager.NameNotFoundException ex) {
			return "0";
		}
	}

	/** Downloads the new version with a progress dialog and hands it to the package installer. */
	public static void downFile(final String url, final Activity activity) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage("正在下载新版本…");
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				// Each download writes over the same file in the external storage root.
				File file = new File(Environment.getExternalStorageDirectory(), "LorrotiaDeal.apk");
				try {
					java.net.URLConnection connection = new URL(url).openConnection();
					dialog.setMax(connection.getContentLength());
					InputStream in = connection.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int count;
					// read returns -1 at end of stream, which ends the loop, and each chunk's byte
					// count advances the bar. For instance, a 20000-byte file read as 8192, 8192
					// and 3616 bytes moves the bar by those three amounts.
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						dialog.incrementProgressBy(count);
					}
					out.close();
					in.close();
				} catch (Exception ex) {
					// Any failure in connecting, reading or writing clears file, so the UI step
					// below only dismisses the dialog and starts no install.
					file = null;
				}
				final File apk = file;
				// The dialog is dismissed and the installer started on the UI thread, and only
				// after both streams are closed.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (apk != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							activity.startActivity(intent);
						}
					}
				});
			}
		}.start();
	}

	/** A short vibration. */
	public static void Shake(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
	}

	/** A listener that brings the open activity of that class forward, or starts it. */
	public static View.OnClickListener GotoHomeActivity(final Class<?> cls) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target is looked up at click time, so the stack of open activities at that
				// moment decides whether the screen is brought forward or started.
				ScreenManager.gotoActivity(cls);
			}
		};
	}

	/** Flies a copy of the product image from where it stands to the cart tab of the bottom bar. */
	public static void AnimationImg(ImageView image, ActivityBase activity, final LinearLayout layout) {
		final ImageView flying = new ImageView(activity);
		flying.setImageDrawable(image.getDrawable());
		// The copy takes the source image's current size. layout must have no parent yet, since
		// addView refuses a view that already has one.
		layout.addView(flying, new LinearLayout.LayoutParams(image.getWidth(), image.getHeight()));
		MainActivity.maincart.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		int[] from = new int[2];
		int[] cart = new int[2];
		image.getLocationInWindow(from);
		MainActivity.maincart.getLocationInWindow(cart);
		// the cart is the fourth of the five tabs, at the bottom
		float toX = MainActivity.maincart.getWidth() * 7 / 10 + cart[0];
		float toY = MainActivity.maincart.getHeight() + cart[1];
		// Each value subtracts cart's window origin, which turns window positions into offsets
		// within maincart.
		TranslateAnimation animation = new TranslateAnimation(from[0] - cart[0], toX - cart[0], from[1] - cart[1], toY - cart[1]);
		animation.setDuration(800);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// The removal is posted instead of done inside onAnimationEnd, so it runs after
				// the animation callback has returned. layout is then free to be added again on
				// the next call.
				MainActivity.maincart.post(new Runnable() {
					public void run() {
						MainActivity.maincart.removeView(layout);
					}
				});
			}
		});
		flying.startAnimation(animation);
	}
}
