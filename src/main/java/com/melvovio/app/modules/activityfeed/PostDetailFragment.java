/*
 * Shows one activity-feed post as the header of an ActivityFeedView, with like and share actions.
 * onCreateView builds the view once from local database rows (the post, the feed settings and the
 * launcher) and caches it in afv. Later calls only detach and return that cached view. Taps on
 * like or share first check that the user is logged in; the login screen is opened with
 * startActivityForResult. onActivityResult passes a 415 result up to the host activity with a link
 * back to this post. onResume uses afv, so onCreateView must have run first.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PostDetailFragment extends BaseFragment implements View.OnClickListener {

	private ImageView likes;
	private TextView likesTxt;

	private ProgressDialog dialog;
	/**
	 * Both start true and are set on first view creation: only a settings value of "0" keeps a
	 * feature on, and any other value hides its icon and counter.
	 */
	private boolean likesActive = true, commentsActive = true;
	/**
	 * postid comes from the "parentpostid" argument. launcherid is the id of this event's launcher
	 * with module type 94 and is used only for the link built in onActivityResult.
	 */
	private String eventid, postid, launcherid;
	/**
	 * like() updates this row's vars in place, so the header shows the new state without reading
	 * the database again.
	 */
	private TCObject post;
	private ActivityFeedView afv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built once per fragment instance. When the fragment's view is created
		// again, the cached view is removed from its old parent, because Android does not let a
		// View be added to a second parent.
		if(afv == null){
			eventid = getArguments().getString("eventid");
			postid = getArguments().getString("parentpostid");
			launcherid = DB.getFirstObject("launchers", "moduletypeid == '94' AND eventid", eventid).get("id");
			post = DB.getFirstObject("posts", "postid", postid);

			TCObject activitysettings = DB.getFirstObject("activityfeedsettings", "eventid", eventid);
			if(activitysettings.get("disable_likes", "0").equals("0"))
				likesActive = true;
			else
				likesActive = false;
			if(activitysettings.get("disable_comments", "0").equals("0"))
				commentsActive = true;
			else
				commentsActive = false;

			final View headerview = inflater.inflate(R.layout.cell_feed_header, null, false);

			ImageView image = (ImageView) headerview.findViewById(R.id.image);
			TextView initial = (TextView) headerview.findViewById(R.id.initial);
			ImageView icon = (ImageView) headerview.findViewById(R.id.icon);
			TextView name = (TextView) headerview.findViewById(R.id.name);
			TextView time = (TextView) headerview.findViewById(R.id.time);
			TextView text = (TextView) headerview.findViewById(R.id.text);

			likesTxt = (TextView) headerview.findViewById(R.id.likesTxt);
			likes = (ImageView) headerview.findViewById(R.id.likes);
			TextView commentsTxt = (TextView) headerview.findViewById(R.id.commentsTxt);
			ImageView comments = (ImageView) headerview.findViewById(R.id.comments);
			ImageView share = (ImageView) headerview.findViewById(R.id.share);

			if(!likesActive) {
				likesTxt.setVisibility(View.GONE);
				likes.setVisibility(View.GONE);
			}
			if(!commentsActive){
				commentsTxt.setVisibility(View.GONE);
				comments.setVisibility(View.GONE);
			}

			// FIT_CENTER keeps the aspect ratio, and the unlimited max height lets a picture post
			// show at full height.
			if(post.get("type").equals("picture")){
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setMaxHeight(Integer.MAX_VALUE);
				image.setVisibility(View.VISIBLE);
				FastImageLoader loader = new FastImageLoader(getActivity());
				loader.DisplayImage(post.get("url"), image);
			} else
				image.setVisibility(View.GONE);

			// The string "null" marks a missing value here. With no avatar URL, initials are shown
			// instead, taken from firstname plus name, then username, then the localized anonymous
			// label; the name at 134 follows the same order.
			String imageurl = post.get("imageurl", "null");

			if(imageurl.equals("null")){
				icon.setVisibility(View.GONE);

				if(!post.get("firstname", "null").equals("null"))
					initial.setText(Converter.getInitial((post.get("firstname")+" "+post.get("name")).toUpperCase(Locale.getDefault())));
				else if(!post.get("username", "null").equals("null"))
					initial.setText(Converter.getInitial(post.get("username").toUpperCase(Locale.getDefault())));
				else
					initial.setText(Converter.getInitial(Localization.getStringByName(getActivity(), "activityfeed_label_anonymous", R.string.Anonymous).toUpperCase(Locale.getDefault())));
			} else {
				initial.setVisibility(View.GONE);

				FastImageLoader loader = new FastImageLoader(getActivity());
				loader.DisplayImage(imageurl, icon);
			}

			// timestampcreated is read as GMT. If parsing fails, parsed keeps the current time, so
			// the relative time is computed against the moment the view is built.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date parsed = new Date();
			try {
				parsed = format.parse(post.get("timestampcreated"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(!post.get("firstname", "null").equals("null"))
				name.setText(post.get("firstname")+" "+post.get("name"));
			else if(!post.get("username", "null").equals("null"))
				name.setText(post.get("username"));
			else
				name.setText(Localization.getStringByName(getActivity(), "activityfeed_label_anonymous", R.string.Anonymous));
			time.setText(Dateparser.getTimeAgo_DEPRECATED(parsed.getTime(), getActivity()));
			text.setText(post.get("text"));
			likesTxt.setText(post.get("numberoflikes", "0"));
			likesTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
			// The filled icon is used only when liked is "1". Both icons are tinted with the
			// layout's separator colour.
			likes.setImageDrawable(UI.getColorOverlay(getActivity(), post.get("liked", "0").equals("1")?R.drawable.liked:R.drawable.likes, LO.getLo("seperatorBackgroundColor")));
			commentsTxt.setText(post.get("numberofcomments", "0"));
			commentsTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
			comments.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.comments, LO.getLo("seperatorBackgroundColor")));
			share.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_share_big, LO.getLo("seperatorBackgroundColor")));

			// Only share and like get a click handler here; the comment icon has none.
			share.setOnClickListener(this);
			likes.setOnClickListener(this);

			UI.setFont((ViewGroup)headerview);

			afv = new ActivityFeedView(getActivity(), eventid, null, postid, headerview);
		} else if(afv.getParent() != null){
			((ViewGroup)afv.getParent()).removeView(afv);
		}

		// Ads are requested with a path built from module type 94, "detail" and the post id on
		// every call, including when the cached view is reused.
		AdHelper.showAds(this, AdHelper.buildPath("94", "detail", postid));

		return afv;
	}

	/**
	 * Uses request code 0. onActivityResult checks only the result code, not this request code.
	 */
	private void doLogin() {
		Intent i =  new Intent(getActivity(), Login.class);

		i.putExtra("homebutton", true);
		i.putExtra("restart", true);
		startActivityForResult(i, 0);
	}

	@Override
	public void onClick(View v) {
		// When logged out, a tap on either icon opens login instead, and the tapped action is not
		// run afterwards.
		if(!UserModule.isLoggedIn(getActivity()))
			doLogin();
		else
			switch (v.getId()) {
			case R.id.likes:
				like();
				break;
			case R.id.share:
				share();
				break;
			}
	}

	private void like() {
		// The dialog cannot be cancelled, which blocks further taps until a callback dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
		dialog.setCancelable(false);
		dialog.show();

		// The last argument is true when the post is not liked yet, so the request asks for the
		// opposite of the current state. Local state changes only in onSucces.
		ActivityFeedRequest.like(getActivity(), new ActivityFeedRequest.ActivityFeedListener() {
			@Override
			public void onSucces() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				// Toggle the liked state and update the like counter
				post.vars.put("liked", post.get("liked", "0").equals("1")?"0":"1");
				// The count is adjusted after the flag is toggled. For example, liked "0" with 4
				// likes becomes liked "1" with 5 and tracks addlike; a second tap gives "0" with 4
				// and tracks removelike.
				int numberoflikes = Integer.parseInt(post.get("numberoflikes", "0"));
				if(post.get("liked", "0").equals("1")){
					numberoflikes++;
					MixpanelHandler.INSTANCE.trackAction("addlike", "post", postid);
				} else {
					numberoflikes--;
					MixpanelHandler.INSTANCE.trackAction("removelike", "post", postid);
				}
				post.vars.put("numberoflikes", numberoflikes+"");
				likesTxt.setText(post.get("numberoflikes", "0"));
				likes.setImageDrawable(UI.getColorOverlay(getActivity(), post.get("liked", "0").equals("1")?R.drawable.liked:R.drawable.likes, LO.getLo("seperatorBackgroundColor")));
			}

			@Override
			public void onFail() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
			}

		}, post.get("eventid"),  post.get("postid"), !post.get("liked", "0").equals("1"));
	}

	/**
	 * By default the share carries only the post text. For picture posts, the cached image is also
	 * copied to public storage and attached.
	 */
	private void share() {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if(post.get("type").equals("picture")) {

			String url = post.get("url");

			File folder = new File(Environment.getExternalStorageDirectory(), "Melvovio");
			folder.mkdirs();

			// The file name is the URL's hashCode, so sharing the same picture again overwrites
			// the same file.
			String filename = String.valueOf(url.hashCode());

			final File newimage = new File(folder,filename);
			// The source is the loader's cache path for the URL. If no cached file exists, opening
			// it throws, and the catch below shares the text only.
			final File image = new File(new FastImageLoader(getActivity()).getPath(url));

			try {
				InputStream in = new FileInputStream(image);
				try {
					OutputStream out = new FileOutputStream(newimage);
					try {
						byte[] buffer = new byte[1024];
						int read;
						// Copies in 1024-byte chunks until read returns -1. The nested finally
						// blocks close the output stream before the input stream.
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}

				share.setType("image/*");
				Uri fileUri;
				if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT){
					fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", newimage);
				}else{
					fileUri = Uri.fromFile(newimage);
				}

				// Lets the receiving app read the content URI. setFlags replaces the flag added at
				// creation, so only this flag stays set on picture shares.
				share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				share.putExtra(Intent.EXTRA_STREAM, fileUri);
			} catch (Exception e) {
				e.printStackTrace();
				// On any copy or URI failure, the intent returns to a plain-text share and any
				// stream extra is removed.
				share.setType("text/plain");
				share.removeExtra(Intent.EXTRA_STREAM);
				Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
			}
		}

		share.putExtra(Intent.EXTRA_TEXT, post.get("text"));

		// The chooser is started even after a failure, carrying the text alone.
		startActivity(share);
		MixpanelHandler.INSTANCE.trackAction("sharepost", "post", postid);
	}

	@Override
	public void onResume() {
		super.onResume();
		afv.onResume();

		MixpanelHandler.INSTANCE.trackPageView("post", postid);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null data is replaced by a new Intent so that the extras can be attached. The result
		// carries the event id and a link path naming this launcher and post before the host
		// activity finishes.
		if(resultCode == 415){
			if(data == null)
				data = new Intent();
			data.putExtra("eventid", eventid);
			data.putExtra("linktomodule", "/launcherId:"+launcherid+"/detailId:"+postid);

			getActivity().setResult(415, data);
			getActivity().finish();
		}
	}
}
