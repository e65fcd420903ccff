package com.mivanix.tickets.Act;

import android.app.Activity;
import android.widget.Toast;

import com.mivanix.tickets.Custom.PaymentDialog;
import com.mivanix.tickets.api.PaymentGateway;

/**
 * Runs when the gateway for a created order is ready. It carries the server's order and post ids
 * to the payment screens.
 */
class PaymentListener implements PaymentGateway.GatewayCallback {
	final OrderResponseListener orderListener;
	final int orderId;
	final int postId;
	final String message;
	
	PaymentListener(OrderResponseListener orderListener, int orderId, int postId, String message) {
		this.orderListener = orderListener;
		this.orderId = orderId;
		this.postId = postId;
		this.message = message;
	}
	
	@Override
	public void onDone(int orderId) {
		orderListener.owner.snackbar.dismiss();
		
		// Ask for payment only when the order has a positive total
		if (orderListener.owner.totalPrice > 0) {
			PaymentDialog pd = new PaymentDialog(orderListener.owner, new PaymentResultListener(this),
					
					String.valueOf(orderListener.owner.totalPrice));
			pd.setOnCancelListener(new PaymentCancelListener(this));
			pd.show();
		} else {
			orderListener.owner.setResult(Activity.RESULT_OK);
			orderListener.owner.finish();
		}

		// The server's message is shown in both branches.
		Toast.makeText(orderListener.owner.context, orderListener.owner.translator.translate(message),
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onFailed(Exception ex) {
		// On a gateway error only the sending snackbar is hidden, and the form stays open.
		orderListener.owner.snackbar.dismiss();
		ex.printStackTrace();
	}
}
