/*
 * Shows the settings list and swaps it for an embedded content frame when the user picks join or
 * share network, or opens the privacy policy dialog. onClick sets the title bar, hides the list,
 * shows the frame and asks the inherited fragment manager for the matching fragment by tag;
 * onBackButtonPressed undoes that and pops the back stack. The dialog's agree and disagree
 * callbacks store the AGREE_PRIVACY_POLICY flag, and disagreeing also finishes the activity. A
 * receiver registered in onCreate and removed in onDestroy shows or hides the connection-state
 * view as a Bluetooth channel becomes ready or not.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.util.FlagPrefs;
import com.pelnovex.smartmesh.view.ContentView;
import com.pelnovex.smartmesh.view.PrivacyPolicyDialog;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, PrivacyPolicyDialog.PolicyListener{

	private FrameLayout contentLayout;
	private ContentView contentView = null;
	private LinearLayout listLayout;
	private PrivacyPolicyDialog privacyDialog;

	/**
	 * All three rows share this fragment as their click listener; onClick tells them apart by view
	 * id.
	 */
	private void bindViews(View view){

		contentLayout = (FrameLayout)view.findViewById(R.id.setting_content);
		listLayout = (LinearLayout)view.findViewById(R.id.setting_list_layout);

		RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.layout_share_network);
		relativeLayout.setOnClickListener(this);

		relativeLayout = (RelativeLayout)view.findViewById(R.id.layout_join_network);
		relativeLayout.setOnClickListener(this);
	
		relativeLayout = (RelativeLayout)view.findViewById(R.id.layout_privacy_policy);
		relativeLayout.setOnClickListener(this);

	}

	public BroadcastReceiver channelStateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("CHANNEL_READY")) {	
				// Hidden only for a connected Bluetooth link; other connection types leave the
				// view as it is.
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH &&
					ConnectionManager.getInstance().isConnected()) { 
						
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectedStateView.setVisibility(View.GONE);
						}
					});
				}
			} else if (action.equals("CHANNEL_NOT_READY")) {
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectedStateView.setVisibility(View.VISIBLE);
						}
					});
			}
		}				
	};

	/**
	 * Only the two channel actions are subscribed here, on the activity, so onDestroy unregisters
	 * from that same activity.
	 */
	private void registerChannelReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CHANNEL_READY");
		intentFilter.addAction("CHANNEL_NOT_READY");
		getActivity().registerReceiver(channelStateReceiver, intentFilter);
	}

    private void showPrivacyDialog(){
        // A dialog already on screen is left alone, so repeated taps open only one.
        if(privacyDialog != null && privacyDialog.isShowing()) return;

        privacyDialog = new PrivacyPolicyDialog(getContext(), true);
        privacyDialog.setListener(this);
        privacyDialog.show();
    }

    @Override
    public void onAgree() {
        privacyDialog.dismiss();
        FlagPrefs.setFlag(getContext(), "AGREE_PRIVACY_POLICY", true);
    }

    @Override
    public void onDisagree() {
        // The refusal is stored before the activity is finished.
        FlagPrefs.setFlag(getContext(), "AGREE_PRIVACY_POLICY", false);

        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerChannelReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		setupTitleBar(view, R.string.title_settings, false, false, false);
		bindViews(view);

		return view;		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(channelStateReceiver);
	}

    @Override
    protected boolean onBackButtonPressed(){
        contentLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);

        updateTitleBar(R.string.title_settings, false, false, false);
        // Pops the fragment manager's back stack after the list and the settings title are
        // restored.
        fragmentManager.popBackStack();

        return true;
    }

	@Override
	public void onClick(View view) {
		// tag stays null for the privacy row, so that click leaves the list showing and only opens
		// the dialog.
		String tag = null;
        final int id = view.getId();
		switch (id){
        case R.id.layout_join_network :
			// These title flags differ from the all-false ones of the settings title, which
			// onBackButtonPressed restores.
			updateTitleBar(R.string.label_join_network_text, true, false, true);
			tag = "tag.join.network.view";
			break;

		case R.id.layout_share_network :
			updateTitleBar(R.string.label_share_network_text, true, false, true);
			tag = "tag.create.network.view";
			break;
        case R.id.layout_privacy_policy:
            showPrivacyDialog();
			break;
		}

        if(tag != null) {
            // Reversed by onBackButtonPressed, which hides the frame and shows the list again.
            listLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            fragmentManager.showFragment(tag, 0, false, null);
        }
	}

    @Override
    public void onStart() {
        // onStart and onResume only delegate to the superclass.
        super.onStart();
    }

    @Override
	public void onResume(){
		super.onResume();
	}

}
