/*
 * Message dialog made only through its nested Builder, since the constructor is private. The
 * Builder inflates message_dialog, attaches it to one dialog and finds its text view. setText
 * fills that view, and create returns the same dialog each time it is called. The dialog closes
 * with the back key but not on a touch outside it.
 */
package com.example.hc01;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InfoDialog extends Dialog {

    private InfoDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private View mLayout;
        private InfoDialog mDialog;
        private TextView txtView;
        private TextView mMessage;
        private View.OnClickListener mButtonClickListener;
        public Builder(Context context) {
            // The dialog is made here, so the layout and text view exist before setText or create
            // is called.
            mDialog = new InfoDialog(context, R.style.Theme_AppCompat_Dialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = inflater.inflate(R.layout.message_dialog, null, false);
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            txtView = mLayout.findViewById(R.id.tv_message);
        }

        public InfoDialog create() {
            // create sets mLayout as the whole content, so text set before or after create lands
            // in the same TextView.
            mDialog.setContentView(mLayout);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }

        public void setText(String msg) {
            txtView.setText(msg);
        }

        public void setText(int msgResId) {
            txtView.setText(msgResId);
        }
    }


}
