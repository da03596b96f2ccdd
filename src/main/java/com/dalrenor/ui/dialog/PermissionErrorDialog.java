/*
 * Shows a bottom-anchored dialog that reports a permission problem and passes its button clicks to
 * a ButtonListener. Texts, image and flow arrive through the constructor or newInstance, are
 * copied into the arguments and read back in onCreate, which also picks the layout. onCreateDialog
 * sizes the window, onCreateView inflates the chosen layout, and onViewCreated fills it and wires
 * the buttons. A shared ProgressBar is shown by either button click and hidden again by dismiss or
 * hideLoading.
 */
package com.dalrenor.ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.listeners.ButtonListener;

/**
 * Bottom dialog for a permission error. Its texts, image and flow are passed through the
 * constructor and kept in the arguments, so a dialog the system re-creates gets them back, and the
 * flow decides which layout is inflated.
 */
public class PermissionErrorDialog extends DialogFragment {

    View view;
    ProgressBar loading;
    /**
     * Receives clicks from both buttons; it lives only in this instance and is not stored in the
     * arguments.
     */
    ButtonListener buttonListener;
    String title = null;
    String message = null;
    String cta = null;
    int image = 0;
    boolean button_visibility = false;
    boolean blueFlow;
    /**
     * Holds the blue-flow layout by default and is replaced by the runtime layout whenever
     * blueFlow is false in the constructor or in the restored arguments.
     */
    int layout = R.layout.permission_error_layout;
    String text_button;

    /**
     * The fragment framework needs this constructor to re-create the dialog; onCreate then
     * restores the fields from the arguments.
     */
    public PermissionErrorDialog() {
    }

    public PermissionErrorDialog(String title, String message, String cta, int image, boolean blueFlow, boolean button_visibility, String text_button) {
        this.title = title;
        this.message = message;
        this.cta = cta;
        this.image = image;
        this.blueFlow = blueFlow;
        this.button_visibility = button_visibility;
        this.text_button = text_button;
        // The layout is chosen here as well as in onCreate, so the field is right even before
        // onCreate runs.
        if (!blueFlow) {
            layout = R.layout.permission_error_layout_runtime;
        }
        // These keys must match the ones read in onCreate, or a re-created dialog loses that
        // value.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("cta", cta);
        args.putInt("image", image);
        args.putBoolean("blueFlow", blueFlow);
        args.putBoolean("button_visibility", button_visibility);
        args.putString("text_button", text_button);
        setArguments(args);
    }

    public static PermissionErrorDialog newInstance(String title, String message, String cta, int image, boolean blueFlow, boolean button_visibility, String text_button) {
        return new PermissionErrorDialog(title, message, cta, image, blueFlow, button_visibility, text_button);
    }

    public void setButtonListener(ButtonListener listener) {
        buttonListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, as after the no-argument constructor alone, the fields keep their
        // defaults and the blue-flow layout.
        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
            cta = args.getString("cta");
            image = args.getInt("image");
            blueFlow = args.getBoolean("blueFlow");
            button_visibility = args.getBoolean("button_visibility");
            text_button = args.getString("text_button");
            if (!blueFlow) {
                layout = R.layout.permission_error_layout_runtime;
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        RelativeLayout layout = new RelativeLayout(getActivity());
        // The sheet takes 91% of the visible window frame, truncated to an int, so a 2000 px frame
        // gives 1820 px.
        int height = (int) (displayRectangle.height() * 0.91);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        // The empty onBackPressed makes the back key do nothing while the dialog is shown.
        Dialog d = new Dialog(getActivity()) {

            @Override
            public void onBackPressed() {

            }
        };
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(layout);
        d.getWindow().setGravity(Gravity.BOTTOM);
        d.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dialog_with_corner_bgd));
        // The window gets full width and the same 91% height as the content layout, anchored by
        // the bottom gravity set above.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayRectangle.height() * 0.91));
        return d;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(layout, container);

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        Button continue_button = view.findViewById(R.id.button_permission_error);
        // The not-now button is looked up and wired only in the blue flow.
        if (blueFlow) {
            TextView buttonPermissionNotNow = view.findViewById(R.id.button_permission_not_now);
            if (button_visibility) {
                // A null text keeps the label defined in the layout.
                if (text_button != null) {
                    buttonPermissionNotNow.setText(text_button);
                }
                buttonPermissionNotNow.getPaint().setUnderlineText(true);
                buttonPermissionNotNow.setVisibility(View.VISIBLE);
            } else {
                buttonPermissionNotNow.setVisibility(View.GONE);
            }
            buttonPermissionNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    if (buttonListener != null) {
                        // The tag lets the listener tell this button from the continue button,
                        // whose tag is left as the layout sets it.
                        v.setTag("NOT_NOW");
                        buttonListener.onButtonClicked(v);
                    }
                }
            });
        }

        TextView title = view.findViewById(R.id.title_permission_error);
        TextView message = view.findViewById(R.id.subtitle_permission_error);
        ImageView image_error = view.findViewById(R.id.image_permission_error);
        loading = view.findViewById(R.id.loading);

        title.setText(this.title);
        message.setText(this.message);
        continue_button.setText(cta);
        // image must be a drawable resource id.
        image_error.setImageDrawable(ContextCompat.getDrawable(getActivity(), image));
        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The continue button does not dismiss the dialog. Closing it is left to the
                // listener; a dialog the system re-created has none, and closes itself.
                showLoading();
                if (buttonListener != null) {
                    buttonListener.onButtonClicked(v);
                } else {
                    dismiss();
                }
            }
        });

    }


    /**
     * It checks for null, so it can run from dismiss even when the view was never created.
     */
    public void hideLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Call this only after onViewCreated has stored the root view, because the spinner may be
     * looked up from that view here.
     */
    public void showLoading() {
        if (loading == null) {
            loading = view.findViewById(R.id.loading);
        }
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() throws IllegalStateException {
        // Hides the spinner that a click left visible once the dialog is gone.
        super.dismiss();
        hideLoading();
    }

}
