/*
 * Shows a two-item list dialog with a cancel button and reports the pick to an
 * OnChoosePictureSourceListener set through setListener, then dismisses itself.
 */
package ru.lordanix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import ru.lordanix.R;

/**
 * Asks for the source of a picture: the camera or an existing one.
 */
public class ChoosePictureSourceFragment extends DialogFragment {

    public interface OnChoosePictureSourceListener {

        void onTakePhoto();
        void onChooseExisting();

    }

    /**
     * Not kept when the fragment is recreated; while it is null, a pick only dismisses the dialog.
     */
    private OnChoosePictureSourceListener listener;

    public static ChoosePictureSourceFragment newInstance() {
        return new ChoosePictureSourceFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.fragment_picture_source_cancel, null);
        builder.setItems(new CharSequence[]{getString(R.string.fragment_picture_source_take_photo),
                getString(R.string.fragment_picture_source_choose_existing)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Any index other than 0 counts as choosing an existing picture. With two
                    // items that is index 1, but a third item added to the array would also land
                    // here.
                    if (which == 0) {
                        listener.onTakePhoto();
                    } else {
                        listener.onChooseExisting();
                    }
                }
                dismiss();
            }
        });
        return builder.create();
    }

    public void setListener(OnChoosePictureSourceListener listener) {
        this.listener = listener;
    }

}
