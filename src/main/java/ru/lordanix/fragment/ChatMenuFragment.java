/*
 * Shows a list dialog of four attach actions plus a cancel button and passes the picked item to an
 * OnChatMenuFragmentListener set through setListener. The listener lives only in a field, so it is
 * not kept when the system recreates the fragment; with no listener a pick only dismisses. The
 * dialog dismisses itself after every pick.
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
 * The chat's attach menu: take a photo or a video, choose existing media, send a contact.
 */
public class ChatMenuFragment extends DialogFragment {

    public interface OnChatMenuFragmentListener {

        void onTakePhoto();
        void onTakeVideo();
        void onChooseExisting();
        void onSendContact();

    }

    private OnChatMenuFragmentListener listener;

    public static ChatMenuFragment newInstance() {
        return new ChatMenuFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button has no click listener, so it only closes the dialog and serves as
        // cancel.
        builder.setPositiveButton(R.string.fragment_picture_source_cancel, null);
        builder.setItems(new CharSequence[]{getString(R.string.fragment_picture_source_take_photo),
                getString(R.string.fragment_chat_menu_take_video),
                getString(R.string.fragment_picture_source_choose_existing),
                getString(R.string.fragment_chat_menu_send_contact)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // which is the item's index in the array above, so the cases must follow its
                    // order: 0 photo, 1 video, 2 existing media, 3 contact.
                    switch (which) {
                        case 0:
                            listener.onTakePhoto();
                            break;
                        case 1:
                            listener.onTakeVideo();
                            break;
                        case 2:
                            listener.onChooseExisting();
                            break;
                        case 3:
                            listener.onSendContact();
                            break;
                    }
                }
                dismiss();
            }
        });
        return builder.create();
    }

    public void setListener(OnChatMenuFragmentListener listener) {
        this.listener = listener;
    }

}
