/*
 * Shows a popup for one activity-feed entry with share, like/unlike and reply buttons. The
 * constructor inflates the content and measures it at a fixed 160dp width, so getHeight can report
 * a real height before the popup is shown. setTCObject stores the entry and must be called before
 * any button is tapped, because every action reads that stored entry. A tap from a user who is not
 * logged in opens the login screen instead of running the action.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

public class ActivityFeedPopupWindow extends PopupWindow implements View.OnClickListener {
	private ActivityFeedView afv;
    private ProgressDialog dialog;
	private TextView like, reply;
	private TCObject tco;
	private FragmentActivity act;
	private View v;
	
	public ActivityFeedPopupWindow(FragmentActivity act, ActivityFeedView afv) {
		super(act);
		this.act=act;
		this.afv = afv;
		v = LayoutInflater.from(act).inflate(R.layout.view_activity_feed_popup, null);
		// This 160dp width must stay equal to the exact width passed to the measure spec further
		// down, or the measured height will not match the laid-out popup.
		setWidth(Converter.convertDpToPixel(160, act));
		
		TextView share = (TextView) v.findViewById(R.id.share);
		like = (TextView) v.findViewById(R.id.like);
		reply = (TextView) v.findViewById(R.id.reply);
		
		// One GradientDrawable is shared by all three buttons. Both gradient stops use the same
		// colour, so it draws as a solid fill with 6dp rounded corners.
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{LO.getLo("seperatorBackgroundColor"),LO.getLo("seperatorBackgroundColor")});
		bg.setCornerRadius(Converter.convertDpToPixel(6, act));
		
		share.setTextColor(LO.getLo("separatorTextColor"));
		share.setBackgroundDrawable(bg);
		share.setOnClickListener(this);
		
		like.setTextColor(LO.getLo("separatorTextColor"));
		like.setBackgroundDrawable(bg);
		like.setOnClickListener(this);
		
		reply.setTextColor(LO.getLo("separatorTextColor"));
		reply.setBackgroundDrawable(bg);
		reply.setOnClickListener(this);
		
		// Measuring up front with an exact width and an unspecified height fills
		// getMeasuredHeight. Until measure runs, that value is 0, so getHeight would report 0.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Converter.convertDpToPixel(160, act), View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		v.measure(widthMeasureSpec, heightMeasureSpec);
		
		setContentView(v);
	}
	
	/**
	 * Entries carrying "parentpostid" hide the reply button. A null entry is stored but leaves the
	 * button states unchanged.
	 */
	public void setTCObject(TCObject tco) {
		this.tco = tco;
		
		if(tco!=null) {
			if(tco.has("parentpostid")) {
				reply.setVisibility(View.GONE);
			} else {
				reply.setVisibility(View.VISIBLE);
			}
			
			// "liked" defaults to "0", so only the exact value "1" shows Unlike.
			like.setText(tco.get("liked", "0").equals("1") ? R.string.Unlike : R.string.Like);
		}
	}

	/**
	 * Returns the content's measured height rather than any height set on the PopupWindow.
	 */
	@Override
	public int getHeight() {
		return v.getMeasuredHeight();
	}
	
	private void doLogin(){
		Intent intent = new Intent(act, Login.class);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		// Uses request code 0 and passes the "homebutton" and "restart" flags to the Login screen.
		act.startActivityForResult(intent, 0);
	}

	@Override
	public void onClick(View v) {
		// The login check runs before every action, so share, like and reply all require a
		// logged-in user.
		if(!UserModule.isLoggedIn(act)) {
			doLogin();
		} else {
			switch(v.getId()) {
				case R.id.share:
					share();
					break;
				case R.id.like:
					like();
					break;
				case R.id.reply:
					reply();
					break;
                default:
                    break;
			}
		}
	}
	
	private void share() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Clears the share target from the task when the task is reset from the launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, tco.get("text"));
		act.startActivity(intent);
		dismiss();
	}
	
	private void like() {
		dialog = new ProgressDialog(act);
		dialog.setMessage(act.getString(com.paging.listview.R.string.loading));
		dialog.setCancelable(false);
		dialog.show();
		
		// The request direction is decided from the current state. For example, liked "1" gives
		// isLike false, which sends an unlike and tracks "removelike".
		final boolean isLike = !tco.get("liked", "0").equals("1");
		
		ActivityFeedRequest.like(act, new ActivityFeedRequest.ActivityFeedListener() {
			@Override
			public void onSucces() {
				if(isLike){
	            	MixpanelHandler.INSTANCE.trackAction("addlike","activityfeedsettings", tco.get("id"));
	            }else{
	            	MixpanelHandler.INSTANCE.trackAction("removelike","activityfeedsettings", tco.get("id"));
	            }
				
				// The popup itself stays open here. Only the progress dialog is closed, and the
				// feed view's onResume is called so it can reflect the new like state.
				if(dialog!=null && dialog.isShowing())
					dialog.dismiss();
				afv.onResume();
			}
			
			@Override
			public void onFail() {
				if(dialog!=null && dialog.isShowing())
					dialog.dismiss();
				Toast.makeText(act, 
						act.getString(R.string.somethingwrong), 
						Toast.LENGTH_SHORT).show();
			}
		}, tco.get("eventid"), tco.get("postid"), isLike);
	}
	
	/**
	 * Opens the detail screen for replying. The current post's "postid" becomes the new post's
	 * "parentpostid".
	 */
	private void reply() {
		Intent intent = new Intent();
		intent.putExtra("eventid", tco.get("eventid"));
		intent.putExtra("parentpostid", tco.get("postid"));
		Navigation.open(act, intent, Navigation.ACTIVITY_DETAIL, act.getString(R.string.detail));
		dismiss();
	}
}
