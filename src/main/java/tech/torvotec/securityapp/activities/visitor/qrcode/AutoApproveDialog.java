/*
 * Confirmation dialog for a scanned society member who may enter without the full visitor form. It
 * shows the member's photo. OK sends a fast entry request for that member, and Cancel hands the
 * member back to the listener. The dialog is its own ApprovalCallback, so a successful
 * FastMemberEntryTask calls onAuthorized here, which dismisses the dialog and reports acceptance.
 * The hosting screen learns outcomes only through ResultListener: accepted, cancelled with the
 * member, or dismissed by back.
 */
package tech.torvotec.securityapp.activities.visitor.qrcode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.api.model.UserDetail;
import tech.torvotec.securityapp.comman.DeviceUtility;

public class AutoApproveDialog extends Dialog implements ApprovalCallback {

    private ResultListener listener;
    private ApprovalCallback callback;
    private UserDetail visitor;

    private Button okButton;
    private Button cancelButton;
    private ImageView photoView;
    private ProgressBar progressBar;
    private TextView topText;

    public AutoApproveDialog(Context context, UserDetail visitor, ResultListener listener) {
        super(context);
        this.visitor = visitor;
        // requestFeature must run before content is set, which happens later in onCreate, so it
        // lives in the constructor.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        this.listener = listener;
        // Stored so the anonymous OK click handler can pass this dialog as the task's callback.
        this.callback = this;
    }

    private void bindViews() {
        photoView = findViewById(R.id.iv_user);
        okButton = findViewById(R.id.btnOk);
        cancelButton = findViewById(R.id.btnCancel);
        progressBar = findViewById(R.id.progress);
        topText = findViewById(R.id.txt_top);
    }

    /**
     * Without a photo only Cancel remains and the top text changes.
     * QRCodeActivity.onEntryCancelled then opens the full visitor form for such a member.
     */
    private void hideOkIfNoImage() {
        if (!visitor.isPhotoAvailable()) {
            okButton.setVisibility(View.GONE);
            topText.setText(R.string.authorize_society_member_without_img);
        }
    }

    private void setListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss first, then notify. The listener finishes its host activity.
                dismiss();
                listener.onEntryCancelled(visitor);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceUtility.isNetworkConnected(getContext())) {
                    // The member id is sent as text. The dialog stays open until onAuthorized, and
                    // a failed request leaves it open with only a toast.
                    new FastMemberEntryTask(getContext(),
                            String.valueOf(visitor.getId()), callback).execute();
                } else {
                    Toast.makeText(getContext(), R.string.please_check_your_internet, Toast
                            .LENGTH_SHORT).show();
                }
            }
        });

        // every key is consumed; back also closes the dialog and notifies the listener
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    // Back reports onDialogDismissed, not onEntryCancelled, so the host finishes
                    // without opening the visitor form, even for a member with no photo.
                    listener.onDialogDismissed();
                }
                return true;
            }
        });
    }

    private void loadPhoto() {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                photoView.setImageBitmap(bitmap);
                // The progress bar is hidden only when a bitmap arrives. On failure nothing
                // changes, so it keeps showing.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        Picasso.with(getContext())
                .load(visitor.getSelfiePic())
                .into(target);

        // Picasso keeps Target objects only weakly, so tagging the target onto the image view
        // keeps it reachable until the bitmap is delivered.
        photoView.setTag(target);
    }

    @Override
    public void onAuthorized() {
        dismiss();
        listener.onEntryAccepted();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auto_approve);
        // bindViews must come first because every later step uses the bound views. fitDialogWidth
        // runs after the content is set.
        bindViews();
        hideOkIfNoImage();
        loadPhoto();
        setListeners();
        DeviceUtility.fitDialogWidth(this);
    }


}
