/*
 * When the payment dialog is cancelled, closes the ticket form with RESULT_OK, as a finished order
 * does, and shows a translated cancel notice. It reaches the form through PaymentListener's
 * OrderResponseListener owner.
 */
package com.mivanix.tickets.Act;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.mivanix.tickets.R;

class PaymentCancelListener implements DialogInterface.OnCancelListener {
	final PaymentListener paymentListener;
	
	PaymentCancelListener(PaymentListener paymentListener) {
		this.paymentListener = paymentListener;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		paymentListener.orderListener.owner.setResult(Activity.RESULT_OK);
		paymentListener.orderListener.owner.finish();
		Toast.makeText(paymentListener.orderListener.owner, paymentListener.orderListener.owner
				.translator.translate(
						paymentListener.orderListener.owner.getResources().getString(R.string.alert_tickets_str_cancle_pay)),
				Toast.LENGTH_SHORT).show();
	}
}
