/*
 * Handles the server's reply to a ticket order sent from Act_Send_Tikets. On a result of "1" it
 * records the order and post ids, the message and the total. It then uploads the form's pictures
 * for that post through PaymentGateway and hands the rest of the flow to PaymentListener, which
 * reaches the form through owner. Each failure path dismisses the form's sending snackbar and
 * shows a translated toast. The three form values are only carried forward for
 * PaymentResultListener's market payment.
 */
package com.mivanix.tickets.Act;

import android.widget.Toast;

import com.mivanix.tickets.R;
import com.mivanix.tickets.Custom.CustomDialog;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.PaymentGateway;

import org.json.JSONException;
import org.json.JSONObject;

class OrderResponseListener implements ApiRequest.ServerResponseCallback {
	/**
	 * Form that sent the order; this class reads its snackbar, translator and pictures and writes
	 * its totalPrice.
	 */
	final Act_Send_Tikets owner;
	final String firstValue;
	final String secondValue;
	final String thirdValue;
	
	OrderResponseListener(Act_Send_Tikets owner, String firstValue, String secondValue, String thirdValue) {
		this.owner = owner;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.thirdValue = thirdValue;
	}
	
	/**
	 * The dialog variants only dismiss the dialog they receive.
	 */
	@Override
	public void onSuccess(String response, int resultType, CustomDialog dialog) {
		// Dialog callbacks only dismiss the dialog; order handling happens in onSuccess(String, int).
		dialog.dismiss();
	}
	
	@Override
	public void onError(Exception ex, int resultType, CustomDialog dialog) {
		dialog.dismiss();
	}
	
	@Override
	public void onSuccess(String order_response, int resultType) {
		try {
			JSONObject jsonObject = new JSONObject(order_response);
			// Only a result of "1" continues; any other value closes the sending bar and shows the
			// server's message, and the form stays open.
			if (jsonObject.getString("result").equals("1")) {
				// A missing or non-integer order_id or post_id throws JSONException and takes the
				// catch path below.
				final int orderId = jsonObject.getInt("order_id");
				final int postId = jsonObject.getInt("post_id");
				String final_message = jsonObject.getString("msg");
				try{
					// The total arrives as a string: " 2500 " becomes 2500.0. A missing or
					// non-numeric total leaves totalPrice unchanged.
					owner.totalPrice = Double.valueOf(jsonObject.getString("total").trim());
				}
				catch (Exception ignored){}
				
				// The upload runs while the snackbar still shows; PaymentListener dismisses it
				// when the upload ends.
				PaymentGateway gateway = new PaymentGateway(owner.context, postId, owner.pictures);
				gateway.setResultCallback(new PaymentListener(this, orderId, postId, final_message));
				gateway.upload();
			} else {
				owner.snackbar.dismiss();
				Toast.makeText(owner.context, owner.translator.translate(jsonObject.optString("msg")), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			owner.snackbar.dismiss();
			e.printStackTrace();
			Toast.makeText(owner.context, owner.translator.translate(owner.getResources().getString(R.string.internet_error))
					+ "\n" + owner.translator.translate(owner.getResources().getString(R.string.ErrorServer)), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	@Override
	public void onError(Exception ex, int resultType) {
		// Connection failures show the connection error text, not the server error text used for
		// an unreadable reply.
		owner.snackbar.dismiss();
		Toast.makeText(owner.context, owner.translator.translate(owner.getResources().getString(R.string.internet_error))
				+ "\n" + owner.translator.translate(owner.getResources().getString(R.string.ErrorConnection)), Toast.LENGTH_SHORT)
				.show();
	}
}
