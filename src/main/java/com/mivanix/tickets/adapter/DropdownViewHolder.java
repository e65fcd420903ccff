/*
 * Finds the check box, radio button and root layout of a dropdown row and styles the two controls
 * once, using the typeface and RTL helper that the DropdownAdapter constructor stored in its
 * static fields; a holder built before any DropdownAdapter exists would find rtl null.
 */
package com.mivanix.tickets.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.R;

public class DropdownViewHolder extends RecyclerView.ViewHolder {
    CheckBox checkBox;
    RadioButton radioButton;
    RelativeLayout rootLayout;

    DropdownViewHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.cell_dropdown_ch);
        checkBox.setTypeface(DropdownAdapter.typeface);
        radioButton = itemView.findViewById(R.id.cell_dropdown_rd);
        radioButton.setTypeface(DropdownAdapter.typeface);
        // Right-to-left sets both text and layout direction on both controls; otherwise both are
        // forced to left-to-right instead of inheriting from the parent.
        if(DropdownAdapter.rtl.isRtl()) {

            checkBox.setTextDirection(View.TEXT_DIRECTION_RTL);
            radioButton.setTextDirection(View.TEXT_DIRECTION_RTL);

            checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            radioButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }else {
            checkBox.setTextDirection(View.TEXT_DIRECTION_LTR);
            radioButton.setTextDirection(View.TEXT_DIRECTION_LTR);

            checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            radioButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        rootLayout = itemView.findViewById(R.id.cell_dropdown_rl);

    }


}
