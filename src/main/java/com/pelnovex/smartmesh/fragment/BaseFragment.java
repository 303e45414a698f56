/*
 * Base class for screens that share a title bar. onActivityCreated stores the hosting activity's
 * LocalFragmentManager in fragmentManager. setupTitleBar must then be given an inflated view
 * holding the title-bar ids before onResume runs, because onResume writes to managerNameView
 * without a null check. updateTitleBar later changes the same views and skips any that
 * setupTitleBar has not yet found.
 */
package com.pelnovex.smartmesh.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.activity.DeMeshMainActivity;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.util.MeshUtils;

public class BaseFragment extends android.support.v4.app.Fragment {

    /**
     * Static, so one value is shared by every instance. LocalFragmentManager.showFragment sets it
     * each time it shows a fragment.
     */
    private static android.support.v4.app.Fragment activeFragment;
    protected TextView managerNameView;
    protected TextView connectedStateView;

    public static void setActiveFragment(android.support.v4.app.Fragment fragment) {
        activeFragment = fragment;
    }

    protected LocalFragmentManager fragmentManager = null;
    protected TextView titleView = null;
    protected Button backButton = null;
    protected Button addButton = null;
    protected Button textButton = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result of getActivity() is cast to DeMeshMainActivity. Any other host type throws
        // ClassCastException here.
        DeMeshMainActivity activity = (DeMeshMainActivity) getActivity();
        fragmentManager = activity.getLocalFragmentManager();
    }

    /**
     * title is a string resource id, passed to setText(int). A hidden back button uses INVISIBLE
     * and keeps its space, while hidden add and text buttons use GONE and collapse.
     */
    public void setupTitleBar(View view, int title, boolean backVisible, boolean addVisible, boolean textVisible) {
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        backButton = (Button) view.findViewById(R.id.back);
        if (backVisible) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackButtonPressed does nothing in this class. A subclass must override it for the
                // back button to act.
                onBackButtonPressed();
            }
        });

        addButton = (Button) view.findViewById(R.id.add);
        if (addVisible) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        textButton = (Button) view.findViewById(R.id.text_btn);
        if (textVisible) {
            textButton.setVisibility(View.VISIBLE);
        } else {
            textButton.setVisibility(View.GONE);
        }

        connectedStateView = (TextView) view.findViewById(R.id.mesh_connected_state_tv);

        // The state view is hidden only when already connected. Otherwise its visibility stays as
        // the layout defines it.
        if (ConnectionManager.getInstance().isConnected()) {
            connectedStateView.setVisibility(View.GONE);
        }

        managerNameView = (TextView) view.findViewById(R.id.manager_name);
    }

    protected boolean onBackButtonPressed() {
        return false;
    }

    /**
     * Hidden buttons all use INVISIBLE here, so the add and text buttons keep their layout space,
     * unlike in setupTitleBar. A call made before setupTitleBar leaves each view untouched.
     */
    protected void updateTitleBar(int title, boolean backVisible, boolean addVisible, boolean textVisible) {
        if (titleView != null) {
            titleView.setText(title);
        }
        if (backButton != null) {
            if (backVisible) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.INVISIBLE);
            }
        }
        if (addButton != null) {
            if (addVisible) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.INVISIBLE);
            }
        }

        if (textButton != null) {
            if (textVisible) {
                textButton.setVisibility(View.VISIBLE);
            } else {
                textButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // A null name leaves the view unchanged. Otherwise the name is wrapped in parentheses, so
        // "Kitchen" shows as "(Kitchen)".
        String managerName = MeshUtils.getManagerName(getActivity());
        if (managerName != null) {
            managerNameView.setText("(" + managerName + ")");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
