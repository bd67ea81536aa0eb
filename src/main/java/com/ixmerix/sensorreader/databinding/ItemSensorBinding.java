/*
 * Gives typed access to the item_sensor layout: a MaterialCardView root holding six TextViews. The
 * inflate overloads inflate the layout without attaching it during inflation and pass the root to
 * bind. bind confirms that every id is present before calling the private constructor, so each
 * field of a result is non-null.
 */
package com.ixmerix.sensorreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixmerix.sensorreader.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemSensorBinding implements ViewBinding {
    /**
     * bind casts the view it receives to MaterialCardView, so a root of another class throws
     * ClassCastException.
     */
    private final MaterialCardView rootView;

    public final TextView tvChannel;

    public final TextView tvNote;

    public final TextView tvTime;

    public final TextView tvTitle;

    public final TextView tvUnit;

    public final TextView tvValue;

    private ItemSensorBinding(MaterialCardView rootView,
            TextView tvChannel,
            TextView tvNote,
            TextView tvTime,
            TextView tvTitle,
            TextView tvUnit,
            TextView tvValue) {
        this.rootView = rootView;
        this.tvChannel = tvChannel;
        this.tvNote = tvNote;
        this.tvTime = tvTime;
        this.tvTitle = tvTitle;
        this.tvUnit = tvUnit;
        this.tvValue = tvValue;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    public static ItemSensorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false, so the returned view is the card itself. The parent, if
     * given, only supplies its layout parameters unless attachToParent asks for addView.
     */
    public static ItemSensorBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_sensor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Can bind any existing card view, so each call costs six id lookups. The tvChannel check runs
     * first and tvValue last.
     */
    public static ItemSensorBinding bind(View rootView) {
        // Looks up every required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.tvChannel;
            TextView tvChannel = ViewBindings.findChildViewById(rootView, id);
            if (tvChannel == null) {
                break missingId;
            }

            id = R.id.tvNote;
            TextView tvNote = ViewBindings.findChildViewById(rootView, id);
            if (tvNote == null) {
                break missingId;
            }

            id = R.id.tvTime;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tvUnit;
            TextView tvUnit = ViewBindings.findChildViewById(rootView, id);
            if (tvUnit == null) {
                break missingId;
            }

            id = R.id.tvValue;
            TextView tvValue = ViewBindings.findChildViewById(rootView, id);
            if (tvValue == null) {
                break missingId;
            }

            // Reached only after all six lookups have succeeded.
            return new ItemSensorBinding((MaterialCardView) rootView, tvChannel, tvNote, tvTime,
                    tvTitle, tvUnit, tvValue);
        }
        // Example: if only tvTime is absent, the tvChannel and tvNote checks pass, the third
        // breaks, and the message ends with id/tvTime.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
