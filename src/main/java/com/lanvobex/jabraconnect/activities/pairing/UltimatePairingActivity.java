/*
 * Base screen shared by the pairing wizard activities. onCreate inflates a common layout and
 * caches its text, link, image, content-box and selector views. It wires five model buttons and
 * makes the wizard button finish the activity. Subclasses call setWizardTitle, setContent and
 * optionally setManualOpenable after super.onCreate, because those rely on the cached views. When
 * the content box is openable, tapping it shows the model selector; picking a model fills the
 * content with that model's text and picture and hides the selector.
 */
package com.lanvobex.jabraconnect.activities.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.jabraconnect.ActivityWatcher;
import com.lanvobex.jabraconnect.R;

public abstract class UltimatePairingActivity extends Activity {
	TextView mText1, mText2;
	ImageView mImage;
	View mSelectionView;
	View mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pairing_ultimate_layout);
		// Must follow setContentView, since findViewById only finds views once the layout is
		// inflated.
		setupSearcher();
		findViewById(R.id.wizard_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	public void setWizardTitle(int resString) {
		setWizardTitle(getString(resString));
	}

	public void setWizardTitle(String string) {
		((TextView) findViewById(R.id.wizard_header)).setText(string);
	}

	public void setFinishVisible(boolean visible) {
		findViewById(R.id.wizard_button).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The click listener is set even when the button is hidden.
	 */
	public void setStartVisible(boolean visible, OnClickListener clickListener) {
		findViewById(R.id.wizard_button_start).setVisibility(visible ? View.VISIBLE : View.GONE);
		findViewById(R.id.wizard_button_start).setOnClickListener(clickListener);
	}

	// Opens the headset selector and shows the manual for the chosen model
	OnClickListener mSearcherListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// A tap on the content box only reaches here after setManualOpenable. Each model case
			// sets its text, a large image and a link, then hides the selector; any other id is
			// ignored.
			switch (view.getId()) {
			case R.id.wizard_content_box:
				mSelectionView.setVisibility(View.VISIBLE);
				break;
			case R.id.wp_supreme:
				setContent(R.string.pair_mini_manual_supreme, R.drawable.wiz_supreme_big, R.string.pair_mini_manual_link_other);
				mSelectionView.setVisibility(View.GONE);
				break;
			case R.id.wp_extreme2:
				setContent(R.string.pair_mini_manual_extreme2, R.drawable.wiz_extreme2_big, R.string.pair_mini_manual_link_other);
				mSelectionView.setVisibility(View.GONE);
				break;
			case R.id.wp_motion:
				setContent(R.string.pair_mini_manual_motion, R.drawable.wiz_motion_big, R.string.pair_mini_manual_link_other);
				mSelectionView.setVisibility(View.GONE);
				break;
			case R.id.wp_stone3:
				setContent(R.string.pair_mini_manual_stone3, R.drawable.wiz_stone3_big, R.string.pair_mini_manual_link_other);
				mSelectionView.setVisibility(View.GONE);
				break;
			case R.id.wp_stealth_uc:
				setContent(R.string.pair_mini_manual_stealth_uc, R.drawable.wiz_stealth_uc_big, R.string.pair_mini_manual_link_other);
				mSelectionView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	private void setupSearcher() {
		mText1 = (TextView) findViewById(R.id.wizard_content);
		mText2 = (TextView) findViewById(R.id.wizard_link);
		mImage = (ImageView) findViewById(R.id.wizard_image);
		mSelectionView = findViewById(R.id.wp_manual_selector);
		mContent = findViewById(R.id.wizard_content_box);
		findViewById(R.id.wp_supreme).setOnClickListener(mSearcherListener);
		findViewById(R.id.wp_extreme2).setOnClickListener(mSearcherListener);
		findViewById(R.id.wp_motion).setOnClickListener(mSearcherListener);
		findViewById(R.id.wp_stone3).setOnClickListener(mSearcherListener);
		findViewById(R.id.wp_stealth_uc).setOnClickListener(mSearcherListener);
		// Fills the box with the default text and link before a subclass sets its own content.
		setContent(R.string.pair_headset_info_main, 0, R.string.pair_mini_manual_link);
	}

	public void setManualOpenable() {
		// Until this is called, tapping the content box does nothing; HeadsetSearcherActivity
		// calls it, HeadsetPairingActivity does not.
		mContent.setOnClickListener(mSearcherListener);
	}

	/**
	 * Zero means none for each argument: a zero title shows R.string.blank, a zero link hides the
	 * link, and a zero picture clears and hides the image. For example, (pair_headset_info_main,
	 * 0, pair_mini_manual_link) shows the text and the link with no image.
	 */
	public void setContent(int title, int picture, int link) {
		if (title == picture && picture == link && link == 0) {
			mContent.setVisibility(View.GONE);
		}
		mContent.setVisibility(View.VISIBLE);
		if (title != 0)
			mText1.setText(title);
		else
			mText1.setText(R.string.blank);

		if (link != 0) {
			mText2.setText(link);
			mText2.setVisibility(View.VISIBLE);
		} else {
			mText2.setText(R.string.blank);
			mText2.setVisibility(View.GONE);
		}
		if (picture != 0) {
			mImage.setImageResource(picture);
			mImage.setVisibility(View.VISIBLE);
		} else {
			mImage.setImageDrawable(null);
			mImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open selector; only a second Back leaves the activity.
		if (mSelectionView.getVisibility() == View.VISIBLE) {
			mSelectionView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// The watcher is told about the end before super.onPause, and about the start before
		// super.onResume.
		ActivityWatcher.setActivityEnded();
		super.onPause();
	}

	@Override
	protected void onResume() {
		ActivityWatcher.setActivityStarted();
		super.onResume();
	}
}
