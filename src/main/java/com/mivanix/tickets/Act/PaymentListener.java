package com.mivanix.tickets.Act;

import android.app.Activity;
import android.widget.Toast;

import com.mivanix.tickets.Custom.PaymentDialog;
import com.mivanix.tickets.R;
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
		// The ticket and its order exist before the pictures fail: the user is told, and payment goes
		// on as after a whole upload, so that sending again makes no second order.
		ex.printStackTrace();
		onDone(orderId);
		Toast.makeText(orderListener.owner.context, orderListener.owner.translator.translate(orderListener.owner.getResources().getString(R.string.internet_error))
				+ "\n" + orderListener.owner.translator.translate(orderListener.owner.getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT).show();
	}
}
