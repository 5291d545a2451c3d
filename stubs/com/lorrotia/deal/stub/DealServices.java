/*
 * Stand-in shop server (see ShopServer): the services of the group buying, flash sales and the barcode look-up.
 */
package com.lorrotia.deal.stub;

class DealServices {
	static void register(final ShopServer shop) {
	}
}
