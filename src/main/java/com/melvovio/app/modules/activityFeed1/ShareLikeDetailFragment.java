/*
 * Shows the users who liked a post, whose id comes from the fragment arguments, and loads them
 * page by page in the background. onCreate starts the first load at offset 0. LoadDetailsTask
 * fetches a page off the main thread and hands it to setData, which appends it to likeByList and
 * builds the RecyclerView for the first page. Scrolling down to the last row calls
 * checkNeedToUpdateData, which uses the list size as the next offset. ShareLikeAdapter reads
 * likeByList through a weak reference to the fragment, and tapping a row opens that user's
 * details. The instance is retained so loaded rows outlive view recreation, and onDestroy cancels
 * a pending task.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareLikeDetailFragment extends BaseFragment {
	private RecyclerView recyclerView;
	private String postId;
	private List<TCObject> likeByList;
	private int textColor;
	private ShareLikeAdapter adapter;
	private LoadDetailsTask loadDetailsTask;
	/**
	 * Scroll metrics, refreshed on each downward scroll and read only inside the listener.
	 */
	private int visibleItemCount, totalItemCount, pastVisiblesItems;
	/**
	 * Set when the user starts dragging and cleared once a page request is triggered, so one drag
	 * asks for at most one page.
	 */
	private boolean scroll;
	/**
	 * Start position of the last requested page, which equals the number of rows loaded at that
	 * moment.
	 */
	private int offset = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			postId = getArguments().getString("KEY_EXTRA_DATA");
		}
		// Without a post id there is nothing to request, so the host activity is closed.
		if(StringUtil.isNullOREmpty(postId)) {
			Log.i("TC : ActivityFeedFragment", "Like detail screen data not available");
			getActivity().finish();
		} else {
			// Retaining keeps likeByList and the running task across recreation, and because
			// onCreate then runs only once the first page is not fetched again.
			setRetainInstance(true);
			loadData(true, offset);
		}

	}

	/**
	 * A forced load, or a request for a different offset, cancels the current task before starting
	 * a new one. A same-offset request returns while that task is still running, so repeated
	 * scroll triggers for offset 20 fetch page 20 once. After that task finishes, a same-offset
	 * request fetches the page again.
	 */
	private void loadData(boolean forceLoad, int offset) {
		if(loadDetailsTask != null) {
			if(forceLoad || offset != loadDetailsTask.getOffset()) {
				loadDetailsTask.cancel(true);
				loadDetailsTask = null;
			} else if(loadDetailsTask.getStatus() != AsyncTask.Status.FINISHED) {
				return;
			}
		}
		loadDetailsTask = new LoadDetailsTask(this, offset);
		loadDetailsTask.execute(postId);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_list, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_data);
		// Read once per view and handed to the adapter, which passes it to every row it creates.
		textColor = LO.getLo("textcolor");
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A retained fragment that gets a new view still holds its loaded rows. Clearing the
		// adapter makes setData rebuild the layout manager, adapter and listener on the new
		// RecyclerView, and the empty list adds nothing while hiding the progress bar. On the
		// first view likeByList is still null, so setup waits for the first page.
		if(likeByList != null) {
			adapter = null;
			setData(new ArrayList<TCObject>());
		}
	}

	/**
	 * Holds the fragment weakly so a slow request does not keep a destroyed fragment alive, and
	 * keeps the application context for the background call. The fragment must be attached to a
	 * context when the task is built.
	 */
	private static class LoadDetailsTask extends AsyncTask<String, Void, List<TCObject>> {

		private WeakReference<ShareLikeDetailFragment> fragmentReference;
		private int offset;
		private Context appContext;

		private LoadDetailsTask(ShareLikeDetailFragment fragment, int offset) {
			this.fragmentReference = new WeakReference<>(fragment);
			this.appContext = fragment.getContext().getApplicationContext();
			this.offset = offset;
		}

		@Override
		protected List<TCObject> doInBackground(String... params) {
			// params[0] is the post id, and the offset is sent as text, for example "20".
			List<TCObject> list = new ActivityFeedController().getShareLikeDetails(appContext, params[0], String.valueOf(offset));
			return list;
		}

		@Override
		protected void onPostExecute(List<TCObject> data) {
			super.onPostExecute(data);
			if(fragmentReference.get() != null)
				fragmentReference.get().setData(data);
		}

		@Override
		protected void onCancelled(List<TCObject> data) {
			super.onCancelled(data);
			if(fragmentReference.get() != null)
				fragmentReference.get().setData(data);
		}

		public int getOffset() {
			return offset;
		}
	}

	/**
	 * Appends a page to the list. A null page, or a result that arrives while there is no view, is
	 * dropped. The first accepted page for a view builds the layout manager, adapter, divider and paging
	 * listener; later pages only refresh the adapter.
	 */
	private void setData(List<TCObject> data) {
		if(data == null || getView() == null) return;
		if(likeByList == null) {
			likeByList = new ArrayList<>();
		}
		likeByList.addAll(data);
		getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);

		if(adapter == null) {
			final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			recyclerView.setLayoutManager(layoutManager);
			adapter = new ShareLikeAdapter(this, textColor);
			final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
			recyclerView.addItemDecoration(dividerItemDecoration);
			recyclerView.setAdapter(adapter);

			// Paging listener; it is added only once per view because later pages take the
			// notifyDataSetChanged branch.
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
						scroll = true;
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Only downward scrolling can reach the end of the list, so upward moves are
					// ignored.
					if (dy > 0) {
						visibleItemCount = layoutManager.getChildCount();
						totalItemCount = layoutManager.getItemCount();
						pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
						if (scroll) {
							// Fires when the last row is visible, for example 8 visible rows
							// starting at position 12 with 20 rows in total gives 8 + 12 >= 20.
							if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
								scroll = false;
								checkNeedToUpdateData();
							}
						}
					}
				}
			});
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads rows straight from the fragment's likeByList and acts as the click listener for every
	 * row, and each row's TCObject is stored as its view tag.
	 */
	private static class ShareLikeAdapter extends RecyclerView.Adapter<ShareLikeViewHolder> implements View.OnClickListener{
		private WeakReference<ShareLikeDetailFragment> weakReference;
		private int textColor;

		private ShareLikeAdapter(ShareLikeDetailFragment fragment, int textColor) {
			this.weakReference = new WeakReference<>(fragment);
			this.textColor = textColor;
		}

		@Override
		public ShareLikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_text, parent, false);
			return new ShareLikeViewHolder(view, textColor);
		}

		@Override
		public void onBindViewHolder(ShareLikeViewHolder holder, int position) {
			if(weakReference.get() == null) return;
			TCObject user = weakReference.get().likeByList.get(position);
			String firstName = user.vars.get("FirstName");
			String name = user.vars.get("name");
			String url = user.vars.get("imageurl");
			if(StringUtil.isNullOREmpty(url)) {
				holder.profilePic.setVisibility(View.GONE);
				holder.initialText.setVisibility(View.VISIBLE);
				// Initials are the uppercased first letters of FirstName and name, for example
				// "anna" and "smith" give "AS".
				final StringBuilder initials = new StringBuilder();
				if(!StringUtil.isNullOREmpty(firstName)) {
					initials.append(Character.toUpperCase(firstName.charAt(0)));
				}
				if(!StringUtil.isNullOREmpty(name)) {
					initials.append(Character.toUpperCase(name.charAt(0)));
				}
				holder.initialText.setText(initials);
			} else {
				holder.profilePic.setVisibility(View.VISIBLE);
				holder.initialText.setVisibility(View.GONE);
				if(weakReference.get() != null)
					ImageUtil.showImage(weakReference.get().getContext(), holder.profilePic, url, R.drawable.icon_exhibitors);
			}
			StringBuilder builder = new StringBuilder();
			if(!StringUtil.isNullOREmpty(firstName)) {
				builder.append(firstName);
				builder.append(" ");
			}
			if(!StringUtil.isNullOREmpty(name)) {
				builder.append(name);
			}
			// UserName is the fallback when neither name part is present.
			if(StringUtil.isNullOREmpty(builder.toString())) {
				//adding userName if firstname and lastname both is not available
				String userName = user.get("UserName", "");
				if(!StringUtil.isNullOREmpty(userName)) {
					builder.append(userName);
				}
			}
			holder.name.setText(builder);

			//set designation. If it is not available hide it
			String designation = StringUtil.isNullOREmpty(user.vars.get("Function")) ? user.vars.get("Company") : StringUtil.isNullOREmpty(user.vars.get("Company"))
					? user.vars.get("Function") : user.vars.get("Function") + ", " + user.vars.get("Company");
			if(StringUtil.isNullOREmpty(designation)) {
				holder.designation.setVisibility(View.GONE);
			} else {
				holder.designation.setVisibility(View.VISIBLE);
				holder.designation.setText(designation);
			}

			//click listener
			holder.itemView.setTag(user);
			holder.itemView.setOnClickListener(this);
		}

		@Override
		public int getItemCount() {
			// Returns 0 when the fragment is gone or no page has arrived yet.
			return weakReference.get() != null && weakReference.get().likeByList != null ? weakReference.get().likeByList.size() : 0;
		}

		@Override
		public void onClick(View v) {
			if(weakReference.get() != null && v.getTag() instanceof TCObject) {
				TCObject user = (TCObject) v.getTag();
				weakReference.get().showDetails(user);
			}
		}
	}

	/**
	 * Opens the leaderboard details screen for the liking user, passing PostLikeUserId as "id"
	 * with a localized title.
	 */
	private void showDetails(TCObject user) {
		Intent intent = new Intent();
		intent.putExtra("id", user.vars.get("PostLikeUserId"));
		Navigation.open(getActivity(), intent, Navigation.LEADER_BOARD_DETAILS, Localization.getStringByName(getActivity(), "attendee_title_detail"));
	}

	private static class ShareLikeViewHolder extends RecyclerView.ViewHolder {
		private TextView initialText;
		private TextView name;
		private TextView designation;
		private RoundedImageView profilePic;

		public ShareLikeViewHolder(View view, int textColor) {
			super(view);
			profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
			initialText = (TextView) view.findViewById(R.id.tv_initial);
			name = (TextView) view.findViewById(R.id.tv_name);
			designation = (TextView) view.findViewById(R.id.tv_position);

			initialText.setTextColor(textColor);
			name.setTextColor(textColor);
			designation.setTextColor(textColor);
		}
	}

	/**
	 * The next page starts at the number of rows already held, for example 20 rows request offset
	 * 20. A null list means no page has arrived, so nothing is requested.
	 */
	private void checkNeedToUpdateData() {
		if(likeByList != null) {
			offset = likeByList.size();
			loadData(false, offset);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a late result from reaching the fragment after it is destroyed.
		if(loadDetailsTask != null) {
			loadDetailsTask.cancel(true);
			loadDetailsTask = null;
		}
	}
}
