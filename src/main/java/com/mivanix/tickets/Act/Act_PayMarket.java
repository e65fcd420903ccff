package com.mivanix.tickets.Act;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivanix.tickets.R;
import com.mivanix.tickets.model.PaymentArgs;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import billing.StoreBilling;

/**
 * Pays an order with a store product: buys "ext_sku" for the order packed in "ext_in" (PaymentArgs) through the
 * store's billing, tells the user whether the payment went through and closes.
 */
public class Act_PayMarket extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Translator translator = new Translator(this, new AppPreferences(this).getInt("pref_language", 1));
        new StoreBilling().purchase(getIntent().getStringExtra("ext_sku"), getIntent().getStringExtra("ext_in"),
                new StoreBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(boolean paid, String sku, String payload) {
                        String message = translator.translate(getString(paid ? R.string.send_market_paid : R.string.send_market_unpaid));
                        Toast.makeText(Act_PayMarket.this, message.replace("#", String.valueOf(PaymentArgs.getOrderId(payload))),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
    }
}
