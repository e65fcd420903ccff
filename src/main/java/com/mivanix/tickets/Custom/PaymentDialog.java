/*
 * Builds the dialog from dlg_payment and the settings JSON stored under "pref_setting". The
 * payment ways parsed from those settings fill a RecyclerView through PaymentAdapter. The pay
 * button later reads that adapter's selectedId field to find the chosen way. The amount line joins
 * a translated label, the grouped total and the settings' currency. The pay button takes its fill
 * and text colours from the settings' bar colours.
 */
package com.mivanix.tickets.Custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.R;
import com.mivanix.tickets.adapter.PaymentAdapter;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.model.Payment;
import com.mivanix.tickets.model.Ticket;
import com.mivanix.tickets.util.AppPreferences;
import com.mr2app.multilan.Translator;

import java.math.BigDecimal;
import java.util.List;

/**
 * Asks how to pay a new ticket's order: shows the amount and the payment ways of the settings ("payments"), one of
 * them chosen. Paying closes the dialog and hands the chosen way to the listener: an online gateway's id or a store
 * product's sku. Cancelling goes through the caller's OnCancelListener.
 */
public class PaymentDialog extends Dialog {

    public PaymentDialog(Context context, final Listener listener, String total) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_payment);
        AppPreferences prefs = new AppPreferences(context);
        AppSettings settings = new AppSettings(prefs.getString("pref_setting", ""));
        Typeface typeface = AppPreferences.getTypeface(context);
        // Here the language index defaults to 1 when "pref_language" is unset.
        Translator translator = new Translator(context, prefs.getInt("pref_language", 1));
        translator.translateView(findViewById(android.R.id.content));

        // The same list feeds the adapter and the pay handler, so the id the adapter marks as
        // selected is looked up among these same ways.
        final List<Payment> payments = Payment.parseList(settings.getPayments());
        final PaymentAdapter adapter = new PaymentAdapter(context, R.layout.cell_adp_pay, payments);
        RecyclerView list = findViewById(R.id.dlg_payment_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);

        ((TextView) findViewById(R.id.dlg_payment_txt_title)).setTypeface(typeface);
        TextView amount = findViewById(R.id.dlg_payment_txt_amount);
        amount.setTypeface(typeface);
        // The total comes as a number's text ("20000.0"); it is shown whole and grouped: "20,000".
        String plainTotal = total;
        try {
            // stripTrailingZeros then toPlainString: "20000.0" becomes 2E+4 and is printed as
            // "20000". Text BigDecimal cannot read, such as "", throws, and the catch keeps the
            // raw text so an amount still shows.
            plainTotal = new BigDecimal(total.trim()).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the currency setting is empty the format leaves a trailing space; trim removes it.
        amount.setText(String.format("%s %s %s", translator.translate(context.getString(R.string.send_pay_amount)), Ticket.formatNumber(plainTotal),
                settings.getValue(AppSettings.CURRENCY)).trim());

        Button pay = findViewById(R.id.dlg_payment_btn_pay);
        pay.setTypeface(typeface);
        // The setting is stored without '#', so one is prepended; a value Color.parseColor cannot
        // read throws IllegalArgumentException.
        pay.setBackgroundColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_BG_COLOR)));
        pay.setTextColor(Color.parseColor("#" + settings.getValue(AppSettings.BAR_TEXT_COLOR)));
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Payment payment : payments) {
                    // Ids are trimmed before the comparison. If no way matches, for example when
                    // nothing is selected, the loop ends and the click does nothing, leaving the
                    // dialog open.
                    if (payment.getId().trim().equals(adapter.selectedId)) {
                        // The dialog closes before the listener runs, and the return stops at the
                        // first matching way.
                        dismiss();
                        // Only TYPE_MARKET ways are passed on as a store sku; every other type
                        // goes out as a gateway id.
                        if (payment.getType().equals(Payment.TYPE_MARKET)) {
                            listener.onMarketPay(payment.getId());
                        } else {
                            listener.onGatewayPay(payment.getId());
                        }
                        return;
                    }
                }
            }
        });
        TextView cancel = findViewById(R.id.dlg_payment_txt_cancel);
        cancel.setTypeface(typeface);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so an OnCancelListener set by the caller is
                // called.
                cancel();
            }
        });
    }

    public interface Listener {
        void onGatewayPay(String gateway);

        void onMarketPay(String sku);
    }
}
