/*
 * Handles the two choices in the payment dialog. Each first closes the ticket form with RESULT_OK.
 * It then opens either a web view at the pay URL, built from the order id, the reference and the
 * login token, or Act_PayMarket with the order details and the sku.
 */
package com.mivanix.tickets.Act;

import android.app.Activity;
import android.content.Intent;

import com.mivanix.tickets.Custom.PaymentDialog;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.model.PaymentArgs;

class PaymentResultListener implements PaymentDialog.Listener {
	final PaymentListener paymentListener;
	
	PaymentResultListener(PaymentListener paymentListener) {
		this.paymentListener = paymentListener;
	}
	
	@Override
	public void onGatewayPay(String telRefId) {
		paymentListener.orderListener.owner.setResult(Activity.RESULT_OK);
		paymentListener.orderListener.owner.finish();
		// finish() only schedules the form's closing, so this method goes on and still starts the
		// next activity from that form.
		paymentListener.orderListener.owner.startActivity(new Intent(paymentListener.orderListener.owner.context,
				Act_Webview.class).putExtra(Act_Webview.EXTRA_URL, ApiUrls.getPayUrl(
						ApiUrls.buildPayParams(
								
								String.valueOf(paymentListener.orderId),
								telRefId,
								paymentListener.orderListener.owner.loginInfo.getToken()
						)
				)));
	}
	
	@Override
	public void onMarketPay(String sku) {
		paymentListener.orderListener.owner.setResult(Activity.RESULT_OK);
		paymentListener.orderListener.owner.finish();
		// Act_PayMarket receives the order, user and post ids, the three form values and the
		// product sku.
		paymentListener.orderListener.owner.startActivity(new Intent(paymentListener.orderListener.owner,
				Act_PayMarket.class)
				.putExtra("ext_in", PaymentArgs.build(
						paymentListener.orderId,
						paymentListener.orderListener.owner.userId,
						paymentListener.postId,
						paymentListener.orderListener.firstValue,
						paymentListener.orderListener.secondValue,
						paymentListener.orderListener.thirdValue,
						""))
				.putExtra("ext_sku", sku));
	}
}
