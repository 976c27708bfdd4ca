/*
 * Shows a floating action menu of share targets and, on a tap, shares the dish, collection or user
 * passed in through the fragment's arguments. The module string picks which of the three items is
 * shared and which link, text and tracking labels go with it. Facebook goes through the SDK share
 * dialog with a link, and text messaging goes through a plain text chooser. Email and the image
 * apps first load a cover image on a background task, write it to a JPEG in the external cache,
 * then attach it. Arguments are read in onCreate and the module flags are set in onViewCreated, so
 * clicks rely on both having run.
 */
package com.dalteno.android.ui.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.clans.fab.FloatingActionMenu;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;
import com.dalteno.android.data.UserRsp;
import com.dalteno.android.ui.OnInteractionListener;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.ImageCache;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.Utils;

import java.io.File;
import java.util.List;

public class ShareFabFragment extends Fragment implements View.OnClickListener {

	/**
	 * Used as the log tag for the post-execute messages.
	 */
	public static final String FRAGMENT_TAG = ShareFabFragment.class.getSimpleName();
	
	/**
	 * Keys under which newInstance stores its arguments and onCreate reads them back; the
	 * from-module key holds one of the MODULE_ strings below.
	 */
	public static final String ARGG_KEY_FROM_MODULE = "args_from_module";
	public static final String ARGS_KEY_DISH = "args_dish";
	public static final String ARGS_KEY_USER = "args_user";
	public static final String ARGS_KEY_TOPIC = "args_topic";
	
	/**
	 * Module values are compared case-insensitively in onViewCreated. MODULE_ME behaves as
	 * MODULE_USER except for the _self tracking labels. Any other value, null or empty sets no
	 * flag.
	 */
	public static final String MODULE_TOPIC = "Share_Topic";
	public static final String MODULE_DISH = "Share_Dish";
	public static final String MODULE_USER = "Share_User";
	public static final String MODULE_ME = "Share_Me";
	
	private String mShareModule;
	
	public OnInteractionListener mListener;

	private FloatingActionMenu mFabMenu;
	/**
	 * Built in onViewCreated with this fragment as host; it is null until then, which
	 * share2Facebook checks.
	 */
	private ShareDialog mShareDialog;
	
	/**
	 * Items restored from the arguments; any may be null, and each share branch also checks that
	 * its item is non-null.
	 */
	private Dish mDish;
	private Collection mCollection;
	private UserRsp mUser;
	
	/**
	 * Created on first use by showProgress and reused by later shares.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set once in onViewCreated from mShareModule. At most one of the user, topic and dish flags
	 * is true, since the module string can equal only one value, and mIsSelf implies
	 * mIsUserModule.
	 */
	private boolean mIsUserModule;
	private boolean mIsTopicModule;
	private boolean mIsDishModule;
	private boolean mIsSelf;
	
	/**
	 * Packs the module string and the three items into the argument bundle, so they survive
	 * recreation of the fragment. Items the module does not use may be passed as null.
	 */
	public static ShareFabFragment newInstance(String fromModule, Dish dish, Collection collection, UserRsp user) {
		ShareFabFragment fragment = new ShareFabFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARGG_KEY_FROM_MODULE, fromModule);
		bundle.putParcelable(ARGS_KEY_DISH, dish);
		bundle.putParcelable(ARGS_KEY_USER, user);
		bundle.putParcelable(ARGS_KEY_TOPIC, collection);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Reads the arguments before super.onCreate; getArguments() must be non-null, which holds
		// when the fragment comes from newInstance.
		mShareModule = getArguments().getString(ARGG_KEY_FROM_MODULE);
		mDish = getArguments().getParcelable(ARGS_KEY_DISH);
		mCollection = getArguments().getParcelable(ARGS_KEY_TOPIC);
		mUser = getArguments().getParcelable(ARGS_KEY_USER);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates without attaching; the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.share_on_fab, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mFabMenu = (FloatingActionMenu) view.findViewById(R.id.share_fab_menu);
		// Taps outside the open menu close it.
		mFabMenu.setClosedOnTouchOutside(true);
		mFabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {

			@Override
			public void onMenuToggle(boolean opened) {
				// Swaps the icon by hand: a plus while the menu is open, the share icon while it
				// is closed.
				mFabMenu.getMenuIconView().setImageResource(opened ? R.drawable.ic_plus_white_24dp : R.drawable.ic_share_variant_white_24dp);
			}
			
		});
		// Turns off the menu's own icon animation so only the manual swap above changes the icon.
		mFabMenu.setIconAnimated(false);
		
		// All six buttons route to onClick, which dispatches on the view id.
		view.findViewById(R.id.share_fab_facebook).setOnClickListener(this);
		view.findViewById(R.id.share_fab_twitter).setOnClickListener(this);
		view.findViewById(R.id.share_fab_pinterest).setOnClickListener(this);
		view.findViewById(R.id.share_fab_tumblr).setOnClickListener(this);
		view.findViewById(R.id.share_fab_text).setOnClickListener(this);
		view.findViewById(R.id.share_fab_mail).setOnClickListener(this);
		
		// Example: "share_me" sets both mIsUserModule and mIsSelf, while "Share_Dish" sets only
		// mIsDishModule. A null or empty module leaves every flag false, and then each share
		// method adds no content.
		mIsUserModule = !TextUtils.isEmpty(mShareModule) && (mShareModule.equalsIgnoreCase(MODULE_USER) || mShareModule.equalsIgnoreCase(MODULE_ME));
		mIsSelf = !TextUtils.isEmpty(mShareModule) && mShareModule.equalsIgnoreCase(MODULE_ME);
		mIsTopicModule = !TextUtils.isEmpty(mShareModule) && mShareModule.equalsIgnoreCase(MODULE_TOPIC);
		mIsDishModule = !TextUtils.isEmpty(mShareModule) && mShareModule.equalsIgnoreCase(MODULE_DISH);
		
		// Hosting the dialog on the fragment lets it start its activities through the fragment.
		mShareDialog = new ShareDialog(this);
	}

	@Override
	public void onClick(View v) {
		// Each id maps to exactly one share method; clicks from any other view fall through and do
		// nothing.
		switch (v.getId()) {
		case R.id.share_fab_facebook:{
			share2Facebook();
		}
		break;
		case R.id.share_fab_twitter:{
			share2Twitter();
		}
		break;
		case R.id.share_fab_pinterest:{
			share2Pinterest();
		}
		break;
		case R.id.share_fab_tumblr:{
			share2Tumblr();
		}
		break;
		case R.id.share_fab_text:{
			share2SMS();
		}
		break;
		case R.id.share_fab_mail:{
			share2Email();
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the base class; no share result is handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void share2Email() {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		(new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shows the progress dialog until onPostExecute hides it.
				showProgress(true);
			}

			@Override
			protected String doInBackground(Void... params) {
				// Picks the image in the same branch order as the text: user first, then topic,
				// then dish. Users get a bundled cover drawable. Topics and dishes read only from
				// the disk cache of their image fetcher, so an image that was never loaded gives
				// null and no attachment.
				Bitmap bitmap = null;
				if (mIsUserModule && mUser != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					bitmap = BitmapFactory.decodeResource(DaltenoApp.getInstance().getResources(), R.drawable.com_share_cover);
				}
				else if (mIsTopicModule && mCollection != null) {
					ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getTopicImageFetcher();
					if (imageFetcher != null) {
						ImageCache imageCache = imageFetcher.getImageCache();
						// Looks up the key that ApiUtils builds from the cover id and the "M"
						// argument; a cover cached under another key is a miss.
						bitmap = imageCache.getBitmapFromDiskCache(ApiUtils.getImageUrl(mCollection.getCoverId(), "M"));
					}
				}
				else if (mIsDishModule && mDish != null) {
					ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getDishImageFetcher();
					if (imageFetcher != null) {
						ImageCache imageCache = imageFetcher.getImageCache();
						bitmap = imageCache.getBitmapFromDiskCache(mDish.getiUrl());
					}
				}
				
				// Save the image to a temporary file so it can be attached to the share intent. The
				// app's own context, since the fragment may be detached by now; without external
				// storage there is no cache dir and no attachment.
				File dir = DaltenoApp.getInstance().getExternalCacheDir();
				if (bitmap != null && dir != null) {
					String cacheDir = dir.getAbsolutePath();
					long curTime = System.currentTimeMillis();
					// The file name is the current time in milliseconds, such as
					// <cache>/1234567.jpg, so shares made at different times write different
					// files.
					String path = cacheDir + File.separator + curTime + ".jpg";
					boolean succuss = Utils.saveBitmap2JPG(bitmap, path);
					// A failed write falls through to null, and the message goes out without an
					// attachment.
					if (succuss) {
						return path;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String path) {
				super.onPostExecute(path);
				LogUtil.d(FRAGMENT_TAG, "[onPostExecute] path = " + path);
				showProgress(false);
				// A fragment detached while the image was prepared has no resources to share with.
				if (!isAdded()) {
					return;
				}
				// Same branch order as doInBackground, so the text and the image describe the same
				// item. Each branch formats the item's link into a localized template and records
				// a tracking event before the chooser opens.
				if (mIsUserModule && mUser != null) {
					String originString = getResources().getString(R.string.share_user_by_email_content);
					String formatString = String.format(originString, "http://shareapp.example/users/profile/" + mUser.getId());
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_user_by_email_subject));
					intent.putExtra(Intent.EXTRA_TEXT, formatString);
					// The path is null when there was no image, no cache dir or a failed write;
					// only then is EXTRA_STREAM left out.
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					}
					// mIsSelf separates the two user modules in the tracking labels.
					if (mIsSelf) {
						DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "email_self");
					} else {
						DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "email_userID");
					}
				}
				else if (mIsTopicModule && mCollection != null) {
					String originString = getResources().getString(R.string.share_topic_by_email_content);
					String formatString = String.format(originString, "http://shareapp.example/Topics/TopicInfo/" + mCollection.getId());
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_topic_by_email_subject));
					intent.putExtra(Intent.EXTRA_TEXT, formatString);
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					}
					DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_topic", "email_topicID");
				}
				else if (mIsDishModule && mDish != null) {
					String originString = getResources().getString(R.string.share_dish_by_email_content);
					String formatString = String.format(originString, "http://shareapp.example/dishes/" + mDish.getId());
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_dish_by_email_subject));
					intent.putExtra(Intent.EXTRA_TEXT, formatString);
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					}
					DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_dish", "email_dishID");
				}
				// Runs even when no branch matched, so the chooser then opens with an intent that
				// has no subject or text.
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_on_title)));
			}
			
		}).execute();
	}

	/**
	 * A text share needs no image, so it builds the intent and opens the chooser at once on the
	 * main thread. Branch order and tracking follow share2Email, with sms_ labels.
	 */
	protected void share2SMS() {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (mIsUserModule && mUser != null) {
			String originString = getResources().getString(R.string.share_user_by_sms_content);
			String formatString = String.format(originString, "http://shareapp.example/users/profile/" + mUser.getId());
			intent.putExtra(Intent.EXTRA_TEXT, formatString);
			if (mIsSelf) {
				DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "sms_self");
			} else {
				DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "sms_userID");
			}
		}
		else if (mIsTopicModule && mCollection != null) {
			String originString = getResources().getString(R.string.share_topic_by_sms_content);
			String formatString = String.format(originString, "http://shareapp.example/Topics/TopicInfo/" + mCollection.getId());
			intent.putExtra(Intent.EXTRA_TEXT, formatString);
			DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_topic", "sms_topicID");
		}
		else if (mIsDishModule && mDish != null) {
			String originString = getResources().getString(R.string.share_dish_by_sms_content);
			String formatString = String.format(originString, "http://shareapp.example/dishes/" + mDish.getId());
			intent.putExtra(Intent.EXTRA_TEXT, formatString);
			DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_dish", "sms_dishID");
		}
		// As in share2Email, an unmatched module still opens the chooser with an empty intent.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_on_title)));
		
	}

	/**
	 * Looks among activities that accept an image send for the first one whose lowercased package
	 * name starts with the Twitter prefix, for example "com.twitter.android". Pinning the intent
	 * to that package skips the chooser, and invokeShareByApp adds the content later. With no
	 * match, a long toast reports that the app is missing.
	 */
	private void share2Twitter() {
		boolean findTwitterApp = false;
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		final List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
				// Setting the package is also what gives invokeShareByApp a non-null getPackage().
				intent.setPackage(info.activityInfo.packageName);
				findTwitterApp = true;
				break;
			}
		}
		if (findTwitterApp) {
			invokeShareByApp(intent);
		} else {
			Toast.makeText(getActivity(), 
					getResources().getString(R.string.share_error_tw_not_installed), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same lookup as share2Twitter, with the Pinterest package prefix and its own not-installed
	 * message.
	 */
	private void share2Pinterest() {
		boolean findPinterestApp = false;
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		final List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.pinterest")) {
				intent.setPackage(info.activityInfo.packageName);
				findPinterestApp = true;
				break;
			}
		}
		if (findPinterestApp) {
			invokeShareByApp(intent);
		} else {
			Toast.makeText(getActivity(), 
					getResources().getString(R.string.share_error_pin_not_installed), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same lookup as share2Twitter, with the Tumblr package prefix and its own not-installed
	 * message.
	 */
	private void share2Tumblr() {
		boolean findTumblrApp = false;
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		final List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.tumblr")) {
				intent.setPackage(info.activityInfo.packageName);
				findTumblrApp = true;
				break;
			}
		}
		if (findTumblrApp) {
			invokeShareByApp(intent);
		} else {
			Toast.makeText(getActivity(), 
					getResources().getString(R.string.share_error_tumblr_not_installed), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shares a link, not an image, through the SDK share dialog. canShow decides whether link
	 * content can be shown at all; if it cannot, a toast shows the not-installed message. Each
	 * branch builds the link and description for its item and records a tracking event. If no
	 * branch matches, or the dialog is not built yet, nothing is shown.
	 */
	private void share2Facebook() {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent shareLinkContent = null;
			if (mIsUserModule && mUser != null) {
				shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://shareapp.example/users/profile/" + mUser.getId())).setContentDescription(getResources().getString(R.string.share_user_by_fb_content)).build();
				if (mIsSelf) {
					DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "facebook_self");
				} else {
					DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "facebook_userID");
				}
			}
			else if (mIsTopicModule && mCollection != null) {
				shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://shareapp.example/Topics/TopicInfo/" + mCollection.getId())).setContentDescription(getResources().getString(R.string.share_topic_by_fb_content)).build();
				DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_topic", "facebook_topicID");
			}
			else if (mIsDishModule && mDish != null) {
				shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://shareapp.example/dishes/" + mDish.getId())).setContentDescription(getResources().getString(R.string.share_dish_by_fb_content)).build();
				DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_dish", "facebook_dishID");
			}
			if (mShareDialog != null && shareLinkContent != null) {
				mShareDialog.show(shareLinkContent);
			}
		} else {
			Toast.makeText(getActivity(), 
					getResources().getString(R.string.share_error_fb_not_installed), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Second half of the Twitter, Pinterest and Tumblr shares. The intent arrives with its package
	 * already set, so it is started directly rather than through a chooser. The image is prepared
	 * as in share2Email, and onPostExecute adds the *_tw_content text for the item plus the image
	 * file when one was written.
	 */
	private void invokeShareByApp(final Intent intent) {
		(new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress(true);
			}

			@Override
			protected String doInBackground(Void... params) {
				Bitmap bitmap = null;
				if (mIsUserModule && mUser != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					bitmap = BitmapFactory.decodeResource(DaltenoApp.getInstance().getResources(), R.drawable.com_share_cover);
				}
				else if (mIsTopicModule && mCollection != null) {
					ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getTopicImageFetcher();
					if (imageFetcher != null) {
						ImageCache imageCache = imageFetcher.getImageCache();
						bitmap = imageCache.getBitmapFromDiskCache(ApiUtils.getImageUrl(mCollection.getCoverId(), "M"));
					}
				}
				else if (mIsDishModule && mDish != null) {
					ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getDishImageFetcher();
					if (imageFetcher != null) {
						ImageCache imageCache = imageFetcher.getImageCache();
						bitmap = imageCache.getBitmapFromDiskCache(mDish.getiUrl());
					}
				}
				
				// Save the image to a temporary file so it can be attached to the share intent. The
				// app's own context, since the fragment may be detached by now; without external
				// storage there is no cache dir and no attachment.
				File dir = DaltenoApp.getInstance().getExternalCacheDir();
				if (bitmap != null && dir != null) {
					String cacheDir = dir.getAbsolutePath();
					long curTime = System.currentTimeMillis();
					String path = cacheDir + File.separator + curTime + ".jpg";
					boolean succuss = Utils.saveBitmap2JPG(bitmap, path);
					if (succuss) {
						return path;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String path) {
				super.onPostExecute(path);
				LogUtil.d(FRAGMENT_TAG, "[onPostExecute] path = " + path);
				showProgress(false);
				// getResources() and startActivity need an attached fragment, so a detached one
				// drops the share.
				if (!isAdded()) {
					return;
				}
				// Pinterest and Tumblr shares use the *_tw_content text too, but only a Twitter share
				// is tracked under the twitter_* labels; there are none for the other apps.
				boolean isTwitter = intent.getPackage().toLowerCase().startsWith("com.twitter");
				if (mIsUserModule && mUser != null) {
					String originString = getResources().getString(R.string.share_user_by_tw_content);
					String formatString = String.format(originString, "http://shareapp.example/users/profile/" + mUser.getId());
					intent.putExtra(Intent.EXTRA_TEXT, formatString);
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					}
					if (isTwitter && mIsSelf) {
						DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "twitter_self");
					} else if (isTwitter) {
						DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_user_profile", "twitter_userID");
					}
				}
				else if (mIsTopicModule && mCollection != null) {
					String originString = getResources().getString(R.string.share_topic_by_tw_content);
					String formatString = String.format(originString, "http://shareapp.example/Topics/TopicInfo/" + mCollection.getId());
					intent.putExtra(Intent.EXTRA_TEXT, formatString);
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					}
					if (isTwitter) {
						DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_topic", "twitter_topicID");
					}
				}
				else if (mIsDishModule && mDish != null) {
					String originString = getResources().getString(R.string.share_dish_by_tw_content);
					String formatString = String.format(originString, "http://shareapp.example/dishes/" + mDish.getId());
					intent.putExtra(Intent.EXTRA_TEXT, formatString);
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					}
					if (isTwitter) {
						DaltenoApp.getInstance().sendTrackEvent("share_action", "sharing_dish", "twitter_dishID");
					}
				}
				// Starts the pinned app directly; its package came from queryIntentActivities, so
				// a matching activity existed when the button was tapped.
				startActivity(intent);
			}
			
		}).execute();
	}
	
	/**
	 * Shows or hides the one progress dialog, and does nothing once the activity is gone or
	 * finishing. Showing reuses the dialog and skips show() when it is already up, so overlapping
	 * tasks don't stack dialogs. Hiding dismisses the dialog only when it is showing.
	 */
	private void showProgress(boolean show) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (show) {
				if (mProgressDialog == null) {
					// Theme 0 lets the dialog take the context's default dialog theme.
					mProgressDialog = new ProgressDialog(getActivity(), 0);
				}
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}
}
