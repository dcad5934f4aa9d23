/*
 * Asks the user whether to go on with the phone state permission. Both buttons call
 * finishAndNotify, which pops this fragment. Continue then calls the activity's
 * PermissionCallback, while disable starts contact sync. The disable button can also save a
 * setting so the screen is not shown again.
 */
package chat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import app.chat.AppContext;
import app.database.ChatDatabase;

public class PhoneStatePermissionFragment extends androidx.fragment.app.Fragment {
	/**
	 * Read when the disable button is clicked, not when the box is toggled.
	 */
	public CheckBox doNotShowAgain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_phone_state_permission, container, false);

		final Button disableButton = (Button)view.findViewById(tv.ip.school.box.R.id.btn_disable);
		final Button continueButton = (Button)view.findViewById(tv.ip.school.box.R.id.btn_continue);
		doNotShowAgain = (CheckBox)view.findViewById(tv.ip.school.box.R.id.checkbox_not_show_again);

		disableButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The setting is saved only when the box is checked and only on disable; continue
				// ignores the checkbox.
				if (doNotShowAgain.isChecked()) ChatDatabase.instance.setBoolSetting("DISABLE_PHONE_STATE_PERMISSION", true);
				finishAndNotify(PhoneStatePermissionFragment.this, false);
			}
		});
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishAndNotify(PhoneStatePermissionFragment.this, true);
			}
		});

		return view;
	}

	public static interface PermissionCallback
	{
		public void onDecision();
	}

	/**
	 * With no host, or one that is finishing, it returns without calling the callback or
	 * starting the contact sync that goes on without phone state.
	 */
	public static void finishAndNotify(PhoneStatePermissionFragment fragment, boolean shouldCallCallback)
	{
		if (fragment.getActivity() == null) return;
		if (fragment.getActivity().isFinishing()) return;

		try
		{
			// A failed pop is ignored, so the decision is still passed on.
			fragment.getActivity().getSupportFragmentManager().popBackStack();
		}
		catch (Exception e) {}

		if (shouldCallCallback)
		{
			// An activity that does not implement PermissionCallback makes the cast throw; the
			// trace is printed and nothing else runs.
			try
			{
				((PermissionCallback) fragment.getActivity()).onDecision();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Declining goes straight on to contact sync.
			AppContext.instance.startContactSync();
		}
	}
}
