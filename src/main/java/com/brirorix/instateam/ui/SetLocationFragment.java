/*
 * Screen that lets the user choose where location comes from and reports the choice to its
 * activity through setResult before finishing. The GPS button returns RESULT_OK with download mode
 * byte 0. The use-location button returns mode 2 once a manual address is stored; with no address,
 * that button opens SetManualLocationActivity under request code 1 instead. The address text and
 * its container also open that screen. A RESULT_OK from that screen sets locationChanged, and
 * onResume then redraws the address area from PreferenceStore. Cancel finishes with
 * RESULT_CANCELED.
 */
package com.brirorix.instateam.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.phone.SetManualLocationActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

public class SetLocationFragment extends BaseFragment implements View.OnClickListener
{
	private static final String TAG = "SetLocationFragment";
	private Button gpsButton, useLocationButton;
	private ViewGroup rootView;
	private TextView addressView;
	/**
	 * Static reference to the current fragment, set in onCreate and onActivityResult.
	 */
	private static SetLocationFragment instance = null;
	/**
	 * Set by onActivityResult and cleared by onResume. Android delivers the result before the
	 * screen resumes, so the refresh sees the flag.
	 */
	private boolean locationChanged = false;
	private RelativeLayout addressContainer;

	public SetLocationFragment()
	{
	}

	/**
	 * Looks up its views in rootView, so it must run after the layout is inflated, as onCreateView
	 * does.
	 */
	public void initViews()
	{
		gpsButton = (Button) rootView.findViewById(R.id.ButtonGpsLocation);
		useLocationButton = (Button) rootView.findViewById(R.id.ButtonUseThisLocation);
		addressView = (TextView) rootView.findViewById(R.id.TextView_address);
		addressContainer = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_address_container);
		gpsButton.setOnClickListener(this);
		useLocationButton.setOnClickListener(this);

		addressContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logMessage(TAG, "onclick edit location");
				startActivityForResult(new Intent(getActivity(), SetManualLocationActivity.class), 1);
			}
		});

		addressView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logMessage(TAG, "onclick edit location");
				startActivityForResult(new Intent(getActivity(), SetManualLocationActivity.class), 1);
			}
		});

		// The GPS button is hidden on devices without GPS, and onClick checks again before
		// returning a GPS result.
		if (!UiUtils.hasGps(getActivity()))
		{
			gpsButton.setVisibility(View.GONE);
		}
		else
		{
			gpsButton.setVisibility(View.VISIBLE);
		}
		
		rootView.findViewById(R.id.LinearLayout_main_container).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiUtils.hideKeyboard(getActivity(), rootView);
			}
		});
		
		rootView.findViewById(R.id.Button_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SetLocationFragment.this.handleBackKey();
			}
		});

		// With a stored address, the text shows it in the primary colour and the button reads
		// use_this_location. With none, the container hides, the text falls back to the
		// placeholder in the disabled colour, and the button reads set_location. onResume repeats
		// this mapping, so the two must change together.
		String address = PreferenceStore.getManualAddress();
		if (!TextUtils.isEmpty(address))
		{
			addressView.setText(address);
			addressView.setTextColor(getResources().getColor(R.color.primary_text));
			useLocationButton.setText(R.string.use_this_location);
			addressContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			addressContainer.setVisibility(View.GONE);
			addressView.setText(R.string.set_location);
			addressView.setTextColor(getResources().getColor(R.color.color_disable));
			useLocationButton.setText(R.string.set_location);
		}

		// Lets an address longer than the text view scroll inside it.
		addressView.setMovementMethod(new ScrollingMovementMethod());
	}

	/**
	 * Handle back key.
	 */
	public void handleBackKey()
	{
		Logger.logMessage(TAG, "back key pressed");
		// A missing or finishing activity is left alone, so a repeated press after finish does
		// nothing.
		if (getActivity() == null || getActivity().isFinishing())
		{
			Logger.logMessage(TAG, "back key pressed: activity null or finishing");
			return;
		}
		else
		{

			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.logMessage(TAG, "onActivityResult()");
		instance = this;
		if (instance == null)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Only a successful return from the manual-location screen (request code 1) marks the
		// location as changed. A cancelled return keeps the current display.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			Logger.logMessage(TAG, "onActivityResult(): RESULT_OK");
			locationChanged = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ButtonGpsLocation:
			if (!UiUtils.hasGps(getActivity()))
			{
				ToastUtils.showToast(R.string.toast_gps_feature_not_supported, getActivity(), true);
			}
			else
			{
				Logger.logMessage(TAG, "onclick gps");
				Bundle bundle = new Bundle(1);
				// The GPS choice is returned as byte 0 under this key in the result extras.
				bundle.putByte("CommonConstants#download_Mode", (byte) 0);
				Intent intent = new Intent().putExtras(bundle);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
			break;

		case R.id.ButtonUseThisLocation:
			// With no manual address yet, this opens the editor instead of finishing and waits for
			// its result.
			if (TextUtils.isEmpty(PreferenceStore.getManualAddress()))
			{
				Logger.logMessage(TAG, "onclick use this location: edit manual loc");
				startActivityForResult(new Intent(getActivity(), SetManualLocationActivity.class), 1);
				return;
			}
			Logger.logMessage(TAG, "onclick use this location");
			Bundle bundle = new Bundle(1);
			// The stored manual address is reported as byte 2; the address itself stays in
			// PreferenceStore and is not put in the extras.
			bundle.putByte("CommonConstants#download_Mode", (byte) 2);
			Intent intent = new Intent().putExtras(bundle);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_location, container, false);
		// Forces the inflated root to fill its container in both directions.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initViews();
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		Logger.logMessage(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		Logger.logLine(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The flag is cleared before redrawing, so the address area is refreshed once per
		// successful edit.
		if (locationChanged)
		{
			locationChanged = false;
			String address = PreferenceStore.getManualAddress();
			if (!TextUtils.isEmpty(address))
			{
				addressView.setText(address);
				addressView.setTextColor(getResources().getColor(R.color.primary_text));
				addressContainer.setVisibility(View.VISIBLE);
				useLocationButton.setText(R.string.use_this_location);
			}
			else
			{
				addressContainer.setVisibility(View.GONE);
				addressView.setText(R.string.set_location);
				addressView.setTextColor(getResources().getColor(R.color.color_disable));
				useLocationButton.setText(R.string.set_location);
			}
		}
	}
}
