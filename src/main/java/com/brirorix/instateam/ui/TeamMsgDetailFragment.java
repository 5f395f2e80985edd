/*
 * Shows the conversation items of one team message in a pull-to-refresh list, with separate Sent
 * and Scheduled tabs. A refresh runs MessageRequestHelper.loadMessageList, whose Retrofit callback
 * posts the response to UiHandler, which writes both lists to the local content provider and
 * restarts a CursorLoader. onLoadFinished then rebuilds MessageConversation objects for
 * ConversationAdapter, and each row hosts a PreviewAdapter for its attachments and web links.
 * Inner classes and async callbacks reach the fragment through the static instance field and share
 * the downloadingUrls in-flight set and the single dialog field. onResume attaches the activity to
 * the helper and download task before loading, onPause detaches it, and network failures fall back
 * to the cached rows.
 */
package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.loader.app.LoaderManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.model.MessageDetail;
import com.brirorix.instateam.model.OriginatingMessage;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.TeamDocPreview;
import com.brirorix.instateam.model.TeamMsgDetailListResponse;
import com.brirorix.instateam.model.WebLinkInfo;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.TeamDocumentPreviewActivity;
import com.brirorix.instateam.ui.phone.TeamMsgDetailActivity;
import com.brirorix.instateam.ui.phone.TeamMsgFlagActivity;
import com.brirorix.instateam.ui.phone.TeamMsgRepliesActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Fragment to show the list of team msg detail items

public class TeamMsgDetailFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Used as the log tag and as the prefix of every dialog bundle key, so the keys cannot clash
	 * with other screens' extras.
	 */
	private static final String TAG = "TeamMsgDetailFragment";

	// bundle keys for the dialogs
	private static final String DIALOG_TITLE_KEY = TAG + "#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE_KEY = TAG + "#DIALOG_MESSAGE";
	/**
	 * Carries the mcId of the conversation a dialog acts on; dialog 62 reads it to choose what
	 * deleteMessage removes.
	 */
	private static final String DIALOG_MC_ID = TAG + "#DIALOG_MC_ID";
	/**
	 * Byte file type code that dialog 103 uses to decide whether the file comes from the image
	 * disk cache (code 8) or from the download folder, and to pick the share MIME type.
	 */
	private static final String DIALOG_FILE_TYPE = TAG + "#DIALOG_FILE_TYPE";
	private static final String DIALOG_FILE_URL = TAG + "#DIALOG_FILE_URL";

	// Instance of this class
	private static TeamMsgDetailFragment instance;

	/**
	 * Set in onCreate from saved state or extras (an empty string when the extras lack it) and
	 * overwritten in onLoadFinished from the last cursor row; while it is empty onCreateLoader
	 * returns null and nothing is queried.
	 */
	private String messageId;
	/**
	 * Doubles as the subject written to each saved row's MessageDetail and as the single chip name
	 * passed to SendMessageActivity; it is saved and restored under EXTRA_SUBJECT.
	 */
	private String senderName;
	private String senderImageUrl;
	/**
	 * Read from the EXTRA_SENDER_AVATAR_BIG_IMAGE_URL extra and passed to
	 * UiUtils.showFullImageScreen when the action bar avatar is tapped.
	 */
	private String senderMemberId;
	/**
	 * Read from EXTRA_SENDER_NO_IMAGE_FLAG; when true the action bar draws the sender's initials
	 * instead of loading senderImageUrl.
	 */
	private boolean isSingleSender;
	/**
	 * Read from EXTRA_IS_FOLLOWER; when true each row hides its send-to-admin button and
	 * separator.
	 */
	private boolean isReadOnly;
	private ConversationAdapter conversationAdapter;
	/**
	 * Rebuilt from the cursor in onLoadFinished; the adapter receives a copy through
	 * setConversations, so changes here only reach the screen after that call and
	 * notifyDataSetChanged.
	 */
	private ArrayList<MessageConversation> conversations;

	private String teamId;
	private String teamName;
	/**
	 * Privilege bit set checked with Person.hasPrivilege(userPrivilege, 4096) to decide the
	 * overflow options, the deliveries and replies counters, and the add-item menu; defaults to 0,
	 * which grants none of them.
	 */
	private int userPrivilege;
	private ViewGroup rootView;
	/**
	 * These three option sets are built once on first request by getDisplayOptions and reused for
	 * every later image load.
	 */
	private DisplayImageOptions imageDisplayOptions;
	private DisplayImageOptions avatarDisplayOptions;
	private DisplayImageOptions grayDisplayOptions;

	private MessageRequestHelper requestHelper;

	/**
	 * Set just before opening the full-size avatar so that returning from it does not trigger a
	 * network reload; onResume reads it once and then always clears it.
	 */
	private boolean skipReloadOnResume = false;
	/**
	 * Guards loadMessageList against overlapping requests; every exit path of the request,
	 * including the no-network path, must clear it or later refreshes are ignored.
	 */
	private boolean isLoading = false;

	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private UiHandler handler;
	private ImageLoader imageLoader;
	private AvatarHelper cacheHelper;
	private RelativeLayout noMessageLayout;

	/**
	 * mcIds that the last successful server response marked newMsg; rebuilt only when a response
	 * is rendered, so rows reloaded from the database keep their flag until the next render.
	 */
	private ArrayList<String> newMessageMcIds;

	/**
	 * Only one dialog is shown at a time: every show first dismisses whatever this field still
	 * holds.
	 */
	private AlertDialog dialog; // for dismissing dialog on onPause()

	private View sentButtonView;
	private View scheduledButtonView;

	// 0 for SENT
	// 1 for SCHEDULED
	private byte msgType = MSG_TYPE_SENT;

	/**
	 * Tab bar shown only when the server returned at least one scheduled conversation; hidden
	 * otherwise, leaving the Sent list as the only view.
	 */
	private LinearLayout topButtonLayout;
	private View topTabBottomBorder;

	/**
	 * In-flight set of URLs being fetched, shared by image thumbnail loads and
	 * ThumbnailDownloadTask. Binds check contains() so a recycled row shows a spinner instead of
	 * starting a second fetch, and each completion removes the URL so a later bind can retry.
	 */
	private ArrayList<String> downloadingUrls;

	/**
	 * Horizontal strip of file and web-link tiles for one conversation row; position is that row's
	 * index, used by long-press handlers to look up the conversation's mcId.
	 */
	private class PreviewAdapter extends RecyclerView.Adapter<
			PreviewAdapter.PreviewViewHolder> {

		private ArrayList<TeamDocPreview> previews;
		private int position;

		public class PreviewViewHolder extends RecyclerView.ViewHolder {

			public View container;
			public ProgressBar progressBar;
			public ImageView thumbnail;
			public ImageView downloadIcon;

			public PreviewViewHolder(View itemView) {
				super(itemView);
				container = itemView;
				thumbnail = itemView.findViewById(R.id.ImageView_preview_thumbnail);
				downloadIcon = itemView.findViewById(R.id.ImageView_download_icon);
				progressBar = itemView.findViewById(R.id.ProgressBar_image_load);
			}

		}

		public PreviewAdapter() {
			super();
		}

		@Override
		public int getItemCount() {
			// An adapter with no previews set yet reports zero items, so an empty strip takes no
			// space.
			return previews == null ? 0 : previews.size();
		}

		/**
		 * Shows a spinner when the URL is already in flight; otherwise asks AvatarHelper to load
		 * it with the gray options. The callbacks update visibility only while the thumbnail's tag
		 * still equals this URL, because a recycled holder may meanwhile be bound to a different
		 * preview.
		 */
		@SuppressLint("NewApi")
		private void loadThumbnail(
				final View itemView,
				final ImageView thumbnail,
				final ImageView downloadIcon,
				final ProgressBar progressBar,
				final String url
		) {
			if (url != null && downloadingUrls.contains(url)) {
				progressBar.setVisibility(View.VISIBLE);
				thumbnail.setVisibility(View.INVISIBLE);
				downloadIcon.setVisibility(View.GONE);
			} else {
				final ImageViewAware imageViewAware = new ImageViewAware(thumbnail, false);
				instance.getCacheHelper().loadAttachmentImage(
						url,
						imageViewAware,
						instance.getDisplayOptions(false, true, false),
						new ImageFailListener(getActivity(), imageViewAware) {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								// The listener can fire after the fragment is detached or the row
								// is recycled, so every referenced object is checked before
								// touching views or fragment state.
								if (
										view == null ||
												view.getContext() == null ||
												instance == null ||
												!instance.isAdded() ||
												thumbnail == null ||
												downloadIcon == null ||
												progressBar == null ||
												itemView == null ||
												instance.getActivity() == null
								) {
									return;
								}
								// The tag is set in onBindViewHolder; comparing it ignoring case
								// keeps a late callback for an old URL from changing a holder now
								// showing another one.
								String uriOfThumbnail = (String) thumbnail.getTag();
								if (uriOfThumbnail != null && uriOfThumbnail.equalsIgnoreCase(url)) {
									// mark this url as 'downloading'
									instance.downloadingUrls.add(url);

									progressBar.setVisibility(View.VISIBLE);
									thumbnail.setVisibility(View.INVISIBLE);
									downloadIcon.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingComplete(
									String imageUri,
									View view,
									Bitmap loadedImage
							) {
								// remove this url from 'downloading' map
								if (
										view == null ||
												view.getContext() == null ||
												instance == null ||
												!instance.isAdded() ||
												thumbnail == null ||
												downloadIcon == null ||
												progressBar == null ||
												itemView == null ||
												downloadingUrls == null ||
												instance.getActivity() == null
								) {
									return;
								}
								// The URL leaves the in-flight set even when the holder has moved
								// on, so the next bind for it can start a fresh load.
								instance.downloadingUrls.remove(url);
								String uriOfThumbnail = (String) thumbnail.getTag();
								if (uriOfThumbnail != null && uriOfThumbnail.equalsIgnoreCase(url)) {
									progressBar.setVisibility(View.GONE);
									thumbnail.setVisibility(View.VISIBLE);
									downloadIcon.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingFailed(
									String imageUri,
									View view,
									FailReason failReason
							) {
								// The parent ImageFailListener handles the failure first; the rest
								// only adjusts this tile's spinner and icons.
								super.onLoadingFailed(imageUri, view, failReason);
								if (
										view == null ||
												view.getContext() == null ||
												instance == null ||
												!instance.isAdded() ||
												thumbnail == null ||
												downloadIcon == null ||
												progressBar == null ||
												itemView == null ||
												downloadingUrls == null ||
												instance.getActivity() == null ||
												instance.getActivity().isFinishing()
								) {
									return;
								}
								instance.downloadingUrls.remove(url); // remove
								String uriOfThumbnail = (String) thumbnail.getTag();
								if (uriOfThumbnail != null && uriOfThumbnail.equalsIgnoreCase(url)) {
									progressBar.setVisibility(View.GONE);
									thumbnail.setVisibility(View.INVISIBLE);
									// On failure the download icon replaces the thumbnail, so the
									// tile reads as not yet loaded rather than blank.
									downloadIcon.setVisibility(View.VISIBLE);
								}
							}
						},
						null,
						instance.getActivity()
				);
			}
		}

		/**
		 * Lays out one tile by preview.type, which onLoadFinished sets: 1 for files whose type
		 * code is 8, 3 for other recognised files, 4 for web links. A preview whose type is none
		 * of these is hidden by the default case. The click handler at the end applies to every
		 * type.
		 */
		@Override
		public void onBindViewHolder(final PreviewViewHolder holder, final int index) {
			// if fragment aren't added, return
			if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			// Resets visibility first because a recycled holder may have been hidden by an earlier
			// bind with a null preview or unknown type.
			holder.container.setVisibility(View.VISIBLE);
			if (previews == null) {
				holder.container.setVisibility(View.GONE);
				return;
			}
			final TeamDocPreview preview = previews.get(index);
			if (preview == null) {
				holder.container.setVisibility(View.GONE);
				return;
			}
			switch (preview.type) {
				case 1: {
					// Images come from the image loader's disk cache. The first block only sets
					// the initial visibility: uncached shows a spinner if in flight or the
					// download icon otherwise; cached loads straight from the cache.
					final byte fileType = FileSystemHelper.getFileTypeCode(preview.url);
					final String uri = preview.url;
					holder.thumbnail.setTag(uri);
					holder.downloadIcon.setVisibility(View.VISIBLE);
					try {
						com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = instance.getCacheHelper().getDiskCache();
						if (diskCache == null || com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(uri, diskCache) == null) {
							if (uri != null && downloadingUrls.contains(uri)) {
								holder.progressBar.setVisibility(View.VISIBLE);
								holder.thumbnail.setVisibility(View.INVISIBLE);
								holder.downloadIcon.setVisibility(View.GONE);
							} else {
								holder.progressBar.setVisibility(View.GONE);
								holder.thumbnail.setVisibility(View.INVISIBLE);
								holder.downloadIcon.setVisibility(View.VISIBLE);
							}
						} else {
							loadThumbnail(
								holder.container,
								holder.thumbnail,
								holder.downloadIcon,
								holder.progressBar,
								uri
							);
						}
					} catch (Exception ex) {
						Logger.recordMessage(
						TAG,
						"bindMessageConversationItem(): " +
								ex
					);
						if (uri != null && downloadingUrls.contains(uri)) {
							holder.progressBar.setVisibility(View.VISIBLE);
							holder.thumbnail.setVisibility(View.INVISIBLE);
							holder.downloadIcon.setVisibility(View.GONE);
						} else {
							holder.progressBar.setVisibility(View.GONE);
							holder.thumbnail.setVisibility(View.INVISIBLE);
							holder.downloadIcon.setVisibility(View.VISIBLE);
						}
					}
					// For an uncached image this starts loadThumbnail, so binding an image tile
					// always begins fetching it; if the cache lookup throws, the load is started
					// anyway.
					try {
						com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = instance.getCacheHelper().getDiskCache();
						if (diskCache == null || com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(uri, diskCache) == null) {
							loadThumbnail(
								holder.container,
								holder.thumbnail,
								holder.downloadIcon,
								holder.progressBar,
								uri
							);
						}
					} catch (Exception ex) {
						Logger.recordMessage(
								TAG,
								"bindMessageConversationItem(): " +
										ex
						);
						loadThumbnail(
								holder.container,
								holder.thumbnail,
								holder.downloadIcon,
								holder.progressBar,
								uri
						);
					}
					// Long-press opens dialog 103 for this file. Title and message are put as null
					// because showDialog refuses bundles that lack either key, and dialog 103 does
					// not display them.
					holder.container.setOnLongClickListener(
							new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									Logger.logMessage(
											TAG,
											"onLongClick(): position = " + position
									);
									MessageConversation conversation =
											conversationAdapter.getConversation(position);
									if (conversation != null) {
										Bundle bundle = new Bundle();
										bundle.putString(DIALOG_TITLE_KEY, null);
										bundle.putString(DIALOG_MESSAGE_KEY, null);
										bundle.putString(DIALOG_MC_ID, conversation.mcId);
										bundle.putByte(DIALOG_FILE_TYPE, fileType);
										bundle.putString(DIALOG_FILE_URL, uri);
										// show menu options
										instance.showDialog(103, bundle);
									}
									return true;
								}
							}
					);
					break;
				}
				// Documents are stored as files at the path FileSystemHelper.getDownloadFile picks
				// for the URL. A non-empty file is shown through loadImage; otherwise the tile
				// shows a spinner while in flight or a download icon.
				case 3: {
					final byte fileType = FileSystemHelper.getFileTypeCode(preview.url);
					final String uri = preview.url;
					holder.downloadIcon.setVisibility(View.GONE);
					File sharingFile = FileSystemHelper.getDownloadFile(
							instance.getActivity(),
							uri,
							FileSystemHelper.getFileName(uri)
					);
					if (sharingFile != null && sharingFile.exists() &&
							sharingFile.length() > 0) {
						loadImage(
								getActivity(),
								holder.thumbnail,
								getImageLoader(),
								holder.progressBar,
								getDisplayOptions(false, true, false),
								preview.url,
								false
						);
					} else {
						if (uri != null && downloadingUrls.contains(uri)) {
							holder.progressBar.setVisibility(View.VISIBLE);
							holder.thumbnail.setImageDrawable(null);
						} else {
							holder.progressBar.setVisibility(View.GONE);
							holder.thumbnail.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_action_download_blue));
						}
					}
					// Second lookup of the same path decides whether to start a download: only
					// when the URL is non-empty, the file is missing or empty, and no download is
					// already in flight.
					File file = FileSystemHelper.getDownloadFile(
							instance.getActivity(),
							uri,
							FileSystemHelper.getFileName(uri)
					);
					if (file != null && !TextUtils.isEmpty(uri)) {
						if (file.exists() && file.length() > 0) {
							loadImage(
									getActivity(),
									holder.thumbnail,
									getImageLoader(),
									null,
									getDisplayOptions(false, true, false),
									preview.url,
									false
							);
						} else if (!downloadingUrls.contains(uri)) {// start download
							// downloadingUrls acts as the in-flight set, so a rebind during a
							// download never starts a second task for the same url.
							// The url is marked and the tag set before execute. A rebind before
							// onPreExecute then shows the spinner, and onPostExecute can match the
							// tag.
							downloadingUrls.add(uri); // mark this url to
							// 'downloading'
							holder.thumbnail.setTag(uri);
							// The task downloads the URL into the given absolute path and, on
							// success, reloads the thumbnail from it in onPostExecute.
							new ThumbnailDownloadTask(
									holder.thumbnail,
									holder.progressBar,
									fileType
							).execute(
									uri,
									file.getAbsolutePath()
							);
						}
					}
					holder.container.setOnLongClickListener(
							new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									Logger.logMessage(
											TAG,
											"onLongClick(): position = " + position
									);
									MessageConversation conversation =
											conversationAdapter.getConversation(position);
									if (conversation != null) {
										Bundle bundle = new Bundle();
										bundle.putString(DIALOG_TITLE_KEY, null);
										bundle.putString(DIALOG_MESSAGE_KEY, null);
										bundle.putString(DIALOG_MC_ID, conversation.mcId);
										bundle.putByte(DIALOG_FILE_TYPE, fileType);
										bundle.putString(DIALOG_FILE_URL, uri);
										// show menu options
										instance.showDialog(103, bundle);
									}
									return true;
								}
							}
					);
					break;
				}
				// Web links always show a fixed icon and get no long-press menu, since there is no
				// local file to share.
				case 4: {
					holder.downloadIcon.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.thumbnail.setImageResource(R.drawable.ic_weblink);
					holder.container.setOnLongClickListener(null);
					break;
				}
				default: {
					holder.container.setVisibility(View.GONE);
					break;
				}
			}
			// Tapping any tile stores the whole previews list on the application object and opens
			// the preview screen at this tile's index, so the list must stay in tile order.
			holder.container.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MainApplication application = (MainApplication) getActivity().getApplication();
							application.teamDocPreviews = previews;
							Intent intent = new Intent(
									getActivity(),
									TeamDocumentPreviewActivity.class
							);
							intent.putExtra(
									"TeamDocumentPreviewActivity#STRING_EXTRA_PAGE_POSITION",
									index
							);
							startActivity(intent);
						}
					}
			);
		}

		@Override
		public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_for_preview_team_msg,
					parent,
					false
			);
			return new PreviewViewHolder(view);
		}

		/**
		 * Called from ConversationViewHolder.bind on every bind; notifyDataSetChanged redraws the
		 * whole strip because a recycled row may now belong to a different conversation.
		 */
		public void setPreviews(ArrayList<TeamDocPreview> previews, int position) {
			this.previews = previews;
			this.position = position;
			notifyDataSetChanged();
		}
	}

	// inner classes
	private class ConversationAdapter extends RecyclerView.Adapter<
			ConversationViewHolder> {

		private LayoutInflater inflater;
		private ArrayList<MessageConversation> conversationList;

		/**
		 * Keeps the list reference it is given until setConversations replaces it with a copy.
		 */
		ConversationAdapter(
				Activity activity,
				ArrayList<MessageConversation> conversationList
		) {
			this.inflater = LayoutInflater.from(activity);
			this.conversationList = conversationList;
		}

		/**
		 * Returns null only when no list is set; the index comes from the row position captured
		 * when the strip was bound.
		 */
		MessageConversation getConversation(int position) {
			if (conversationList == null) {
				return null;
			}
			return conversationList.get(position);
		}

		@Override
		public void onBindViewHolder(ConversationViewHolder holder, int position) {
			holder.bind(conversationList.get(position), position);
		}

		@Override
		public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ConversationViewHolder(
					inflater.inflate(
							R.layout.row_for_msg_conversation_item,
							parent,
							false
					)
			);
		}

		@Override
		public int getItemCount() {
			return conversationList == null ? 0 : conversationList.size();
		}

		/**
		 * Copies the list, so the fragment can clear and refill its own list without changing what
		 * the adapter shows until the next call; callers follow it with notifyDataSetChanged.
		 */
		void setConversations(ArrayList<MessageConversation> conversations) {
			this.conversationList = new ArrayList<>(conversations);
		}
	}

	/**
	 * Each holder creates one PreviewAdapter in its constructor and keeps it for life; bind only
	 * swaps that adapter's previews.
	 */
	private class ConversationViewHolder extends RecyclerView.ViewHolder {

		private TextView title;
		private ImageView memberImage;
		private TextView memberName;
		private TextView dateText;
		private TextView messageText;
		private ImageView overflowButton;
		private TextView sendToAdminButton;
		private View separator;
		private TextView repliesText;
		private ImageView shareButton;
		private TextView deliveriesText;
		private ImageView newMessageFlag;
		private RecyclerView mediaContainer;

		ConversationViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.TextView_team_msg_title);
			memberImage = itemView.findViewById(R.id.ImageView_member);
			shareButton = itemView.findViewById(R.id.ImageView_team_msg_share);
			overflowButton = itemView.findViewById(R.id.image_view_team_message_overflow);
			newMessageFlag = itemView.findViewById(R.id.ImageView_new_messgae_flag);
			memberName = itemView.findViewById(R.id.TextView_member_name);
			dateText = itemView.findViewById(R.id.TextView_team_msg_date);
			messageText = itemView.findViewById(R.id.TextView_team_msg);
			deliveriesText = itemView.findViewById(R.id.textview_user_flag_deliveries);
			repliesText = itemView.findViewById(R.id.TextView_replies);
			sendToAdminButton = itemView.findViewById(R.id.TextView_send_msg_to_admin);
			separator = itemView.findViewById(R.id.view_separator);
			mediaContainer = itemView.findViewById(R.id.RecyclerView_media_container);
			// Horizontal layout manager for the attachment strip inside the row.
			mediaContainer.setLayoutManager(new NpaLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
			mediaContainer.setAdapter(new PreviewAdapter());
		}

		/**
		 * Returns null when the fragment is detached. A scheduled conversation gets only the
		 * delete-conversation option; a sent one gets check status, resend and delete only with
		 * the 4096 privilege bit, otherwise an empty list, which hides the overflow button.
		 */
		@Nullable
		private ArrayList<String> buildOptions(
				final MessageConversation conversation
		) {
			if (
					instance == null ||
							!instance.isAdded() ||
							instance.getActivity() == null ||
							instance.getActivity().isFinishing()
			) {
				return null;
			}
			Resources resources = instance.getResources();
			ArrayList<String> options = new ArrayList<>();
			if (conversation.mIsScheduledMsg) {
				// append delete option for scheduled message
				options.add(resources.getString(R.string.delete_conversation));
			} else {
				if (Person.hasPrivilege(
						userPrivilege,
						4096
				)) {
					// add the options for users with the privilege
					options.add(resources.getString(R.string.label_check_status));
					options.add(resources.getString(R.string.resend));
					options.add(resources.getString(R.string.delete));
				}
			}
			return options;
		}

		// Show the message options
		private void showMessageOptions(
				ArrayList<String> options,
				final MessageConversation conversation
		) {
			// Dispatches on the clicked label's text rather than its index, so options can be
			// added or reordered in buildOptions without changing this handler, as long as the
			// labels stay distinct.
			Logger.logLine(TAG, "showMessageOptions()");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setOnKeyListener(
					new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return event.getRepeatCount() == 0;
							}
							return false;
						}
					}
			);
			final Resources resources = getResources();
			if (options.size() > 0) {
				final String[] items = options.toArray(new String[options.size()]);
				builder.setItems(
						items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int position) {
								dialogInterface.dismiss();
								// Both delete labels open confirmation dialog 62; the confirmation
								// text depends on the selected tab, not on whether this particular
								// conversation is scheduled.
								if (
										items[position].equalsIgnoreCase(
												resources.getString(R.string.delete_conversation)
										) ||
												items[position].equalsIgnoreCase(
														resources.getString(R.string.delete)
												)
								) {
									Bundle bundle = new Bundle(2);
									bundle.putString(
											DIALOG_TITLE_KEY,
											resources.getString(R.string.app_name)
									);
									bundle.putString(DIALOG_MC_ID, conversation.mcId);
									bundle.putString(
											DIALOG_MESSAGE_KEY,
											resources.getString(
													(msgType == MSG_TYPE_SENT) ?
															R.string.want_to_delete_team_msg :
															R.string.want_to_delete_schedule_team_msg
											)
									);
									instance.showDialog(62, bundle);
								} else if (
										items[position].equalsIgnoreCase(
												resources.getString(R.string.label_check_status)
												)
								) {
									// The status screen only opens when LicenceManager reports the
									// feature available for this team; otherwise the click does
									// nothing here.
									if (
											LicenceManager
													.checkFeatureAvailable(
															getActivity(),
															"teamMessageCheckStatus",
															teamId
													)
										) {
										Intent checkStatusIntent = new Intent(
												getActivity(),
												TeamMsgFlagActivity.class
										);
										checkStatusIntent.putExtra(
												TeamMsgFlagActivity.EXTRA_MC_ID,
												conversation.mcId
										);
										checkStatusIntent.putExtra(
												TeamMsgFlagActivity.EXTRA_FLAG_MESSAGE_ID,
												messageId
										);
										checkStatusIntent.putExtra(
												TeamMsgFlagActivity.EXTRA_FLAG_TEAM_ID,
												teamId
												);
										getActivity().startActivity(checkStatusIntent);
									}
								} else if (
										items[position].equalsIgnoreCase(
												resources.getString(R.string.resend)
										)
								) {
									// start team message resending
									String teamMsg = conversation.message;
									String imageAttachmentPath = null;
									String documentAttachmentPath = null;
									if (
											conversation.attachments != null &&
												!conversation.attachments.isEmpty()
									) {
										// Attachments with file type code 8 go to the image path
										// and all others to the document path; with several of one
										// kind the last wins. For [x, y, z] where only x and z
										// have code 8, the image is z and the document y.
										int size = conversation.attachments.size();
										for (int j = 0; j < size; j++) {
											if (
													FileSystemHelper.getFileTypeCode(conversation.attachments.get(j)) ==
															8
											) {
												imageAttachmentPath = conversation.attachments.get(j);
											} else {
												documentAttachmentPath = conversation.attachments.get(j);
											}
										}
									}
									try {
										AvatarHelper avatarHelper = instance.getCacheHelper();
										com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = avatarHelper.getDiskCache();
										// Resend is skipped only when the text is empty, there is
										// no document, and the image is absent or not yet in the
										// disk cache. For example, empty text, one uncached image
										// and no document give the download-first toast and no
										// resend.
										if (
											// message is empty
												TextUtils.isEmpty(teamMsg) &&
														(
																imageAttachmentPath == null ||
																		diskCache == null ||
																		com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(
																				imageAttachmentPath,
																				diskCache
																		) == null
														) &&
														TextUtils.isEmpty(documentAttachmentPath)
												) {
											if (
													imageAttachmentPath != null &&
															diskCache != null &&
															com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(
																	imageAttachmentPath,
																	diskCache
															) == null
													) {
												// ask to download the image first
												ToastUtils.showToast(
														instance.getResources()
																.getString(
																		R.string.dialog_download_image_first
																),
														getActivity(),
														false
												);
											}
										} else {
											// Every other case, including text with an uncached
											// image, reaches resendMessage, which carries the
											// image path as given.
											resendMessage(
													teamMsg,
													imageAttachmentPath,
													documentAttachmentPath
											);
										}
									} catch (Exception ex) {
										Logger.recordMessage(
												TAG,
												"showMessageOptions: " + ex
										);
									}
								}
							}
						}
				);
				// Replaces any open dialog so the dialog field always refers to the one on screen.
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}

		/**
		 * Fills one row: date, sender, heading, text with copy menu, new flag, avatar, overflow
		 * options, share, send-to-admin, counters and the attachment strip. Each view is set in
		 * both branches because holders are recycled and would otherwise keep another row's state.
		 */
		@SuppressLint("NewApi")
		void bind(
				final MessageConversation conversation,
				final int position
		) {
			// set member name and image
			if (conversation.mIsScheduledMsg) {
				// Scheduled rows show the scheduled time: relativeDay 0 uses the today label, 2
				// the tomorrow label, anything else a month-and-day date, each followed by an h:mm
				// a time.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"MMM d",
						Locale.getDefault()
				);
				SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(conversation.scheduledAt);
				int relativeDay = UiUtils.getRelativeDayIndex(calendar);
				String scheduledTime = "";
				if (relativeDay == 0) {
					scheduledTime =
							String.format(
									getResources().getString(R.string.label_msg_scheduled_at),
									getResources().getString(R.string.today),
									timeFormat.format(calendar.getTime())
							);
				} else if (relativeDay == 2) {
					scheduledTime =
							String.format(
									getResources().getString(R.string.label_msg_scheduled_at),
									getResources().getString(R.string.tomorrow),
									timeFormat.format(calendar.getTime())
							);
				} else {
					scheduledTime =
							String.format(
									getResources().getString(R.string.label_msg_scheduled_at),
									simpleDateFormat.format(calendar.getTime()),
									timeFormat.format(calendar.getTime())
							);
				}
				// Uppercases every lowercase am or pm in the assembled text, so for example 9:05
				// am reads 9:05 AM.
				scheduledTime = scheduledTime.replace("am", "AM").replace("pm", "PM");
				dateText.setText(scheduledTime);
			} else {
				// Sent rows show a relative age computed by DateHelper from received_date.
				String dateString = DateHelper.getTimeAgo(
						instance.getActivity(),
						conversation.received_date
				);
				dateText.setText(dateString);
			}
			// Appends the localised you label in parentheses when the row is the current user's
			// own message.
			memberName.setText(
					conversation.sender +
							(
									(conversation.isMemberIsYou()) ?
											" (" + getResources().getString(R.string.you) + ")" :
											""
							)
			);
			// set message heading
			if (!TextUtils.isEmpty(conversation.heading)) {
				title.setText(conversation.heading);
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}
			// set message text
			if (!TextUtils.isEmpty(conversation.message)) {
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(conversation.message);
				// make links in the message clickable
				Linkify.addLinks(messageText,  Linkify.EMAIL_ADDRESSES | Linkify.ALL);
				// added for handling copy message
				messageText.setOnLongClickListener(
						new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// Re-checks the message at long-press time; returning false leaves
								// the long-click unconsumed in every case, including after showing
								// the copy dialog.
								if (TextUtils.isEmpty(conversation.message)) {
									return false;
								}
								AlertDialog.Builder builderMessage =
										new AlertDialog.Builder(getActivity());
								builderMessage.setOnKeyListener(
										new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(
													DialogInterface dialogInterface,
													int keyCode,
													KeyEvent event
											) {
												if (keyCode == KeyEvent.KEYCODE_SEARCH) {
													return event.getRepeatCount() == 0;
												}
												return false;
											}
										}
								);
								final Resources resources = instance.getResources();
								ArrayList<String> option = new ArrayList<>();
								option.add(resources.getString(R.string.copy_message));
								// The list always has exactly one item, so this check always
								// passes.
								if (option.size() > 0) {
									final String[] items = option.toArray(new String[option.size()]);
									builderMessage.setItems(
											items,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialogInterface,
														int position
												) {
													dialogInterface.dismiss();
													if (TextUtils.isEmpty(conversation.message)) {
														return;
													}
													String item = items[position];
													if (
															item.equalsIgnoreCase(
																	resources.getString(
																			R.string.copy_message
																	)
															)
														) {
														// Devices below Honeycomb only have the older text
														// clipboard API; newer ones store a labelled
														// plain-text ClipData.
														if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
															android.text.ClipboardManager clipboard =
																	(android.text.ClipboardManager) getActivity()
																			.getSystemService(
																					Context.CLIPBOARD_SERVICE
																			);
															clipboard.setText(conversation.message);
														} else {
															android.content.ClipboardManager clipboard =
																	(android.content.ClipboardManager)
																			getActivity()
																					.getSystemService(
																							Context.CLIPBOARD_SERVICE
																					);
															android.content.ClipData clip =
																	android.content.ClipData.newPlainText(
																			getResources().getString(
																					R.string.copied_text
																			),
																			conversation.message
																	);
															clipboard.setPrimaryClip(clip);
														}
														ToastUtils.showToastRes(
																R.string.msg_copied,
																instance.getActivity(),
																false
														);
													}
												}
											}
									);
									if (dialog != null) {
										dialog.dismiss();
									}
									dialog = builderMessage.create();
									dialog.setCanceledOnTouchOutside(true);
									dialog.show();
								}
								return false;
							}
						}
				);
			} else {
				messageText.setVisibility(View.GONE);
			}
			// The new-message marker depends on newMessageMcIds from the latest render, not on
			// anything stored in the row.
			if (newMessageMcIds != null && newMessageMcIds.contains(conversation.mcId)) {
				newMessageFlag.setVisibility(View.VISIBLE);
			} else {
				newMessageFlag.setVisibility(View.GONE);
			}
			// ImageViewAware wraps the avatar view so a recycled holder's pending load is tied to
			// the view, and the circular avatar options give a person placeholder on empty or
			// failed URLs.
			final ImageViewAware imgAware = new ImageViewAware(memberImage, false);
			ImageLoader loader = instance.getImageLoader();
			loader.displayImage(
					conversation.sender_image_url,
					imgAware,
					instance.getDisplayOptions(true, false, false),
					new ImageFailListener(getActivity(), imgAware)
			);
			// set message options
			final ArrayList<String> options = buildOptions(conversation);
			// Options are rebuilt on every bind, so the scheduled state and privilege at bind time
			// decide whether the overflow button appears.
			if (options != null && !options.isEmpty()) {
				overflowButton.setVisibility(View.VISIBLE);
				// show options on click
				overflowButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showMessageOptions(options, conversation);
							}
						}
				);
			} else {
				overflowButton.setVisibility(View.GONE);
			}
			// share message
			shareButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Shares only the message text; attachments are not included.
							ShareUtil.share(
									(byte) -1,
									null,
									conversation.message,
									null,
									getActivity()
							);
						}
					}
			);
			// Hidden for the user's own messages and for read-only viewers, since there is no one
			// else to message back.
			if (
					conversation.isMemberIsYou() ||
							isReadOnly
					) {
				sendToAdminButton.setVisibility(View.GONE);
			} else {
				sendToAdminButton.setVisibility(View.VISIBLE);
				sendToAdminButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(
										instance.getActivity(),
										SendMessageActivity.class
								);
								intent.putExtra(
										"SendMessageActivity#RECEIVER_ID ",
										conversation.senderId
								);
								intent.putExtra(
										"SendMessageActivity#IS_MEMBER_MSG",
										true
								);
								intent.putExtra(
										"SendMessageActivity#SINGLE_CHIP_NAME",
										conversation.sender
								);
								intent.putExtra(
										"SendMessageActivity#TEAM_ID",
										instance.teamId
								);
								intent.putExtra(
										"SendMessageActivity#MCID",
										conversation.mcId
								);
								// The original message is passed as JSON so SendMessageActivity
								// receives the heading, text, ids, date and sender in one extra.
								OriginatingMessage originatingTeamMsg =
										new OriginatingMessage();
								originatingTeamMsg.mcId = conversation.mcId;
								originatingTeamMsg.heading = conversation.heading;
								originatingTeamMsg.message = conversation.message;
								originatingTeamMsg.messageId = conversation.messageId;
								originatingTeamMsg.received_date =
										conversation.received_date;
								originatingTeamMsg.sender = conversation.sender;
								originatingTeamMsg.senderId = conversation.senderId;
								intent.putExtra(
										"SendMessageActivity#ORIGINATING_TEAM_MESSAGE",
										new Gson().toJson(originatingTeamMsg)
								);
								instance.getActivity().startActivity(intent);
							}
						}
				);
			}
			// The separator only shows on sent rows for non-read-only viewers.
			if (conversation.mIsScheduledMsg) {
				separator.setVisibility(View.GONE);
			} else if (isReadOnly) {
				separator.setVisibility(View.GONE);
			} else {
				separator.setVisibility(View.VISIBLE);
			}
			// deliveries and replies for sent messages of users with the privilege
			if (
					!conversation.mIsScheduledMsg &&
							Person.hasPrivilege(
									userPrivilege,
									4096
							)
					) {
				// Counters appear only for sent rows and the 4096 privilege bit; a zero count
				// shows as empty text rather than 0, while the tap target stays.
				deliveriesText.setVisibility(View.VISIBLE);
				String deliveredTxt = (conversation.deliveries > 0) ?
						"" + conversation.deliveries :
						"";
				deliveriesText.setText(deliveredTxt);
				deliveriesText.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (
										LicenceManager
												.checkFeatureAvailable(
														getActivity(),
														"teamMessageCheckStatus",
														teamId
												)
										) {
									Intent flagIntent = new Intent(
											getActivity(),
											TeamMsgFlagActivity.class
									);
									flagIntent.putExtra(
											TeamMsgFlagActivity.EXTRA_MC_ID,
											conversation.mcId
									);
									flagIntent.putExtra(
											TeamMsgFlagActivity.EXTRA_FLAG_MESSAGE_ID,
											messageId
									);
									flagIntent.putExtra(
											TeamMsgFlagActivity.EXTRA_FLAG_TEAM_ID,
											teamId
											);
									getActivity().startActivity(flagIntent);
								}
							}
						}
				);
				repliesText.setVisibility(View.VISIBLE);
				String replyTxt = (conversation.replyCount > 0) ?
						"" + conversation.replyCount :
						"";
				repliesText.setText(replyTxt);
				repliesText.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent replyIntent = new Intent(
										getActivity(),
										TeamMsgRepliesActivity.class
								);
								replyIntent.putExtra(
										"TeamMsgRepliesActivity#MC_ID",
										conversation.mcId
								);
								replyIntent.putExtra(
										"TeamMsgRepliesActivity#MESSAGE_ID",
										messageId
								);
								replyIntent.putExtra(
										"TeamMsgRepliesActivity#TEAM_ID",
										teamId
										);
								replyIntent.putExtra(
										"TeamMsgRepliesActivity#TEAM_NAME",
										teamName
										);
								getActivity().startActivity(replyIntent);
							}
						}
				);
			} else {
				deliveriesText.setVisibility(View.GONE);
				repliesText.setVisibility(View.GONE);
			}

			// Guards against a media container whose adapter was replaced; only a PreviewAdapter
			// can receive the previews and row index.
			if (
					mediaContainer.getAdapter() == null ||
							!(mediaContainer.getAdapter() instanceof PreviewAdapter)
					) {
				return;
			}
			PreviewAdapter adapter = ((PreviewAdapter) mediaContainer.getAdapter());
			adapter.setPreviews(conversation.teamDocPreviews, position);
		}
	}

	// message types
	private static final byte MSG_TYPE_SENT = 0;
	private static final byte MSG_TYPE_SCHEDULED = 1;
	// constants for loaders
	public static final int LOADER_MESSAGE_CONVERSATION_ITEMS = 4;
	private static final int LOADER_SCHEDULED_CONVERSATION_ITEMS = 5;
	
	/**
	 * Performs the network calls of this screen. Its activity field is set in onResume and cleared
	 * in onPause, and callbacks treat a null activity as a paused screen: they reset UI state but
	 * skip rendering and toasts.
	 */
	class MessageRequestHelper {
		
		private Activity activity;

		// Load the message list
		void loadMessageList() {
			// Flow: skip if already loading, fall back to the database when offline, otherwise
			// fetch, render on success and show cached rows on any failure. isLoading is cleared
			// on every path before returning.
			Logger.logLine(TAG, "loadTeamMsgDetailList()");
			if (instance.isLoading) {
				return;
			}
			instance.isLoading = true;
			if (activity == null) {
				instance.isLoading = false;
				return;
			}
			// isNetworkAvailable already stops the spinner and shows the offline toast, so only
			// the cached rows remain to be shown.
			if (!this.isNetworkAvailable()) {
				instance.isLoading = false;
				loadSentMessages();
				return;
			}
			// display progress dialog
			instance.startLoading();
			// The pull-down indicator is turned off because startLoading shows its own progress
			// while the request runs.
			instance.swipeRefreshLayout.setRefreshing(false);
			Call<TeamMsgDetailListResponse> getMsgDetailListCall =
					RequestManager
							.getInstance().getTeamMsgDetailListService(activity)
							.loadMessageDetails(instance.messageId);
			((BaseActivity)getActivity()).networkCalls.add(getMsgDetailListCall);
			// Registered with the hosting BaseActivity's call list so the activity can track it;
			// onResponse removes it again.
			getMsgDetailListCall.enqueue(
					new Callback<TeamMsgDetailListResponse>() {
						@Override
						public void onFailure(Call<TeamMsgDetailListResponse> call, Throwable t) {
							// A paused but still attached fragment only resets the refresh state
							// and the loading flag; the second block then runs only when the
							// activity is attached.
							if (instance == null) {
								return;
							} else if (activity == null) {
								if (
										instance.isAdded() &&
												getActivity() != null &&
												!getActivity().isFinishing()
										) {
									instance.handler.sendEmptyMessage(
											TeamMsgDetailFragment.RESET_PULLDOWN_REFRESH
									);
									instance.isLoading = false;
								} else {
									return;
								}
							}
							if (
									activity != null &&
											instance.isAdded() &&
											getActivity() != null &&
											!getActivity().isFinishing()
									) {
								instance.isLoading = false;
								instance.handler.sendEmptyMessage(TeamMsgDetailFragment.RESET_PULLDOWN_REFRESH);
								Logger.logMessage(
										TAG,
										"loadTeamList(): ERROR Case"
								);
								// A canceled call gets no network error toast, but the cached rows
								// are still loaded.
								if (!call.isCanceled()) {
									ToastUtils.showToast(
											instance.getResources().getString(R.string.network_error),
											activity,
											false
									);
								}
								loadSentMessages();
							}
						}

						@Override
						public void onResponse(
								Call<TeamMsgDetailListResponse> call,
								Response<TeamMsgDetailListResponse> response
						) {
							// When paused, the response is dropped after resetting state; onResume
							// starts a new load, so nothing is lost.
							if (instance == null) {
								return;
							} else if (activity == null) {
								if (
										instance.isAdded() &&
												getActivity() != null &&
												!getActivity().isFinishing()
										) {
									instance.handler.sendEmptyMessage(
											TeamMsgDetailFragment.RESET_PULLDOWN_REFRESH
									);
									instance.isLoading = false;
									((BaseActivity)getActivity()).removeNetworkCall(call);
								} else {
									return;
								}
							}
							if (
									activity != null &&
											instance.isAdded() &&
											getActivity() != null &&
											!getActivity().isFinishing()
									) {
								((BaseActivity)getActivity()).removeNetworkCall(call);
								instance.isLoading = false;
								instance.handler.sendEmptyMessage(
										TeamMsgDetailFragment.RESET_PULLDOWN_REFRESH
								);
								Logger.logMessage(
										TAG,
										"loadMessageConversationList(): Success Case"
								);
								if (response != null && response.isSuccessful()) {
									TeamMsgDetailListResponse res = response.body();
									if (res != null) {
										// The body's own status must also be 200; any other status
										// shows the server's message if present and falls back to
										// the cached rows without rendering.
										if (res.status == 200) {
											Logger.logMessage(
													TAG,
													"message conversation items list loaded"
											);
											// Rendering goes through the handler so the database
											// writes and loader restarts run in handleMessage
											// rather than inside the callback.
											Message message =
													instance.handler.obtainMessage(
															TeamMsgDetailFragment.RENDER_TEAM_MSG_DETAIL_ITEM_LIST,
															res
													);
											instance.handler.sendMessage(message);
										} else {
											// error from server
											Logger.logMessage(
													TAG,
													"loadTeamList(): Success Case: error case"
											);
											instance.handler.sendEmptyMessage(TeamMsgDetailFragment.RESET_PULLDOWN_REFRESH);
											if (res.error != null) {
												Logger.logMessage(
														TAG,
														"code = " + res.error.code
												);
												Logger.logMessage(TAG, "msg = " + res.error.msg);
												ToastUtils.showToast(
														res.error.msg,
														activity,
														false
												);
											}
											loadSentMessages();
										}
									} else {
										loadSentMessages();
									}
								} else {
									// unsuccessful HTTP status
									if (response != null) {
										Logger.logMessage(
												TAG,
												"loadMessageConversationList(): Un-success Case: " +
														response.message()
										);
										// For an HTTP error the error body is parsed as
										// CommonResponse; its message goes to the activity's
										// message view, otherwise a generic network toast is
										// shown.
										CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
										if (error != null && error.error != null) {
											Logger.logMessage(
													TAG,
													"code = " + error.error.code
											);
											Logger.logMessage(TAG, "msg = " + error.error.msg);
											((BaseActivity) instance.getActivity())
													.showMessageText(error.error.msg);
										} else {
											ToastUtils.showToastRes(
													R.string.network_error,
													activity,
													false
											);
										}
									} else {
										Logger.logMessage(
												TAG,
												"loadMessageConversationList(): Un-success Case"
										);
										ToastUtils.showToastRes(
												R.string.network_error,
												activity,
												false
										);
									}
									loadSentMessages();
								}
							}
						}
					}
			);
		}

		// delete message Conversation with Server
		void deleteMessage(
				final String messageId,
				final String mcId
		) {
			// Deletes one conversation on the server and, on a body status of 200, posts
			// REMOVE_MESSAGE_CONVERSATION so the local row goes too. On that path the spinner
			// stops in the handler; every other path stops it here.
			Logger.logLine(TAG, "deleteMessage()");
			if (activity == null) {
				return;
			}
			// Unlike loadMessageList there is no database fallback; the offline toast from
			// isNetworkAvailable is the only feedback.
			if (!this.isNetworkAvailable()) {
				return;
			}
			// display progress dialog
			instance.startLoading();
			Call<CommonResponse> deleteMessageCall =
					RequestManager.getInstance()
							.getDeleteMessageConversationService(activity)
							.deleteConversation(messageId, mcId);
			((BaseActivity)getActivity()).networkCalls.add(deleteMessageCall);
			deleteMessageCall.enqueue(
					new Callback<CommonResponse>() {
						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							// Same paused-screen handling as the list request: clean up if still
							// attached, otherwise drop the result.
							if (instance == null) {
								return;
							} else if (activity == null) {
								if (
										instance.isAdded() &&
												getActivity() != null &&
												!getActivity().isFinishing()
										) {
									instance.stopLoading();
									((BaseActivity)getActivity()).removeNetworkCall(call);
								} else {
									return;
								}
							}
							if (
									activity != null &&
											instance.isAdded() &&
											getActivity() != null &&
											!getActivity().isFinishing()
									) {
								((BaseActivity)getActivity()).removeNetworkCall(call);
								instance.stopLoading();
								Logger.logMessage(
										TAG,
										"deleteMessage(): ERROR Case"
								);
								if (!call.isCanceled()) {
									ToastUtils.showToast(
											instance
													.getResources()
													.getString(
															R.string.network_error_msg_conversation_delete_failed
													),
											activity,
											false
									);
								}
							}
						}

						@Override
						public void onResponse(
								Call<CommonResponse> call,
								Response<CommonResponse> response
						) {
							if (instance == null) {
								return;
							} else if (activity == null) {
								if (
										instance.isAdded() &&
												getActivity() != null &&
												!getActivity().isFinishing()
										) {
									instance.stopLoading();
									((BaseActivity)getActivity()).removeNetworkCall(call);
								} else {
									return;
								}
							}
							if (
									activity != null &&
											instance.isAdded() &&
											getActivity() != null &&
											!getActivity().isFinishing()
									) {
								((BaseActivity)getActivity()).removeNetworkCall(call);
								Logger.logMessage(
										TAG,
										"deleteMessage(): Success Case"
								);
								if (response != null && response.isSuccessful()) {
									CommonResponse res = response.body();
									if (res != null) {
										// Only a 200 status in the body counts as deleted; an HTTP
										// success with another status shows the server message and
										// leaves the row in place.
										if (res.status == 200) {
											Logger.logMessage(
													TAG,
													"Message deleted, reload Message list"
											);
											// The delete service is reset after each successful
											// delete, before the toast and the removal message.
											RequestManager.getInstance()
													.resetDeleteMessageConversationService();
											ToastUtils.showToastRes(
													R.string.message_delete,
													activity,
													false
											);
											Message message =
													instance.handler.obtainMessage(
															TeamMsgDetailFragment.REMOVE_MESSAGE_CONVERSATION,
															mcId
													);
											instance.handler.sendMessage(message);
										} else {
											// error from server
											Logger.logMessage(
													TAG,
													"deleteMessage(): Success Case: error case"
											);
											if (res.error != null) {
												Logger.logMessage(
														TAG,
														"code = " + res.error.code
												);
												Logger.logMessage(TAG, "msg = " + res.error.msg);
												ToastUtils.showToast(
														res.error.msg,
														activity,
														false
												);
											}
											instance.stopLoading();
										}
									} else {
										instance.stopLoading();
									}
								} else {
									// unsuccessful HTTP status
									instance.stopLoading();
									if (response != null) {
										Logger.logMessage(
												TAG,
												"deleteMessage(): Un-success Case: " +
														response.message()
										);
										CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
										if (error != null && error.error != null) {
											Logger.logMessage(
													TAG,
													"code = " + error.error.code
											);
											Logger.logMessage(TAG, "msg = " + error.error.msg);
											ToastUtils.showToast(
													error.error.msg,
													activity,
													false
											);
										} else {
											ToastUtils.showToastRes(
													R.string.network_error_msg_conversation_delete_failed,
													activity,
													false
											);
										}
									} else {
										Logger.logMessage(
												TAG,
												"deleteMessage(): Un-success Case"
										);
										ToastUtils.showToastRes(
												R.string.network_error_msg_conversation_delete_failed,
												activity,
												false
										);
									}
								}
							}
						}
					}
			);
		}

		// set activity
		void setActivity(Activity activity) {
			// Passing null marks the screen as paused for every in-flight callback of this helper.
			this.activity = activity;
		}

		// check network availability
		private boolean isNetworkAvailable() {
			// Returns false without any UI change when detached, and with cleanup when the device
			// is offline.
			if (activity == null) {
				return false;
			}
			if (instance == null || !instance.isAdded()) {
				return false;
			}
			// On no network the loading flag, spinner and pull-down state are all reset here, so
			// callers can simply return.
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				// No N/w found
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				instance.stopLoading();
				instance.isLoading = false;
				instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
				ToastUtils.showToast(
						instance.getResources().getString(
								R.string.network_not_available_msg
						),
						activity,
						false
				);
				return false;
			}
			return true;
		}
	}

	// handler definition code
	// constants for handler
	public static final int RESET_PULLDOWN_REFRESH = 1;
	/**
	 * Message.what values handled by UiHandler; any other value is ignored.
	 */
	public static final int RENDER_TEAM_MSG_DETAIL_ITEM_LIST = 2;
	public static final int REMOVE_MESSAGE_CONVERSATION = 4;

	/**
	 * Created in onCreate with the no-argument Handler constructor, so messages run on that
	 * thread's Looper; callbacks post here instead of touching views directly.
	 */
	private class UiHandler extends Handler {

		/**
		 * Weak reference so a queued message does not keep a destroyed activity alive;
		 * handleMessage drops messages once it is cleared.
		 */
		private WeakReference<Activity> activityRef;

		public UiHandler(Activity a) {
			activityRef = new WeakReference<>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine(TAG, "CustomHandler: handleMessage()");
			if (msg == null) {
				return;
			}
			if (activityRef.get() == null || instance == null) {
				Logger.logLine(
						TAG,
						"CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec"
				);
				return;
			}
			switch (msg.what) {
				case RESET_PULLDOWN_REFRESH: {
					Logger.logLine(
							TAG,
							"CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH"
					);
					if (instance.swipeRefreshLayout != null) {
						instance.swipeRefreshLayout.setRefreshing(false);
					}
					break;
				}
				// Takes both lists from the response details, shows the tab bar only when
				// scheduled items exist, records the new mcIds, writes sent then scheduled rows to
				// the database and reloads the selected tab from it.
				case RENDER_TEAM_MSG_DETAIL_ITEM_LIST: {
					ArrayList<MessageConversation> sentList = null;
					ArrayList<MessageConversation> scheduledList = null;
					Logger.logLine(
						TAG,
						"CustomHandler: handleMessage(): RENDER_TEAM_MSG_DETAIL_ITEM_LIST"
					);
					// A null payload skips the database writes, so the reload below shows whatever
					// rows are already cached.
					Object obj = msg.obj;
					if (obj != null) {
						TeamMsgDetailListResponse responseObj =
								(TeamMsgDetailListResponse) obj;
						MessageDetail details = responseObj.details;
						sentList = details.conversations;
						scheduledList = details.scheduled;
						
						// When there are no scheduled items the bar hides but msgType keeps its
						// value; the reload below then always shows the sent list.
						if (
								scheduledList != null &&
									!scheduledList.isEmpty()
						) {
							topButtonLayout.setVisibility(View.VISIBLE);
							topTabBottomBorder.setVisibility(View.VISIBLE);
							setTopButtonState(msgType);
						} else {
							topButtonLayout.setVisibility(View.GONE);
							topTabBottomBorder.setVisibility(View.GONE);
						}
						// extract newly arrived items list from server
						if (sentList != null) {
							// Cleared on each render so mcIds no longer flagged new stop showing
							// the marker.
							if (newMessageMcIds == null) {
								newMessageMcIds = new ArrayList<>();
							} else {
								newMessageMcIds.clear();
							}
							for (MessageConversation conversation: sentList) {
								if (
										conversation != null &&
												conversation.newMsg
								) {
									newMessageMcIds.add(conversation.mcId);
								}
							}
						}
						// store sent conversation items in the local DB
						saveConversationsToDb(sentList, false);
						// store scheduled conversation items in the local DB
						saveConversationsToDb(scheduledList, true);
					}
					// reload the selected tab from the local DB
					if (
							scheduledList != null &&
									!scheduledList.isEmpty()
					) {
						// Reloading from the database, not from the response, keeps the list
						// consistent with the rows just written.
						if (msgType == MSG_TYPE_SCHEDULED) {
							setTopButtonState(msgType);
							loadScheduledMessages();
						} else if (msgType == MSG_TYPE_SENT) {
							setTopButtonState(msgType);
							loadSentMessages();
						}
					} else {
						loadSentMessages();
					}
					break;
				}
				case REMOVE_MESSAGE_CONVERSATION: {
					Logger.logLine(
						TAG,
						"CustomHandler: handleMessage(): REMOVE_MESSAGE_CONVERSATION"
					);
					// Stops the delete spinner before the local removal and reload.
					instance.stopLoading();
					Object obj = msg.obj;
					if (obj != null) {
						String mcId = (String) obj;
						// remove message conversation item from the local DB
						removeConversation(mcId);
					}
					break;
				}
			}
		}
	}

	// load team msg detail items (from local DB)
	private void loadScheduledMessages() {
		// Destroys the sent loader first so only one loader feeds onLoadFinished, which fills the
		// same adapter for both tabs.
		Logger.logLine(TAG, "queryTeamScheduledMsgDetailFromDb()");
		if (
				instance == null ||
					instance.getActivity() == null ||
				instance.getActivity().isFinishing()
			) {
			return;
		}
		getLoaderManager().destroyLoader(LOADER_MESSAGE_CONVERSATION_ITEMS);
		Loader<Cursor>
				scheduledLoader = getLoaderManager().getLoader(LOADER_SCHEDULED_CONVERSATION_ITEMS);
		// initLoader on first use; restartLoader afterwards so the query runs again and picks up
		// rows just written.
		if (scheduledLoader == null) {
			getLoaderManager().initLoader(
					LOADER_SCHEDULED_CONVERSATION_ITEMS,
					null,
					this
			);
		} else {
			getLoaderManager().restartLoader(
					LOADER_SCHEDULED_CONVERSATION_ITEMS,
					null,
					this
			);
		}
	}
	
	// load team msg detail items (from local DB)
	private void loadSentMessages() {
		// Mirror of loadScheduledMessages for the sent tab, with an extra isAdded check because it
		// is also reached from network callbacks.
		Logger.logLine(TAG, "queryTeamMsgDetailFromDb()");
		if (
				instance == null ||
					!instance.isAdded() ||
				instance.getActivity() == null ||
				instance.getActivity().isFinishing()
		) {
			return;
		}
		getLoaderManager().destroyLoader(
				LOADER_SCHEDULED_CONVERSATION_ITEMS
		);
		Loader<Cursor>
				loader = getLoaderManager().getLoader(LOADER_MESSAGE_CONVERSATION_ITEMS);
		if (loader == null) {
			getLoaderManager().initLoader(
					LOADER_MESSAGE_CONVERSATION_ITEMS,
					null,
					this
			);
		} else {
			getLoaderManager().restartLoader(
					LOADER_MESSAGE_CONVERSATION_ITEMS,
					null,
					this
			);
		}
	}

	// set the state for the top selection buttons - Sent / Scheduled
	private void setTopButtonState(byte topButtonPressed) {
		// Shows the underline under the selected tab; a value other than the two message types
		// changes nothing.
		Logger.logLine(TAG, "setViewOfTopButton()");
		if (topButtonPressed == MSG_TYPE_SENT) {
			scheduledButtonView.setVisibility(View.GONE);
			sentButtonView.setVisibility(View.VISIBLE);
		} else if (topButtonPressed == MSG_TYPE_SCHEDULED) {
			scheduledButtonView.setVisibility(View.VISIBLE);
			sentButtonView.setVisibility(View.GONE);
		}
	}

	// save conversation items in the local database
	private void saveConversationsToDb(
			List<MessageConversation> conversations,
			boolean isScheduledMsgs
	) {
		// Builds one batch for the content provider. For the sent list it first deletes every row
		// whose CONVERSATION_CHOOSER is 3, of any message, so the sent save must run before the
		// scheduled one or it would erase the fresh scheduled rows.
		Logger.logLine(TAG, "addTeamMsgDetailInDB()");
		
		// create list of database operation
		ArrayList<ContentProviderOperation> dbOperations = new ArrayList<>();
		// clear the previous team messages detail
		if (!isScheduledMsgs) {
			// This delete is queued even when the list is null, so a response without sent
			// conversations clears the cached rows.
			ContentProviderOperation.Builder deleteMessageBuilder =
					ContentProviderOperation
							.newDelete(DataContract.Conversations.CONTENT_URI)
							.withSelection("CONVERSATION_CHOOSER=?", new String[] {
									"3"
							});
			dbOperations.add(deleteMessageBuilder.build());
		}
		if (conversations != null) {
			// set entity
			MessageDetail detail = new MessageDetail();
			// Every inserted row carries the same header: the current senderName, messageId and
			// teamId.
			detail.subject = senderName;
			detail.messageId = messageId;
			detail.teamId = teamId;
			// add message conversation items to database
			for (MessageConversation conversation: conversations) {
				// Each conversation becomes one insert with chooser 3 and the scheduled flag the
				// caller passed.
				DataContract.Conversations.addInsertOperation(
						DataContract.Conversations.CONTENT_URI,
						dbOperations,
						detail,
						conversation,
						(byte) 3,
						isScheduledMsgs
				);
			}
		}
		// Without an activity there is no content resolver, so the built batch is dropped.
		if (getActivity() == null) {
			return;
		}
		// Provider failures are only logged; the following reload shows whatever the database then
		// holds.
		try {
			getActivity().getContentResolver().applyBatch(
					"com.brirorix.instateam.DataProvider",
					dbOperations
			);
		} catch (RemoteException e) {
			Logger.recordMessage(
					TAG,
					e.getMessage()
			);
		} catch (OperationApplicationException e) {
			Logger.recordMessage(
					TAG,
					e.getMessage()
			);
		}
	}

	// remove conversation items from the local database
	private void removeConversation(String mcId) {
		// Deletes the one row matching chooser 3 and this mcId, then reloads the current tab so it
		// disappears from the list.
		Logger.logLine(TAG, "removeConversationInDB()" + mcId);
		if (mcId == null) {
			return;
		}
		getActivity().getContentResolver().delete(
				DataContract.Conversations.CONTENT_URI,
				"CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?",
				new String[] {
						"3",
						mcId // select the conversation item as per MCID
				}
		);
		// reload the local DB data
		if (msgType == MSG_TYPE_SCHEDULED) {
			loadScheduledMessages();
		} else if (msgType == MSG_TYPE_SENT) {
			loadSentMessages();
		}
	}
	
	// re-send the received message
	private void resendMessage(
			String teamMsg,
			String imageAttachmentPath,
			String documentAttachmentPath
	) {
		// Builds the attachment list that SendMessageActivity resends: an image entry with type 1,
		// a document entry with type 3, or a single text-only entry with type 0 and null path when
		// neither exists.
		ArrayList<AttachmentInfo> attachmentInfoList = new ArrayList<>();
		if (!TextUtils.isEmpty(imageAttachmentPath)) {
			// The file name is everything after the last separator: a/b/c.pdf gives c.pdf, and a
			// path with no separator gives the whole path since lastIndexOf returns -1.
			String fileName = imageAttachmentPath.substring(
					imageAttachmentPath.lastIndexOf(File.separator) + 1
			);
			AttachmentInfo attachmentInfo = new AttachmentInfo(
					imageAttachmentPath,
					fileName,
					teamMsg,
					(byte) 1
			);
			attachmentInfoList.add(attachmentInfo);
		}
		if (!TextUtils.isEmpty(documentAttachmentPath)) {
			String fileName = documentAttachmentPath.substring(
					documentAttachmentPath.lastIndexOf(File.separator) + 1
			);
			AttachmentInfo attachmentInfo = new AttachmentInfo(
					documentAttachmentPath,
					fileName,
					teamMsg,
					(byte) 3
			);
			attachmentInfoList.add(attachmentInfo);
		}
		if (
				TextUtils.isEmpty(imageAttachmentPath) &&
					TextUtils.isEmpty(documentAttachmentPath)
		) {
			AttachmentInfo attachmentInfo = new AttachmentInfo(
					null,
					null,
					teamMsg,
					(byte) 0
			);
			attachmentInfoList.add(attachmentInfo);
		}
		// cache attachment data for re-sending
		Gson gson = new Gson();
		String json = gson.toJson(attachmentInfoList);
		// The list is stored as JSON in PreferenceStore before SendMessageActivity starts,
		// together with the resend flag extra.
		PreferenceStore.setTeamMsgAttachmentCache(json);
		Intent sendMsgIntent = new Intent(
				getActivity(),
				SendMessageActivity.class
		);
		sendMsgIntent.putExtra("SendMessageActivity#TEAM_ID", teamId);
		sendMsgIntent.putExtra(
				"SendMessageActivity#SINGLE_CHIP_NAME",
				senderName
		);
		sendMsgIntent.putExtra(
				"SendMessageActivity#BOOLEAN_IS_SEND_SMS_OPTION_ENABLED",
				true
				);
		sendMsgIntent.putExtra(
				"SendMessageActivity#IS_TO_RE_SENDING_TEAM_MSG",
				true
		);
		sendMsgIntent.putExtra(
				"SendMessageActivity#MESSAGE_TO_SEND",
				teamMsg
		);
		sendMsgIntent.putExtra(
				"SendMessageActivity#SCREEN_TITLE",
				getString(R.string.send_team_msg)
		);
		getActivity().startActivity(sendMsgIntent);
	}

	// Open the send message activity
	private void openSendMessage() {
		// Starts a fresh message to this team with the sender name as the single chip and the
		// detail-screen flag set.
		Intent sendMessage = new Intent(
				getActivity(),
				SendMessageActivity.class
		);
		sendMessage.putExtra("SendMessageActivity#TEAM_ID", teamId);
		sendMessage.putExtra(
				"SendMessageActivity#SINGLE_CHIP_NAME",
				senderName
		);
		sendMessage.putExtra(
				"SendMessageActivity#IS_FROM_TEAM_MSG_DETAIL_SCREEN",
				true
		);
		sendMessage.putExtra(
				"SendMessageActivity#SCREEN_TITLE",
				getString(R.string.send_team_msg)
		);
		getActivity().startActivity(sendMessage);
	}
	
	// Bind the xml views with objects
	private void bindViews() {
		// Sets up the custom action bar, list, pull-to-refresh and tab buttons. It relies on
		// onCreate having created conversationAdapter, and returns after enabling the up button
		// when rootView is null.
		Logger.logMessage(
				TAG,
				"bindViews()"
		);
		// set action bar
		AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
		ActionBar actionBar = compatActivity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (rootView == null) {
			return;
		}
		
		// load layout using parent activity context
		LayoutInflater inflater = (LayoutInflater)
				getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because the view is handed to the action bar, which applies
		// its own layout.
		View customView = inflater.inflate(
				R.layout.actionbar_coversation_view,
				null
		);
		if (customView != null) {
			ImageView avatarImage = customView.findViewById(R.id.ImageView_sender_avtar);
			TextView avatarText = customView.findViewById(R.id.TextView_sender_name_initials);
			// added for setting chat avatar image
			avatarText.setVisibility(View.GONE);
			// Initials are the uppercased first letter of the name plus the first letter of its
			// second word: alpha beta gives AB, a single word alpha gives A, an empty name gives
			// an empty text.
			if (isSingleSender) {
				// display initials on chat avatar image
				StringBuilder firstCharText = new StringBuilder();
				// Local copy shadowing the field, read for building the initials.
				String senderName = this.senderName;
				if (!TextUtils.isEmpty(senderName)) {
					firstCharText.append(
							senderName.substring(0, 1).toUpperCase(Locale.getDefault())
					);
					String[] sepName = senderName.split(" ");
					if (
							sepName.length > 1 &&
									!TextUtils.isEmpty(sepName[1])
					) {
						firstCharText.append(
								sepName[1].substring(0, 1).toUpperCase(Locale.getDefault())
						);
					}
				}
				// display initials on chat avatar image
				avatarText.setVisibility(View.VISIBLE);
				avatarText.setText(firstCharText);
				// The drawable is 46dp square, filled with the colour AvatarColors derives from
				// the name and a light gray 1px border.
				int diameter = UiUtils.dpToPixels(46.0f);
				// display initials on chat avatar image
				InitialsDrawable drawable = new InitialsDrawable(
						diameter,
						diameter,
						AvatarColors.getFirstCharColor(this.senderName),
						Color.LTGRAY,
						1.0f
				);
				avatarImage.setImageDrawable(drawable);
			} else {
				ImageViewAware aware = new ImageViewAware(avatarImage, false);
				instance.getImageLoader().displayImage(
						senderImageUrl,
						aware,
						instance.getDisplayOptions(true, false, false),
						new ImageFailListener(getActivity(), aware)
				);
				avatarImage.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Keeps the next onResume from reloading the list after returning
								// from the full-size image.
								skipReloadOnResume = true;
								UiUtils.showFullImageScreen(
										getActivity(),
										senderMemberId
								);
							}
						}
				);
			}
			TextView senderName = customView.findViewById(R.id.TextView_sender_name);
			senderName.setText(this.senderName);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(customView);
		} else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
		}
		CustomRecyclerView recyclerView = rootView.findViewById(R.id.RecyclerView_team_msg_detail);
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout_team_msg_detail);
		swipeRefreshLayout.setOnChildScrollUpListener(
				new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
					@Override
					public boolean canScrollUp() {
						// Returns true, so a pull scrolls the list instead of refreshing, when a
						// non-empty list's first fully visible item is not 0, an empty list
						// reports a positive position, or the first child is pushed down. With 5
						// items and item 2 first fully visible, it returns true.
						int listItemCount = 0;
						if (conversationAdapter != null) {
							listItemCount = conversationAdapter.getItemCount();
						}
						return listItemCount != 0 &&
							layoutManager.findFirstCompletelyVisibleItemPosition() != 0 ||
								listItemCount == 0 &&
										layoutManager.findFirstCompletelyVisibleItemPosition() > 0 ||
										(
												layoutManager.getChildAt(0) != null &&
														layoutManager.getChildAt(0).getTop() > 0
										);
					}
				}
		);
		swipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						Logger.logMessage(TAG, "onRefresh()");
						// The indicator is switched off at once because loadMessageList shows its
						// own progress.
						swipeRefreshLayout.setRefreshing(false);
						getRequestHelper().loadMessageList();
					}
				}
		);
		swipeRefreshLayout.setColorSchemeResources(
				R.color.accent_color
		);
		
		noMessageLayout = rootView.findViewById(R.id.relative_layout_no_team_msg);
		// Uses the adapter made in onCreate, so onCreate must run before onCreateView.
		recyclerView.setAdapter(conversationAdapter);
		
		// top button bindings
		sentButtonView = rootView.findViewById(R.id.View_top_button_sent_msg);
		scheduledButtonView = rootView.findViewById(R.id.View_top_button_scheduled_msg);
		// Tab clicks set msgType before loading, so later renders and removals reload the same
		// tab.
		rootView.findViewById(R.id.RelativeLayout_top_button_sent_msg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// check for valid list initialization
						if (conversationAdapter == null) {
							return;
						}
						// show Sent Message on Sent button click
						msgType = MSG_TYPE_SENT;
						setTopButtonState(msgType);
						loadSentMessages();
					}
				}
		);
		rootView.findViewById(R.id.RelativeLayout_top_button_scheduled_msg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// check for valid list initialization
						if (conversationAdapter == null) {
							return;
						}
						// show Scheduled Message on Scheduled button click
						msgType = MSG_TYPE_SCHEDULED;
						setTopButtonState(msgType);
						loadScheduledMessages();
					}
				}
		);
		topButtonLayout = rootView.findViewById(R.id.linear_layout_top_button);
		topTabBottomBorder = rootView.findViewById(R.id.view_top_tab_bottom_border);
	}
	
	// cacheHelper helper methods
	private AvatarHelper getCacheHelper() {
		// Fetched once from AvatarHelper and then reused.
		if (cacheHelper == null) {
			cacheHelper = AvatarHelper.getInstance();
		}
		return cacheHelper;
	}
	
	// get app wide instance of image loader class for showing member images
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}
	
	// get options for loading images using image loader
	private DisplayImageOptions getDisplayOptions(
			boolean isMemberAvatarImage,
			boolean isGrayImage,
			boolean isChatImageIcon
	) {
		// The first true flag wins: avatar, then gray, then chat icon. With all three false it
		// returns null.
		if (isMemberAvatarImage) {
			if (avatarDisplayOptions == null) {
				DisplayImageOptions.Builder defaultImageBuilder =
						new DisplayImageOptions.Builder();
				defaultImageBuilder.showImageOnLoading(
						R.drawable.ic_action_person
				);
				defaultImageBuilder.showImageOnFail(
						R.drawable.ic_action_person
				);
				defaultImageBuilder.showImageForEmptyUri(
						R.drawable.ic_action_person
				);
				defaultImageBuilder.cacheInMemory(true);
				defaultImageBuilder.cacheOnDisk(true);
				defaultImageBuilder.bitmapConfig(
						Bitmap.Config.ARGB_8888
				);
				defaultImageBuilder.displayer(
						new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f)
				);
				avatarDisplayOptions = defaultImageBuilder.build();
			}
			return avatarDisplayOptions;
		} else if (isGrayImage) {
			// Gray placeholder options used for every thumbnail tile in this screen.
			if (grayDisplayOptions == null) {
				DisplayImageOptions.Builder defaultImageBuilder =
						new DisplayImageOptions.Builder();
				// unloaded states of the image
				defaultImageBuilder.showImageOnLoading(
						R.color.gray_medium
				);
				defaultImageBuilder.showImageOnFail(
						R.color.gray_medium
				);
				defaultImageBuilder.showImageForEmptyUri(
						R.color.gray_medium
				);
				defaultImageBuilder.cacheInMemory(true);
				defaultImageBuilder.cacheOnDisk(true);
				defaultImageBuilder.bitmapConfig(
						Bitmap.Config.ARGB_8888
				);
				grayDisplayOptions = defaultImageBuilder.build();
			}
			return grayDisplayOptions;
		} else if (isChatImageIcon) {
			if (imageDisplayOptions == null) {
				DisplayImageOptions.Builder defaultImageBuilder =
						new DisplayImageOptions.Builder();
				// unloaded states of the image
				defaultImageBuilder.showImageOnLoading(
						R.drawable.ic_load_img
				);
				defaultImageBuilder.showImageOnFail(
						R.drawable.ic_load_img
				);
				defaultImageBuilder.showImageForEmptyUri(
						R.drawable.ic_load_img
				);
				defaultImageBuilder.cacheInMemory(true);
				defaultImageBuilder.cacheOnDisk(true);
				defaultImageBuilder.bitmapConfig(
						Bitmap.Config.ARGB_8888
				);
				imageDisplayOptions = defaultImageBuilder.build();
			}
			return imageDisplayOptions;
		}
		return null;
	}
	
	// request helper methods
	private MessageRequestHelper getRequestHelper() {
		// Normally already created in onCreate; this keeps calls from a refresh or menu safe if it
		// was not.
		if (requestHelper == null) {
			requestHelper = new MessageRequestHelper();
		}
		return requestHelper;
	}

	// Store value for internal use when screen rotates
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the screen's identity fields under the same keys onCreate restores; the
		// conversation list is not saved and is reloaded from the database or network.
		Logger.logMessage(TAG, "saveValuesForNextLaunch ");
		outState.putString(TeamMsgDetailActivity.EXTRA_MESSAGE_ID, messageId);
		outState.putString(TeamMsgDetailActivity.EXTRA_SUBJECT, senderName);
		outState.putString(TeamMsgDetailActivity.EXTRA_TEAM_ID, teamId);
		outState.putString(TeamMsgDetailActivity.EXTRA_TEAM_NAME, teamName);
		outState.putInt(
				TeamMsgDetailActivity.EXTRA_TEAM_PRIVILEGE,
				userPrivilege
		);
		outState.putString(
				TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_IMAGE_URL,
				senderImageUrl
		);
		outState.putString(
				TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_BIG_IMAGE_URL,
				senderMemberId
		);
		outState.putBoolean(
				TeamMsgDetailActivity.EXTRA_SENDER_NO_IMAGE_FLAG,
				isSingleSender
		);
		outState.putBoolean(TeamMsgDetailActivity.EXTRA_IS_FOLLOWER, isReadOnly);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logMessage(TAG, "onActivityCreated()");
	}

	/**
	 * Publishes this fragment as the static instance used by the inner classes, then restores
	 * fields from saved state, or from the arguments, or from the activity's intent extras when
	 * there are no arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");
		// set static memoriser
		instance = this;
		if (savedInstanceState != null) {
			messageId = savedInstanceState
					.getString(TeamMsgDetailActivity.EXTRA_MESSAGE_ID);
			senderName = savedInstanceState
					.getString(TeamMsgDetailActivity.EXTRA_SUBJECT);
			teamId = savedInstanceState.getString(TeamMsgDetailActivity.EXTRA_TEAM_ID);
			teamName = savedInstanceState
					.getString(TeamMsgDetailActivity.EXTRA_TEAM_NAME);
			userPrivilege = savedInstanceState.getInt(
					TeamMsgDetailActivity.EXTRA_TEAM_PRIVILEGE
			);
			senderImageUrl = savedInstanceState
					.getString(TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_IMAGE_URL);
			senderMemberId = savedInstanceState
					.getString(TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_BIG_IMAGE_URL);
			isSingleSender = savedInstanceState.getBoolean(TeamMsgDetailActivity.EXTRA_SENDER_NO_IMAGE_FLAG);
			isReadOnly = savedInstanceState.getBoolean(TeamMsgDetailActivity.EXTRA_IS_FOLLOWER);
		} else {
			Bundle extras = getArguments();
			if (extras == null) {
				// as a fallback check id message id is put as intent extra
				Intent intent = getActivity().getIntent();
				if (
						intent != null &&
							intent.getExtras() != null
						) {
					extras = intent.getExtras();
				}
			}
			// messageId becomes the empty string only on this path; without the key,
			// onCreateLoader returns null.
			messageId = "";
			if (extras != null) {
				if (
						extras.containsKey(
							TeamMsgDetailActivity.EXTRA_MESSAGE_ID
						)
				) {
					messageId = extras
							.getString(TeamMsgDetailActivity.EXTRA_MESSAGE_ID);
				}
				if (
						extras.containsKey(
							TeamMsgDetailActivity.EXTRA_SUBJECT
						)
						) {
					senderName = extras
							.getString(TeamMsgDetailActivity.EXTRA_SUBJECT);
				}
				if (
						extras.containsKey(TeamMsgDetailActivity.EXTRA_TEAM_ID)
						) {
					teamId = extras.getString(TeamMsgDetailActivity.EXTRA_TEAM_ID);
				}
				if (
						extras.containsKey(
								TeamMsgDetailActivity.EXTRA_TEAM_NAME
						)
					) {
					teamName = extras.getString(
							TeamMsgDetailActivity.EXTRA_TEAM_NAME
					);
				}
				if (
						extras.containsKey(
							TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_IMAGE_URL
						)
				) {
					senderImageUrl = extras.getString(
							TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_IMAGE_URL
					);
				}
				if (
						extras.containsKey(
								TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_BIG_IMAGE_URL
						)
					) {
					senderMemberId = extras.getString(
							TeamMsgDetailActivity.EXTRA_SENDER_AVATAR_BIG_IMAGE_URL
					);
				}
				if (
						extras.containsKey(
								TeamMsgDetailActivity.EXTRA_TEAM_PRIVILEGE
							)
						) {
					userPrivilege =
							extras.getInt(
									TeamMsgDetailActivity.EXTRA_TEAM_PRIVILEGE,
									0
							);
				}
				// Missing keys read as false, so without the extras the screen is neither
				// single-sender nor read-only.
				isSingleSender = extras.getBoolean(TeamMsgDetailActivity.EXTRA_SENDER_NO_IMAGE_FLAG);
				isReadOnly = extras.getBoolean(TeamMsgDetailActivity.EXTRA_IS_FOLLOWER);
			}
		}
		// initialise handler for this activity
		handler = new UiHandler(getActivity());
		// Both the handler and the helper take the activity available during onCreate; onResume
		// sets the helper's activity again.
		requestHelper = new MessageRequestHelper();
		requestHelper.setActivity(getActivity());
		// initialise conversation adapter objects
		conversations = new ArrayList<>();
		// The adapter starts with the same list object that onLoadFinished later fills.
		conversationAdapter = new ConversationAdapter(getActivity(), conversations);
		// Created empty on each onCreate, so URLs in flight from an earlier fragment are not
		// carried over.
		downloadingUrls = new ArrayList<>();
	}

	/**
	 * Queries chooser 3 rows for the current messageId, with the scheduled flag 0 for the sent
	 * loader and 1 for the scheduled loader; other ids, an empty messageId or a finishing activity
	 * give null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Logger.logLine(TAG, "onCreateLoader()");
		// check for fragment state
		if (
				getActivity() == null ||
					getActivity().isFinishing()
				) {
			return null;
		}
		if (TextUtils.isEmpty(messageId)) {
			stopLoading();
			return null;
		}
		if (loaderId == LOADER_MESSAGE_CONVERSATION_ITEMS) {
			// select Message Conversation only
			String selections =
					"CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=? AND CONVERSATION_IS_SCHEDULED_MSG=?";
			String[] selectionArgs = new String[] {
					"3",
					messageId,
					// select only sent message
					"0"
			};
			return new CursorLoader(
					getActivity(),
					DataContract.Conversations.CONTENT_URI,
					null,
					selections,
					selectionArgs,
					null
			);
		} else if (loaderId == LOADER_SCHEDULED_CONVERSATION_ITEMS) {
			// select Message Conversation only
			String selections =
					"CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=? AND CONVERSATION_IS_SCHEDULED_MSG=?";
			String[] selectionArgs = new String[] {
					"3",
					messageId,
					// select only scheduled message
					"1"
			};
			return new CursorLoader(
					getActivity(),
					DataContract.Conversations.CONTENT_URI,
					null,
					selections,
					selectionArgs,
					null
			);
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// inflate menu items
		menu.clear();
		// Always has the refresh item; the add item only with the 4096 privilege bit. The menu is
		// cleared first so repeated calls do not duplicate items.
		inflater.inflate(R.menu.refresh_menu_items, menu);
		if (
				Person.hasPrivilege(
						userPrivilege,
						4096
				)
		) {
			inflater.inflate(R.menu.add_new_item_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		Logger.logMessage(
				TAG,
				"onCreateView()"
		);
		// Enables the fragment's menu before the view exists so onCreateOptionsMenu is called for
		// it.
		setHasOptionsMenu(true);
		// inflate the main layout for this screen
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_team_msg_detail,
				container,
				false
		);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		rootView.setLayoutParams(layoutParams);
		bindViews();
		return rootView;
	}

	/**
	 * Resets the list service before the fragment is torn down.
	 */
	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		RequestManager.getInstance().resetTeamMsgDetailListService();
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.logLine(
				TAG,
				"onLoaderReset()"
		);
		// Only redraws; the adapter keeps its own copy of the rows, so the last list stays
		// visible.
		conversationAdapter.notifyDataSetChanged();
	}

	// Show the custom dialog
	private void showDialog(
			int dialogId,
			final Bundle bundle
	) {
		// Both the title and message keys must be present, though either value may be null;
		// otherwise no dialog is shown. Dialog 62 asks yes or no before deleting, dialog 103
		// offers share and cancel for a file, and any other id shows only title and message.
		if (
				bundle == null ||
						!bundle.containsKey(DIALOG_TITLE_KEY) ||
						!bundle.containsKey(DIALOG_MESSAGE_KEY)
				) {
			Logger.logMessage(
					TAG,
					"showCustomDialog(): bundle is null"
			);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Dialog 103 uses a list, so it gets no title or message, which would otherwise take the
		// place of the items.
		if (dialogId != 103) {
			builder.setTitle(bundle.getString(DIALOG_TITLE_KEY));
			builder.setMessage(bundle.getString(DIALOG_MESSAGE_KEY));
		}
		builder.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return event.getRepeatCount() == 0;
						}
						return false;
					}
				}
		);
		final Resources resources = instance.getResources();
		switch (dialogId) {
			case 62: {
				builder.setPositiveButton(
						R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int position) {
								// Dismisses through the field, which holds this dialog since it is
								// assigned just before show.
								dialog.dismiss();
								// delete single message at a time
								getRequestHelper().deleteMessage(
										messageId,
										bundle
												.getString(
														TeamMsgDetailFragment.DIALOG_MC_ID
												)
										);
							}
						}
				);
				builder.setNegativeButton(
						R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int position) {
								dialog.dismiss();
							}
						}
				);
				break;
			}
			case 103: {
				final byte fileType = bundle.getByte(
						TeamMsgDetailFragment.DIALOG_FILE_TYPE,
						(byte) -1
				);
				String fileUrl = bundle.getString(
						TeamMsgDetailFragment.DIALOG_FILE_URL
				);
				File sharingFile = null;
				final String[] items;
				// Type 8 images are copied from the disk cache into a temp ShareImage jpg file;
				// other types use the downloaded file at its usual path.
				if (fileType == 8) {
					com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = instance
							.getCacheHelper().getDiskCache();
					File cachedFile;
					if (
							diskCache != null &&
									fileUrl != null &&
									(
											cachedFile =
													com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(
															fileUrl,
															diskCache
													)
									) != null
							) {
						sharingFile = FileSystemHelper.getTempFile(
								instance.getActivity(),
								"ShareImage",
								"jpg"
						);
						if (sharingFile != null) {
							FileSystemHelper.copyFile(
									cachedFile.getAbsolutePath(),
									sharingFile.getAbsolutePath()
							);
						}
					}
				} else {
					sharingFile = FileSystemHelper.getDownloadFile(
							instance.getActivity(),
							fileUrl,
							FileSystemHelper.getFileName(fileUrl)
					);
				}
				// Without a non-empty local file no dialog is shown at all, so long-pressing an
				// undownloaded file does nothing.
				if (
						sharingFile == null  ||
								!sharingFile.exists() ||
								sharingFile.length() <= 0
				) {
					items = null;
				} else {
					items = new String[] {
							resources.getString(R.string.label_share),
							resources.getString(R.string.cancel)
					};
				}
				if (items == null) {
					return;
				}
				final File shareFile = sharingFile;
				builder.setItems(
						items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int position) {
								String item = items[position];
								if (
										item.equalsIgnoreCase(
												resources.getString(R.string.label_share)
										)
								) {
									Intent shareIntent = new Intent();
									shareIntent.setAction(Intent.ACTION_SEND);
									int sdkVersion = Build.VERSION.SDK_INT;
									// From API 24 a file URI passed to another app triggers
									// FileUriExposedException, so a FileProvider content URI is
									// used; older devices get a plain file URI.
									if (sdkVersion >= 24) {
										shareIntent.putExtra(
												Intent.EXTRA_STREAM,
												FileProvider.getUriForFile(
														MainApplication.appContext,
														"com.brirorix.instateam.provider",
														shareFile
												)
										);
									} else {
										shareIntent.putExtra(
												Intent.EXTRA_STREAM,
												Uri.fromFile(shareFile)
										);
									}
									// The MIME type comes from the file type code passed in the
									// bundle, not from the file itself.
									String type = FileSystemHelper
											.getMimeType(
													fileType
											);
									shareIntent.setType(type);
									startActivity(
											Intent.createChooser(
													shareIntent,
													getResources().getText(
															R.string.menu_share_app
													)
											)
									);
								}
								dialogInterface.dismiss();
							}
						}
				);
				break;
			}
			default:
				break;
		}
		// Shared tail for every dialog id: dismiss any previous dialog, then show this one,
		// cancellable by touching outside.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// options menu selection events
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads from the server, add opens a new message, and up finishes the activity
		// because handleBackKeyPress returns false.
		switch (item.getItemId()) {
			case R.id.menu_refresh: {
				// reload the message list
				swipeRefreshLayout.setRefreshing(false);
				getRequestHelper().loadMessageList();
				break;
			}
			case R.id.menu_add_item: {
				openSendMessage();
				break;
			}
			case android.R.id.home: {
				if (handleBackKeyPress()) {
					break;
				}
				getActivity().finish();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// detach the activity from the helpers when paused
	@Override
	public void onPause() {
		// Detaching the activity makes pending request callbacks and download tasks skip UI
		// updates; the open dialog is dismissed so it does not outlive the paused screen.
		Logger.logMessage(
				TAG,
				"onPause() "
		);
		getRequestHelper().setActivity(null);
		ThumbnailDownloadTask.setActivity(null);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(
				TAG,
				"onResume()"
		);
		// set attached activity
		getRequestHelper().setActivity(getActivity());
		// Reattaches the activity before loading so the request's callbacks treat the screen as
		// active.
		ThumbnailDownloadTask.setActivity(getActivity());
		// Every resume reloads from the server unless the avatar screen was just opened; the flag
		// is then cleared for the next resume.
		if (!skipReloadOnResume) {
			getRequestHelper().loadMessageList();
		}
		skipReloadOnResume = false;
	}

	// load conversation data
	@Override
	public void onLoadFinished(
			Loader<Cursor> loader,
			Cursor cursor
	) {
		// Turns the cursor into MessageConversation objects by fixed column index, including each
		// row's preview list, and hands them to the adapter. An empty cursor shows the no-message
		// layout; a null cursor only stops loading.
		Logger.logLine(
				TAG,
				"onLoadFinished()"
		);
		if (cursor != null) {
			Logger.logLine(
				TAG,
				"OnLoadFinished: valid cursor"
			);
			// A detached fragment just stops the spinner; the rows are not read.
			if (getActivity() == null) {
				// stop request exec and loading
				instance.stopLoading();
				return;
			}
			// Rewinds the cursor because it may be delivered again after an earlier pass left it
			// at the end.
			cursor.moveToPosition(-1);
			// display No item message layout
			if (cursor.getCount() == 0) {
				Logger.logLine(TAG, "Cursor count 0");
				instance.noMessageLayout.setVisibility(View.VISIBLE);
				conversations.clear();
				conversationAdapter.setConversations(conversations);
				conversationAdapter.notifyDataSetChanged();
			} else {
				conversations.clear();
				while (cursor.moveToNext()) {
					// take the header details from the last item
					if (cursor.isLast()) {
						// The header fields are taken from the last row, so with several rows the
						// final one decides senderName, messageId and teamId.
						senderName = cursor
								.getString(1);
						messageId = cursor
								.getString(2);
						teamId = cursor
								.getString(3);
					}
					// create and add the team message detail item into list
					String attachments = cursor.getString(15);
					String attachmentsInfo = cursor.getString(27);
					MessageConversation conversation = new MessageConversation();
					conversation.message = cursor.getString(4);
					conversation.heading = cursor.getString(29);
					conversation.sender = cursor.getString(5);
					conversation.sender_image_url = cursor.getString(6);
					conversation.posted_message = (cursor.getInt(7) != 0);
					conversation.received_date = cursor.getLong(8);
					conversation.yeses = cursor.getInt(10);
					conversation.noes = cursor.getInt(11);
					conversation.doubtfuls = cursor.getInt(12);
					conversation.userFlag = cursor.getString(13);
					conversation.mcId = cursor.getString(14);
					conversation.noflags = cursor.getInt(17) != 0;
					conversation.scheduledAt = cursor.getLong(19);
					conversation.mIsScheduledMsg = (cursor.getInt(18) == 1);
					// Attachment URLs are stored space-separated: u1 u2 becomes [u1, u2], and an
					// empty column gives an empty list.
					if (TextUtils.isEmpty(attachments)) {
						conversation.attachments = new ArrayList<>(
								1
						);
					} else {
						conversation.attachments =
								new ArrayList<>(
										Arrays.asList(attachments.split(" "))
									);
					}
					conversation.senderBigImageUrl = cursor.getString(20);
					conversation.deliveries = cursor.getInt(21);
					conversation.senderId = cursor.getString(26);
					conversation.urgent = cursor.getInt(32) != 0;
					// set reply count
					conversation.replyCount = cursor.getInt(33);
					conversation.messageId = cursor.getString(2);
					// The original message is stored as JSON and restored only when the column is
					// non-empty.
					String originatingTeamMessageStr = cursor.getString(34);
					if (!TextUtils.isEmpty(originatingTeamMessageStr)) {
						Gson gson = new Gson();
						Type type =
								new TypeToken<OriginatingMessage>() {
								}.getType();
						conversation.originatingMessage = gson.fromJson(
								originatingTeamMessageStr,
								type
						);
					}
					// File previews come first and web links after them, which is the order of
					// tiles and of the preview pager.
					ArrayList<TeamDocPreview> previews = new ArrayList<>();
					// cached documents
					if (!TextUtils.isEmpty(attachmentsInfo)) {
						Gson gson = new Gson();
						Type type =
								new TypeToken<List<FileInformation>>() {
								}.getType();
						List<FileInformation> fileInfos = gson.fromJson(
								attachmentsInfo,
								type
						);
						conversation.attachmentsInfo = fileInfos;
						if (fileInfos != null) {
							for (FileInformation info :
									fileInfos) {
								if (info == null) {
									continue;
								}
								TeamDocPreview preview = new TeamDocPreview();
								preview.url = info.url;
								preview.caption = info.caption;
								// Code 8 becomes an image tile (type 1), any other recognised code
								// a document tile (type 3); code -1 leaves the type unchanged.
								byte fileType = FileSystemHelper.getFileTypeCode(preview.url);
								if (fileType != -1) {
									if (fileType == 8) {
										preview.type = 1;
									} else {
										preview.type = 3;
									}
								}
								previews.add(preview);
							}
						}
					}
					// weblinks
					String weblinks = cursor.getString(31);
					// Each web link becomes a type 4 tile with the link title as its caption.
					if (!TextUtils.isEmpty(weblinks)) {
						Gson gson = new Gson();
						Type type =
								new TypeToken<List<WebLinkInfo>>() {
								}.getType();
						List<WebLinkInfo> linkInfos = gson.fromJson(weblinks, type);
						conversation.weblinksInfo = linkInfos;
						if (linkInfos != null) {
							for (WebLinkInfo info :
									linkInfos) {
								if (info == null) {
									continue;
								}
								TeamDocPreview preview = new TeamDocPreview();
								preview.url = info.url;
								preview.caption = info.title;
								preview.type = 4;
								previews.add(preview);
							}
						}
					}
					conversation.teamDocPreviews = previews;
					// add team message detail in the list
					conversations.add(conversation);
				}
				// The rows are handed to the adapter as a copy and then redrawn.
				instance.noMessageLayout.setVisibility(View.GONE);
				conversationAdapter.setConversations(conversations);
				conversationAdapter.notifyDataSetChanged();
			}
		}
		// Runs for every outcome so the spinner from startLoading never stays on.
		instance.stopLoading();
	}

	// internal method to handle back key press
	public boolean handleBackKeyPress() {
		// Always returns false, so the up button always finishes the activity.
		Logger.logMessage(
				TAG,
				"handleBackKeyPress()"
		);
		return false;
	}

	/**
	 * On reconnect, reattaches the activity to the helper and reloads, unless the fragment has no
	 * live activity.
	 */
	@Override
	public void onNetworkConnectionUp() {
		Logger.logMessage(TAG, "networkConnectionUp()");
		// if fragment attach to parent
		if (
				instance == null ||
					getActivity() == null ||
				getActivity().isFinishing()
		) {
			return;
		}
		Logger.logMessage(TAG, "networkConnectionUp(): Re-load team msg details");
		// again load list data
		getRequestHelper().setActivity(getActivity());
		getRequestHelper().loadMessageList();
	}
	
	/**
	 * Downloads one document into a local file and updates its tile. The static activity field is
	 * shared by all running tasks and set by onResume and onPause; a null value means the screen
	 * is paused.
	 */
	private static class ThumbnailDownloadTask extends AsyncTask<
			String,
			Void,
			Boolean
		> {
		
		/**
		 * Set in doInBackground and read in onPostExecute to clear the in-flight entry and match
		 * the tile's tag.
		 */
		private String url;
		private ImageView imageView;
		private ProgressBar progressBar;

		// Memorise attached activity instance
		private static Activity activity;

		/**
		 * Holds the tile's views; onPostExecute only changes them while the image view's tag still
		 * equals the downloaded URL.
		 */
		ThumbnailDownloadTask(
				ImageView imageView,
				ProgressBar progressBar,
				byte fileType
		) {
			this.imageView = imageView;
			this.progressBar = progressBar;
		}
		
		/**
		 * Static, so a new value affects every task already running.
		 */
		public static void setActivity(Activity a) {
			activity = a;
		}

		/**
		 * Returns false for a missing fragment, an empty URL or path, an unsuccessful response, an
		 * empty body or an IOException; true only when copyStreamToFile succeeds.
		 */
		@Override
		protected Boolean doInBackground(String... args) {
			if (instance == null) {
				Logger.logLine(
						TAG,
						"FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL"
				);
				return false;
			}
			this.url = args[0];
			String filePath = args[1];
			if (
					TextUtils.isEmpty(filePath) ||
							TextUtils.isEmpty(url)
					) {
				return false;
			}
			try {
				Call<ResponseBody> teamDocCall =
						RequestManager
								.getInstance()
									.getFileService(instance.getActivity())
										.downloadFile(url);
				// Synchronous execute is used because this already runs on the task's background
				// thread.
				Response<ResponseBody> response = teamDocCall.execute();
				if (!response.isSuccessful()) {
					Logger.recordMessage(
							TAG,
							"FileLoaderAsyncTask : RetrofitError"
					);
					return false;
				}
				if (response.body() != null) {
					boolean isSuccess = FileSystemHelper.copyStreamToFile(
							response.body().byteStream(),
							filePath
					);
					return isSuccess;
				} else {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * If the screen was paused but the fragment is still added, the URL is cleared and the
		 * tile reset to the download icon so a later bind can retry, then the method returns. If
		 * the screen is active, success reloads the thumbnail and failure shows a toast and the
		 * download icon.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// A finishing activity gets no update at all, so its URL stays in the in-flight set.
			if (activity != null && activity.isFinishing()) {
				return;
			}
			if (
					instance != null &&
							activity == null &&
							instance.isAdded()
					) {
				instance.downloadingUrls.remove(url);
				String uriOfThumbnail = (String) imageView.getTag();
				if (uriOfThumbnail != null && uriOfThumbnail.equalsIgnoreCase(url)) {
					progressBar.setVisibility(View.GONE);
					imageView.setImageDrawable(
							instance.getResources().getDrawable(
									R.drawable.ic_action_download_blue
							)
					);
				}
			}
			// Past this point the screen must be active and the fragment added; a paused screen
			// was handled above.
			if (
					activity == null ||
					instance == null ||
						activity.isFinishing() ||
					!instance.isAdded()
					) {
				return;
			}
			instance.downloadingUrls.remove(url);
			String uriOfThumbnail = (String) imageView.getTag();
			if (uriOfThumbnail != null && uriOfThumbnail.equalsIgnoreCase(url)) {
				progressBar.setVisibility(View.GONE);
				// A successful download is shown through loadImage with the gray tile options.
				if (result) {
					instance.loadImage(
							instance.getActivity(),
							imageView,
							instance.getImageLoader(),
							null,
							instance.getDisplayOptions(false, true, false),
							url,
							false
						);
				} else {
					ToastUtils.showToast(
							instance.getResources().getString(
									R.string.unable_to_load_file
								),
							activity,
							false
						);
					imageView.setImageDrawable(
							instance.getResources().getDrawable(
									R.drawable.ic_action_download_blue
									)
								);
				}
			}
		}

		/**
		 * Runs on the UI thread before the download starts: shows the spinner and clears the
		 * thumbnail.
		 */
		@Override
		protected void onPreExecute() {
			if (instance == null) {
				Logger.logLine(
						TAG,
						"FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL"
				);
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(null);
			super.onPreExecute();
		}
	}
	
}
