/*
 * Inflates the tag chip layout and holds its close card, its text view and the item set through
 * setItem. Nothing from the item is shown until executePendingBindings copies its text into
 * txtTag, so callers set the item first and then call it.
 */
package com.zalmeno.access.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.zalmeno.access.R;
import com.zalmeno.access.viewbinders.TagItemBinder;

/**
 * Written by hand in place of the data-binding class for res/layout/view_tag.xml (a tag chip):
 * the views its caller (TagItemBinder) uses, the bound item, and executePendingBindings, which
 * shows the item's text.
 */
public final class ViewTagBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final CardView cardClose;

    @NonNull
    private final TextView txtTag;

    @Nullable
    private TagItemBinder.Item item;

    private ViewTagBinding(@NonNull View rootView) {
        this.rootView = rootView;
        // Both views are looked up once, here, and are never resolved again.
        this.cardClose = rootView.findViewById(R.id.cardClose);
        this.txtTag = rootView.findViewById(R.id.txtTag);
    }

    @NonNull
    public static ViewTagBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                         boolean attachToParent) {
        // The layout is always inflated detached, and the root is added by hand. If attachToParent
        // is true but parent is null, this returns a root that is not attached to anything.
        View root = inflater.inflate(R.layout.view_tag, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new ViewTagBinding(root);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @Nullable
    public TagItemBinder.Item getItem() {
        return item;
    }

    public void setItem(@Nullable TagItemBinder.Item item) {
        this.item = item;
    }

    public void executePendingBindings() {
        // A null item sets the text to the empty string, so a reused chip does not keep the
        // previous tag's text.
        txtTag.setText(item == null ? "" : item.getText());
    }
}
