/*
 * Shows a full-screen ad, chosen by the "adid" argument, with the action bar hidden and the window
 * set to full screen. A progress bar counts down over the ad's "time" seconds, and the host
 * activity finishes when the countdown ends. The close button cancels the countdown, which also
 * finishes the activity. When the ad has a "website", tapping the image logs a click and opens the
 * browser. Views and clicks go to Mixpanel, and also to TCAnalytics when the ad has a
 * "loggingpath".
 */
package com.melvovio.app.modules.ad;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.TCAnalytics;
import com.melvovio.westpac2017600000078.R;

public class FullScreenAd extends BaseFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TCObject ad = DB.getFirstObject("ad","id", getArguments().getString("adid"));
		MixpanelHandler.INSTANCE.trackAction("adview", "ad", ad.get("id"));
		
		final Activity a = getActivity();
		
		((TCActivity)a).getSupportActionBar().hide();
		a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		v = inflater.inflate(R.layout.fullscreen_ad, null, false);
		if(ad.has("loggingpath"))
			TCAnalytics.log(a.getApplicationContext(), ad.get("loggingpath")+"/view", "1", Event.getInstance().getId());
		
		// "time" is whole seconds. A non-numeric value makes parseInt throw NumberFormatException.
		int time = Integer.parseInt(ad.get("time"));
		
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// The bar runs from 500 down to 0. For example, with time 5 the duration is 5000ms, so
		// progress drops one step every 10ms.
		progressBar.setMax(500);
		progressBar.setProgress(500);
		
		final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 500, 0);
		animation.setDuration(time*1000);
		animation.setInterpolator(new LinearInterpolator());
		animation.start();
		// The listener is added after start() has already been called. The empty onAnimationStart
		// therefore is not relied on.
		animation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(a!=null) a.finish();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				// ObjectAnimator.cancel() calls onAnimationCancel and then onAnimationEnd. Closing
				// the ad therefore goes through both finish paths.
				FullScreenAd.this.getActivity().finish();
			}
		});
		
		v.findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				animation.cancel();
			}
		});
		
		// On tablets, "image_ipad" is used when present; otherwise "image" is shown.
		String imageUrl = (App.tablet && ad.has("image_ipad")) ? ad.get("image_ipad") : ad.get("image");
		
		ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
		new FastImageLoader(getActivity()).DisplayImage(imageUrl, imageView);
		
		if(ad.has("website")){
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host activity is looked up again at tap time, and nothing happens if the
					// fragment is no longer attached.
					Activity a = getActivity();
					if(a!=null){
						if(ad.has("loggingpath"))
        					TCAnalytics.log(a, ad.get("loggingpath")+"/click", "", Event.getInstance().getId());
						MixpanelHandler.INSTANCE.trackAction("adclick", "ad", ad.get("id"));
							
						Actions.openBrowser(a, ad.get("website"));
						a.finish();
					}
				}
			});
		}
		
		return v;
	}
}
