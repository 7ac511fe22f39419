/*
 * Shows a placeholder row whose single TextView displays a message passed as a string resource id,
 * for lists that have nothing to display.
 */
package io.valralor.android.controllers.base;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.R;

/**
 * Empty view holder for RecyclerView
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {

    private TextView textView;

    public EmptyViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.text);
    }

    public void emptyText(int emptyMessage){
        textView.setText(emptyMessage);
    }

}
