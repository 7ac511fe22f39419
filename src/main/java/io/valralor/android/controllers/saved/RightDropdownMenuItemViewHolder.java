/*
 * Holds the number text, thumbnail image and parent layout of one dropdown row, so an adapter can
 * fill them without repeated view lookups.
 */
package io.valralor.android.controllers.saved;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.R;

public class RightDropdownMenuItemViewHolder extends RecyclerView.ViewHolder {
    TextView textView;
    AppCompatImageView imageView;
    RelativeLayout relativeLayout;

    /**
     * Package-private, so only code in this package creates it.
     */
    RightDropdownMenuItemViewHolder(View itemView) {
        super(itemView);

        textView = itemView.findViewById(R.id.issue_number);
        imageView = itemView.findViewById(R.id.thumb_image);
        relativeLayout = itemView.findViewById(R.id.issue_parent);
    }
}
