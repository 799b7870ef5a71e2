/*
 * Receives the final outcome of a payment, and each callback carries the order id passed when the
 * payment dialog was created.
 */
package com.welsatix.of.pay;

public interface PayListener {
	/**
	 * 支付成功
	 * 
	 * @param orderId
	 *            支付时传入的订单号。
	 */
	void success(String orderId);

	/**
	 * 支付失败
	 * 
	 * @param orderId
	 *            支付时传入的订单号。
	 */
	void failure(String orderId);

	/**
	 * 支付被取消
	 * 
	 * @param orderId
	 *            支付时传入的订单号。
	 */
	void cancel(String orderId);
}
