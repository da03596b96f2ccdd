/*
 * A RecyclerView adapter that lists billing SkuDetails as single-choice rows, each with a radio
 * button, a shortened title and the price. Tapping a row or its radio unchecks the previously
 * tapped radio and checks the new one. It then stores the tapped position for getItemSelected and
 * passes the row to the optional ItemClickListener. Selection state lives in the adapter fields
 * lastItemSelected and lastRadioButton, which all holders share.
 */
package com.dalrenor.utilities.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.dalrenor.tata.R;

import java.util.List;

public class PurchaseItemAdapter extends RecyclerView.Adapter<PurchaseItemAdapter.ViewHolder> {
    /**
     * The second row is the only one whose tips view is visible, so a list with a single SKU shows
     * no tips.
     */
    static int TIPS_2SHOW_INDEX = 1;
    private final List<SkuDetails> mData;
    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private int lastItemSelected;
    private RadioButton lastRadioButton;

    // data is passed into the constructor
    public PurchaseItemAdapter(Context context, List<SkuDetails> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.subscription_purchase_item_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Store suffixes are stripped, the longer one first. "Monthly (Tata STG)" becomes
        // "Monthly", and "Yearly (Tata)" becomes "Yearly".
        String title = mData.get(position).getTitle().replace(" (Tata STG)", "");
        title = title.replace(" (Tata)", "");


        String description = mData.get(position).getDescription();
        String price = mData.get(position).getPrice();
        holder.purchaseTitle.setText(title);
        // The description view receives the price, and the description string read above is not
        // displayed.
        holder.purchaseDescription.setText(price);


        //show tips on the selected index only
        if (position == TIPS_2SHOW_INDEX) {
            holder.purchaseTips.setVisibility(View.VISIBLE);
        } else
            holder.purchaseTips.setVisibility(View.GONE);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView purchaseTitle;
        TextView purchaseDescription;
        TextView purchaseTips;
        RadioButton radio_button;

        ViewHolder(View itemView) {
            super(itemView);
            purchaseTitle = itemView.findViewById(R.id.subscription_title);
            purchaseDescription = itemView.findViewById(R.id.subscription_description);
            purchaseTips = itemView.findViewById(R.id.subscription_tips);
            radio_button = itemView.findViewById(R.id.radioButton);
            radio_button.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the one previously tapped radio is unchecked, so a new tap clears the last
            // selection before marking this row.
            if (lastRadioButton != null)
                if (lastRadioButton.isChecked())
                    lastRadioButton.setChecked(false);


            radio_button.setChecked(true);
            // getAdapterPosition gives the holder's current position, which is also the index into
            // mData passed to the listener.
            lastItemSelected = getAdapterPosition();
            if (mClickListener != null)
                mClickListener.onItemClick(view, lastItemSelected, mData.get(lastItemSelected));
            lastRadioButton = radio_button;
        }
    }

    /**
     * lastItemSelected starts at 0, so this returns the first SKU before any tap, and it throws on
     * an empty list.
     */
    public SkuDetails getItemSelected() {
        return mData.get(lastItemSelected);
    }

    // convenience method for getting data at click position
    SkuDetails getItem(int id) {
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position, SkuDetails skuDetails);
    }
}
