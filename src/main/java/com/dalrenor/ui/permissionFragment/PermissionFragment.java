/*
 * Fragment that shows a permission screen with three texts supplied by the caller. It forwards its
 * resume and permission-result events to an optional HandlePermission set by the host. The texts
 * arrive through the three-argument constructor or newInstance and are applied in onCreateView.
 * The no-argument constructor leaves all three null, so the TextViews are given null text. The
 * handler must be set before the fragment resumes, or that resume is not reported.
 */
package com.dalrenor.ui.permissionFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class PermissionFragment extends Fragment implements ButtonListener {
    private TextView title, description_title, description_msg;
    /**
     * Texts held from construction until onCreateView copies them into the matching TextViews.
     */
    private CharSequence title_txt, msg_title_txt, msg_txt;
    RelativeLayout check;
    /**
     * Optional host callback. Every forwarding method checks it for null, so events that arrive
     * before setHandlePerm are dropped.
     */
    HandlePermission handlePermission;

    public HandlePermission getHandlePerm() {
        return handlePermission;
    }

    public void setHandlePerm(HandlePermission handlePermission) {
        this.handlePermission = handlePermission;
    }

    public static PermissionFragment newInstance(CharSequence title, CharSequence msg_title, CharSequence msg) {
        return new PermissionFragment(title, msg_title, msg);
    }

    public PermissionFragment() {
    }

    public PermissionFragment(CharSequence title, CharSequence msg_title, CharSequence msg) {
        title_txt = title;
        msg_title_txt = msg_title;
        msg_txt = msg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The layout is inflated without attaching it to the container, because the fragment
        // manager adds the returned view itself.
        View v = inflater.inflate(R.layout.setup_service_screen, container, false);

        title = v.findViewById(R.id.permission_title);
        description_title = v.findViewById(R.id.permission_description_title);
        description_msg = v.findViewById(R.id.permission_description_message);
        title.setText(title_txt);
        description_title.setText(msg_title_txt);
        description_msg.setText(msg_txt);
        check = v.findViewById(R.id.check_layout);

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so the handler sees the fragment already resumed, including
        // each return to the foreground.
        if (handlePermission != null) {
            handlePermission.onResumeCalled();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onButtonClicked(View view) {
        Log.i("button", "button_clicked");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("test", "test");
        // The base class handles the result first, then the request code, permissions and grant
        // results are passed to the handler unchanged.
        if (handlePermission != null) {
            handlePermission.onRequestPermissionResultCalled(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Implemented by the host to react to this fragment's permission results and to each time it
     * resumes.
     */
    public interface HandlePermission {
        void onRequestPermissionResultCalled(int requestCode, String[] permissions, int[] grantResults);

        void onResumeCalled();
    }
}
