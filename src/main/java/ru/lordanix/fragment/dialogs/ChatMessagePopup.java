/*
 * Shows a dialog with copy, delete and forward buttons for a chat message and passes the chosen
 * action to a listener set by the caller. Each button click calls the matching listener method and
 * then dismisses the dialog. With no listener set, those clicks do nothing and the dialog stays
 * open until its cancel button is pressed.
 */
package ru.lordanix.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import ru.lordanix.R;

public class ChatMessagePopup extends DialogFragment implements View.OnClickListener {

    /**
     * Callbacks the host implements; exactly one is called per button click, before the dialog is
     * dismissed.
     */
    public interface OnChatMessagePopupListener {

        void onCopyMessage();
        void onDeleteMessage();
        void onForwardMessage();

    }

    private OnChatMessagePopupListener listener;

    public static ChatMessagePopup newInstance() {
        return new ChatMessagePopup();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // A null click listener is enough here because AlertDialog buttons dismiss the dialog on
        // their own.
        builder.setPositiveButton(R.string.fragment_picture_source_cancel, null);

        // Inflated without a parent because the builder attaches it through setView.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_chat_message_popup, null, false);
        v.findViewById(R.id.dialog_copy_button).setOnClickListener(this);
        v.findViewById(R.id.dialog_delete_button).setOnClickListener(this);
        v.findViewById(R.id.dialog_forward_button).setOnClickListener(this);

        builder.setView(v);
        return builder.create();
    }

    public void setListener(OnChatMessagePopupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.dialog_copy_button:
                    listener.onCopyMessage();
                    dismiss();
                    break;
                case R.id.dialog_delete_button:
                    listener.onDeleteMessage();
                    dismiss();
                    break;
                case R.id.dialog_forward_button:
                    listener.onForwardMessage();
                    dismiss();
                    break;
            }
        }
    }

}
