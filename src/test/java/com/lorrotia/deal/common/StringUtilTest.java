/*
 * Checks StringUtil's formatting, date and input helpers, and the crypto that ServiceInvoder hands
 * out, each against fixed inputs and expected outputs. It runs under RobolectricTestRunner, which
 * gives the helpers the Android framework classes.
 */
package com.lorrotia.deal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrotia.deal.entity.ShippingAddressInfo;
import com.lorrotia.deal.net.ServiceInvoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {
	@Test
	public void emptyAddressReadsAsEmpty() {
		ShippingAddressInfo address = new ShippingAddressInfo();
		// A blank address line reads as empty. Once a name is set, the line becomes a newline, a
		// full-width comma and the name.
		address.ReceiveAddr = " ";
		assertTrue(StringUtil.isNullOrEmpty(address.AddressLine()));
		address.ReceiveName = "张三";
		assertEquals("\n，张三", address.AddressLine());
	}

	@Test
	public void moneyAndNumbers() {
		// formatMoney takes strings and numbers alike and always shows two decimals after ￥ and a
		// space. formatInt reads 2.0 as 2 and gives 0 for text that is not a number.
		assertEquals("￥ 12.50", StringUtil.formatMoney("12.5"));
		assertEquals("￥ 3.00", StringUtil.formatMoney(3));
		assertEquals("￥ 0.10", StringUtil.formatMoney(0.1));
		assertEquals(2, StringUtil.formatInt("2.0"));
		assertEquals(0, StringUtil.formatInt("x"));
	}

	@Test
	public void jsonDates() {
		// 1700000000000 ms is 22:13:20 UTC on 14 November 2023, and the expected 06:13:20 on the
		// 15th is that moment at UTC+8.
		String date = "/Date(1700000000000+0800)/";
		assertEquals(1700000000000L, StringUtil.GetDateNumberFromJsonDate(date));
		assertEquals("2023-11-15 06:13:20", StringUtil.GetFormatDateStringFromJsonDate(date, "yyyy-MM-dd HH:mm:ss"));
		assertEquals("", StringUtil.GetFormatDateStringFromJsonDate(null, "yyyy"));
		// 59999 ms is a millisecond under a minute and gives null. 90061000 ms is 86400000 +
		// 3600000 + 60000 + 1000, which is one day, one hour, one minute and one second, and the
		// second is not shown.
		assertNull(StringUtil.GetRemainDateStringFromMill(59999));
		assertEquals("<font color='#f06800'>1</font>天<font color='#f06800'>1</font>小时<font color='#f06800'>1</font>分",
				StringUtil.GetRemainDateStringFromMill(90061000));
	}

	@Test
	public void inputChecks() {
		// Each of the two Chinese characters counts as 2, so ab张三 gives 1+1+2+2 = 6.
		assertEquals(6, StringUtil.GetLength("ab张三"));
		assertTrue(StringUtil.isInteger("6901234567892"));
		assertFalse(StringUtil.isInteger("12a"));
		assertFalse(StringUtil.isInteger(null));
		assertTrue(StringUtil.isCellPhoneNumber("13812345678"));
		assertFalse(StringUtil.isCellPhoneNumber("2381234567"));
		assertTrue(StringUtil.isTelePhoneNumber("021-12345678"));
		assertFalse(StringUtil.isTelePhoneNumber("12-34"));
		assertTrue(StringUtil.isEmail("a.b@example.com"));
		assertFalse(StringUtil.isEmail("a@b"));
		assertTrue(StringUtil.isValidateUserName("buyer_1"));
		assertFalse(StringUtil.isValidateUserName("1abc"));
	}

	@Test
	public void cryptoRoundTrip() {
		Crypto crypto = ServiceInvoder.getCrypto();
		String secret = crypto.encryptAsBase64("imei|123");
		assertFalse(secret.contains("imei"));
		assertEquals("imei|123", crypto.decryptFromBase64(secret));
		// Encrypting null round-trips as the four-letter text null, not as a null value.
		assertEquals("null", crypto.decryptFromBase64(crypto.encryptAsBase64(null)));
	}
}
