/*
 * Asks for a free-text reason to report a user named in the title, and passes the trimmed text to
 * a ResultListener when Report is tapped. newInstance stores the name in the arguments, and
 * onCreateView reads it back.
 */
package com.altevo.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.altevo.listener.ResultListener;
import com.altevo.panama.R;

public class ReportUserDialog extends DialogFragment {

    /**
     * Not part of the arguments, so it stays null until setListener is called on the shown
     * instance.
     */
    private ResultListener listener;
    private String userName;

    public static ReportUserDialog newInstance(Context context, String user) {
        ReportUserDialog reportUserDialog = new ReportUserDialog();
        Bundle args = new Bundle();
        args.putString("user_name", user);
        reportUserDialog.setArguments(args);
        return reportUserDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent. The minimum width below is set on this root view.
        View llReportUser = inflater.inflate(R.layout.dialog_report_user, null);

        Bundle bundle = getArguments();
        userName = bundle.getString("user_name");

        Rect displayRectangle = new Rect();
        getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The minimum width is 90 percent of the visible window frame, e.g. 720 pixels gives 648.
        llReportUser.setMinimumWidth((int) (displayRectangle.width() * .9f));

        final EditText edMessage = (EditText) llReportUser.findViewById(R.id.edMessage);
        TextView tvTitle = (TextView) llReportUser.findViewById(R.id.tvTitle);
        // The title is the resource string, a space, the name and " ?", e.g. a name R ends the
        // title with " R ?".
        tvTitle.setText(getString(R.string.title_report_user) + " " + userName + " ?");

        TextView tvReport = (TextView) llReportUser.findViewById(R.id.tvReport);
        tvReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank or whitespace-only message is ignored and the dialog stays open.
                // Otherwise the trimmed text goes to the listener; a dialog the system recreated,
                // e.g. after a rotation, has none and only closes.
                if (!TextUtils.isEmpty(edMessage.getText().toString().trim())) {
                    if (listener != null)
                        listener.onSuccessWithMessage(edMessage.getText().toString().trim());
                    // The dismissal sits inside the non-empty check, so the listener, when
                    // present, is called before the dialog closes.
                    dismiss();
                }
            }
        });
        TextView tvCancel = (TextView) llReportUser.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel also reports through onSuccess, with no message.
                if (listener != null)
                    listener.onSuccess();
                dismiss();
            }
        });
        return llReportUser;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
