/*
 * Binds the chat media-picking fragment's views after its layout is inflated. bind looks up three
 * required views by id, casts them into the target's fields, and gives the crop button a click
 * listener that calls onCropClicked. unbind clears those three fields again, so bind must run
 * before the fragment touches them.
 */
package ru.lordanix.fragment.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.lordanix.R;

public class PickMediaFragment$$ViewBinder<T extends PickMediaFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.message_edit_text, "field 'tvMessage'");
        target.tvMessage = finder.castView(view, R.id.message_edit_text, "field 'tvMessage'");
        
        view = finder.findRequiredView(source, R.id.image_view, "field 'imageView'");
        target.imageView = finder.castView(view, R.id.image_view, "field 'imageView'");
        
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
        
        // The crop view is fetched only to attach its listener and is never stored, so unbind has
        // no field to clear for it.
        view = finder.findRequiredView(source, R.id.navigation_bar_crop, "method 'onCropClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCropClicked();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // The crop button keeps its listener after unbind; only the field references are dropped.
        target.tvMessage = null;

        target.imageView = null;

        target.recyclerView = null;

    }
}
