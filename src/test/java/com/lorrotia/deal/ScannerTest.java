/*
 * Drives the scan rows on MainActivity's settings page under Robolectric. Each test clicks a row,
 * answers the barcode app's intent through comeBack, and follows the Scanner activity that the
 * answer starts to the ProductInfo it opens. scan, opened and closed are meant to run in that
 * order for one scan, because each reads the started-activity queue that the step before left. The
 * test shop server answers the product look-ups, and one test stops it to show a look-up that gets
 * no answer. toast and title read what the user sees after each step.
 */
package com.lorrotia.deal;

import static com.lorrotia.deal.CartTest.show;
import static com.lorrotia.deal.CartTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ScannerTest extends AppTestBase {
	@Before
	public void noScanYet() {
		// Both fields are static, so they keep whatever an earlier test in the same JVM set; each
		// test starts them at 0.
		MainActivity.PRODUCT_BARCODE_RESULT = 0;
		MainActivity.PRODUCT_QRCODE = 0;
	}

	/** Scans with the settings page's row, the barcode app reading the code, and opens Scanner with it and nothing else. */
	private Scanner scan(MainActivity main, int row, String mode, String code) throws Exception {
		show(main, R.id.but5);
		// The row's click must start exactly one activity for result: the scan app's SCAN action,
		// with the mode the caller expects.
		main.findViewById(row).performClick();
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(mode, scan.intent.getStringExtra("SCAN_MODE"));
		// The queue is cleared so that the following read can only see what the returned scan
		// result starts.
		shadowOf(main).clearNextStartedActivities();
		// Hands MainActivity a successful scan that carries the code as SCAN_RESULT, the extra the
		// scan app answers with.
		comeBack(main, scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Scanner.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.PRODUCT_BARCODE, started.requestCode); // its close comes back to MainActivity
		// Nothing but Scanner may start from that one result.
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		return next(main, Scanner.class);
	}

	private static String opened(Scanner scanner) throws Exception {
		waitFor(scanner::isFinishing); // it finishes once it has opened the product
		Intent product = shadowOf(scanner).getNextStartedActivity();
		assertEquals(ProductInfo.class.getName(), product.getComponent().getClassName());
		return product.getStringExtra("ProductNo");
	}

	/** Back from the scanned product: the mode of the one scan that starts, which is cancelled and starts nothing. */
	private String closed(MainActivity main, Scanner scanner) throws Exception {
		// Scanner's own intent is the one MainActivity started it with, so coming back with it and
		// RESULT_CANCELED acts as the user closing the scanned product. MainActivity must then
		// start exactly one new scan.
		shadowOf(main).clearNextStartedActivities();
		comeBack(main, scanner.getIntent(), Activity.RESULT_CANCELED, null);
		IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		// Cancelling that new scan must start nothing, so closing the product and scanning again
		// cannot loop.
		comeBack(main, again.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		// The new scan's mode shows that MainActivity kept track of which row started the first
		// scan.
		return again.intent.getStringExtra("SCAN_MODE");
	}

	private static String title(Scanner scanner) {
		return ((TextView) scanner.findViewById(R.id.txtTopBarTitle)).getText().toString();
	}

	@Test
	public void aScannedQrCodeOrBarcodeOpensItsProductAndScanningGoesOnInItsMode() throws Exception {
		MainActivity main = startMain();
		// The QR code is a link whose pno parameter, P1003, is the product number that Scanner
		// passes on.
		Scanner scanner = scan(main, R.id.llQRscanner, "QR_CODE_MODE", "http://m.lorrotia.com/product?pno=P1003&from=qr");
		assertEquals("P1003", opened(scanner));
		assertEquals("QR_CODE_MODE", closed(main, scanner));
		// A 13 digit barcode is looked up at the shop, which has it on product P1001.
		scanner = scan(main, R.id.llscanner, "PRODUCT_MODE", "6901234567892");
		assertEquals("P1001", opened(scanner));
		assertEquals("PRODUCT_MODE", closed(main, scanner));
	}

	@Test
	public void refusesShortAndUnknownBarcodesAndTakesATypedOne() throws Exception {
		// Eight digits are refused at once: the toast, the not-found title and the error layout
		// all show.
		Scanner scanner = scan(startMain(), R.id.llscanner, "PRODUCT_MODE", "69012345");
		assertEquals("条形码错误！", toast());
		assertEquals("未找到扫描商品", title(scanner));
		assertEquals(View.VISIBLE, scanner.findViewById(R.id.llerrlayput).getVisibility());

		// btnsearch2 switches the page to typing a code by hand.
		scanner.findViewById(R.id.btnsearch2).performClick();
		assertEquals("请输入条形码", title(scanner));
		EditText code = (EditText) scanner.findViewById(R.id.txtScannerCode);
		// Each pair is a typed code and its refusal. 69012345678a has twelve characters and a
		// letter, yet it gets the digits message, so the digit check runs before the length check.
		String[][] refusals = { { "", "请输入条形码！" }, { "69012345678a", "请输入数字条形码！" }, { "690123456789", "请输入13位条形码！" } };
		for (String[] refusal : refusals) {
			code.setText(refusal[0]);
			scanner.findViewById(R.id.btnsearch).performClick();
			assertEquals(refusal[1], toast());
		}
		// Thirteen digits pass every check, but no product bears them, so the input closes and the
		// page says nothing was found.
		code.setText("6900000000000");
		scanner.findViewById(R.id.btnsearch).performClick();
		waitFor(() -> scanner.findViewById(R.id.llinputlayout).getVisibility() == View.GONE);
		assertEquals("未找到扫描商品", title(scanner));

		shop.stop(); // a look-up that gets no answer finds nothing
		scanner.findViewById(R.id.btnsearch2).performClick();
		code.setText("6901234567892");
		scanner.findViewById(R.id.btnsearch).performClick();
		waitFor(() -> scanner.findViewById(R.id.llinputlayout).getVisibility() == View.GONE);
		assertEquals("未找到扫描商品", title(scanner));
		// The shop is restarted so that the last look-up gets an answer.
		startShop();

		scanner.findViewById(R.id.btnsearch2).performClick();
		// A known barcode on P1002 opens that product straight from the typed code.
		code.setText("6901234567908");
		scanner.findViewById(R.id.btnsearch).performClick();
		assertEquals("P1002", opened(scanner));
	}
}
