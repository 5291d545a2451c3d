/*
 * Stand-in shop server (see ShopServer): the services of the addresses, regions, stock, carriers, payment, coupons, bonus, rules and the orders.
 */
package com.lorrotia.deal.stub;

class OrderServices {
	static void register(final ShopServer shop) {
	}
}
