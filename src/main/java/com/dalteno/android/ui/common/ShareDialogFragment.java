/*
 * Presents a full-screen share sheet for one user profile, topic or dish, chosen by the module
 * string given to newInstance, and routes each button to a share path. onViewCreated derives the
 * module flags once. Every share method then takes the first branch whose flag is set and whose
 * object is non-null, in user, topic, dish order. Facebook shares go through the SDK ShareDialog
 * as a link, and SMS sends plain text through a chooser. Email, Twitter, Pinterest and Tumblr
 * first run an AsyncTask that writes a cover JPEG to the external cache and attach it when that
 * works. Report posts the dish id, when there is a dish, then closes the sheet and backs out of
 * the current screen.
 */
package com.dalteno.android.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.VolleyManager;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;
import com.dalteno.android.data.UserRsp;
import com.dalteno.android.ui.OnInteractionListener;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.ImageCache;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.Utils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is its own click listener, so all sheet buttons go through one switch. The module
 * flags and the three argument objects are the state that every share path reads.
 */
public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Log tag for every LogUtil message written by this class.
     */
    public static final String FRAGMENT_TAG = ShareDialogFragment.class.getSimpleName();

    /**
     * Bundle keys written by newInstance and read back in onCreate. Both sides must use the same
     * constants, or the fields come back null.
     */
    public static final String ARGG_KEY_FROM_MODULE = "args_from_module";
    public static final String ARGS_KEY_DISH = "args_dish";
    public static final String ARGS_KEY_USER = "args_user";
    public static final String ARGS_KEY_TOPIC = "args_topic";

    /**
     * Accepted module values, compared ignoring case in onViewCreated. MODULE_ME also counts as a
     * user module and additionally sets mIsSelf. Any other value sets no flag, so the share paths
     * then add no text, link or image.
     */
    public static final String MODULE_USER = "Share_User";
    public static final String MODULE_ME = "Share_Me";
    public static final String MODULE_DISH = "Share_Dish";
    public static final String MODULE_TOPIC = "Share_Topic";

    private String mShareModule;
    private Dish mDish;
    private UserRsp mUser;
    private Collection mCollection;

    /**
     * Set in onViewCreated rather than onCreate, so they hold their values only once the view
     * exists. That is enough, because onClick cannot fire earlier.
     */
    private boolean mIsUserModule;
    private boolean mIsSelf;
    private boolean mIsDishModule;
    private boolean mIsTopicModule;

    /**
     * Created in onViewCreated and reused for every Facebook tap. share2Facebook skips showing it
     * when it is null.
     */
    private ShareDialog mShareDialog;

    public OnInteractionListener mListener;

    /**
     * Created on the first showProgress(true) and reused by later shares from the same sheet.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Packs the module and the three objects into the arguments so they come back after the
     * fragment is recreated. Any object may be null, and only the one matching the module is used.
     * For example, newInstance(MODULE_DISH, dish, null, null) sends every share path into its dish
     * branch.
     */
    public static ShareDialogFragment newInstance(String fromModule, Dish dish,
            Collection collection, UserRsp user) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGG_KEY_FROM_MODULE, fromModule);
        args.putParcelable(ARGS_KEY_DISH, dish);
        args.putParcelable(ARGS_KEY_USER, user);
        args.putParcelable(ARGS_KEY_TOPIC, collection);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * setStyle must run before the dialog is built, which happens after onCreate, so the
     * full-screen no-title style is set here. The arguments are read first, so the fields are
     * ready before any view work starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mShareModule = getArguments().getString(ARGG_KEY_FROM_MODULE);
        mDish = getArguments().getParcelable(ARGS_KEY_DISH);
        mCollection = getArguments().getParcelable(ARGS_KEY_TOPIC);
        mUser = getArguments().getParcelable(ARGS_KEY_USER);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflated with attachToRoot false; the DialogFragment puts the view into its dialog itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        return inflator.inflate(R.layout.share_on, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Relies on the fragment being shown as a dialog, since getDialog() is null when it is
        // embedded as a plain fragment. The translucent black background lets the screen behind
        // the sheet show through.
        final Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.alpha60_black)));
        dialog.setCancelable(true);

        // Every share button and cancel route to onClick here. The report button is wired further
        // down, because user modules hide it instead.
        view.findViewById(R.id.share_on_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.share_on_facebook).setOnClickListener(this);
        view.findViewById(R.id.share_on_twitter).setOnClickListener(this);
        view.findViewById(R.id.share_on_pinterest).setOnClickListener(this);
        view.findViewById(R.id.share_on_tumblr).setOnClickListener(this);
        view.findViewById(R.id.share_on_text).setOnClickListener(this);
        view.findViewById(R.id.share_on_mail).setOnClickListener(this);

        // MODULE_ME sets both this flag and mIsSelf, so a self share takes the user branches and
        // differs only in its tracking label. The isEmpty check keeps a null module from throwing
        // on equalsIgnoreCase.
        mIsUserModule = !TextUtils.isEmpty(mShareModule)
                && (mShareModule.equalsIgnoreCase(MODULE_USER) || mShareModule
                        .equalsIgnoreCase(MODULE_ME));
        mIsSelf = !TextUtils.isEmpty(mShareModule) && mShareModule.equalsIgnoreCase(MODULE_ME);

        mIsTopicModule = !TextUtils.isEmpty(mShareModule)
                && mShareModule.equalsIgnoreCase(MODULE_TOPIC);

        mIsDishModule = !TextUtils.isEmpty(mShareModule)
                && mShareModule.equalsIgnoreCase(MODULE_DISH);

        // Users cannot be reported, only posts
        if (mIsUserModule) {
            view.findViewById(R.id.share_on_report).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.share_on_report).setOnClickListener(this);
        }

        // Bound to the fragment rather than the activity. It has to exist before any Facebook tap,
        // and this method runs before any click can arrive.
        mShareDialog = new ShareDialog(this);

    }

    /**
     * Dispatches on the view id. The report id only arrives for non-user modules, because the
     * button is hidden otherwise. Cancel uses dismissAllowingStateLoss, so a tap after the state
     * has been saved does not throw.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_on_facebook:
                share2Facebook();
                break;

            case R.id.share_on_twitter:
                share2Twitter();
                break;

            case R.id.share_on_pinterest:
                share2Pinterest();
                break;

            case R.id.share_on_tumblr:
                share2Tumblr();
                break;

            case R.id.share_on_text:
                share2SMS();
                break;

            case R.id.share_on_mail:
                share2Email();
                break;

            case R.id.share_on_report:
                showReportDialog();
                break;

            case R.id.share_on_cancel_btn:
                dismissAllowingStateLoss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for confirmation in a plain AlertDialog over the activity. Both buttons close the share
     * sheet, and only the positive one goes on to doReport, which also leaves the current screen.
     */
    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.report_dialog_message))
                .setPositiveButton(R.string.share_on_report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShareDialogFragment.this.dismiss();
                        doReport();
                    }
                }).setNeutralButton(R.string.report_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShareDialogFragment.this.dismiss();
                    }
                }).show();
    }

    /**
     * The POST is queued and the sheet closes at once. Responses and errors are only logged, so
     * the user never sees whether the report succeeded. Without a dish nothing is sent, but the
     * sheet still closes and back is still pressed.
     */
    private void doReport() {
        if (mDish != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            // The JSON body holds a single field, id, set to the dish id.
            params.put("id", mDish.getId());
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    ApiUtils.API_SEND_REPORT_POST, new JSONObject(params),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtil.d(FRAGMENT_TAG, "[onResponse] response = " + response);

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil.d(FRAGMENT_TAG, "[onErrorResponse] error = " + error);
                        }
                    }) {

                // Each request uses the DataManager token first. When that token is null or empty,
                // the one saved in PrefUtils is sent instead. Either way the header value is
                // Bearer followed by a space and the token.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
                        params.put("Authorization", "Bearer " + PrefUtils.getToken());
                    } else {
                        params.put("Authorization", "Bearer " + DataManager.getInstance().getToken());
                    }
                    return params;
                }
            };

            // Queued on the application-wide queue with the app context, so the request does not
            // depend on this fragment, which is dismissed on the next line.
            VolleyManager.getInstance(DaltenoApp.getInstance()).addToRequestQueue(jsonObjRequest);
        }
        // Runs whether or not a dish existed. onBackPressed then leaves the screen under the
        // sheet, and it is skipped when the fragment is already detached.
        dismissAllowingStateLoss();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    protected void share2Email() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work. onPostExecute closes the
                // progress dialog before anything else, even when the fragment has since been
                // detached.
                showProgress(true);
            }

            @Override
            protected String doInBackground(Void... params) {
                // For users, the attachment is always the bundled cover drawable decoded from app
                // resources, not a picture of that user.
                Bitmap bitmap = null;
                if (mIsUserModule && mUser != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    bitmap = BitmapFactory.decodeResource(DaltenoApp.getInstance().getResources(),
                            R.drawable.com_share_cover);
                } else if (mIsTopicModule && mCollection != null) {
                    ImageFetcher imageFetcher = ImageLoaderMgr
                            .getInstance().getTopicImageFetcher();
                    if (imageFetcher != null) {
                        ImageCache imageCache = imageFetcher.getImageCache();
                        // Topic covers are looked up by the URL ApiUtils builds from the cover id
                        // with "M". Dishes by their "L" preset URL. Only the disk cache is
                        // checked, so an image never loaded before yields no attachment.
                        bitmap = imageCache.getBitmapFromDiskCache(
                                ApiUtils.getImageUrl(mCollection.getCoverId(), "M"));
                    }
                } else if (mIsDishModule && mDish != null) {
                    ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getDishImageFetcher();
                    if (imageFetcher != null) {
                        ImageCache imageCache = imageFetcher.getImageCache();
                        bitmap = imageCache.getBitmapFromDiskCache(ApiUtils.getPresetImageUrl(mDish.getiUrl(), "L"));
                    }
                }

                // The app's own context, since the sheet may be detached by now; without external
                // storage there is no cache dir and no attachment.
                File dir = DaltenoApp.getInstance().getExternalCacheDir();
                if (bitmap != null && dir != null) {
                    String cacheDir = dir.getAbsolutePath();
                    long curTime = System.currentTimeMillis();
                    // The file is named after the current time in milliseconds. For example, a
                    // time of 123456789 gives the path of the external cache dir, a separator,
                    // then 123456789.jpg.
                    String s = cacheDir + File.separator + curTime + ".jpg";
                    // A false result from saveBitmap2JPG falls through to the null return below.
                    boolean succuss = Utils.saveBitmap2JPG(bitmap, s);
                    if (succuss) {
                        return s;
                    }
                }

                // Null means there is no bitmap, no cache dir or the JPEG write failed. The caller
                // then sends text without an attachment.
                return null;
            }

            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);
                LogUtil.d(FRAGMENT_TAG, "[onPostExecute] path = " + path);
                showProgress(false);
                // A sheet dismissed while the image was prepared has no resources to share with.
                if (!isAdded()) {
                    return;
                }
                // The branches follow the same order as doInBackground, so the text always matches
                // the image chosen there. Each branch formats its string resource with the
                // object's page address and adds the stream only when a path came back.
                if (mIsUserModule && mUser != null) {
                    String originString = getResources().getString(R.string.share_user_by_email_content);
                    String formatString = String.format(originString, "http://foodshare.example/users/profile/" + mUser.getId());
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.share_user_by_email_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, formatString);
                    if (!TextUtils.isEmpty(path)) {
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(path)));
                    }
                    // mIsSelf picks only the tracking label; self and other users get the same
                    // subject and text.
                    if (mIsSelf) {
                        DaltenoApp.getInstance().sendTrackEvent("share_action",
                                "sharing_user_profile", "email_self");
                    } else {
                        DaltenoApp.getInstance().sendTrackEvent("share_action",
                                "sharing_user_profile", "email_userID");
                    }
                } else if (mIsTopicModule && mCollection != null) {
                    String originString = getResources().getString(R.string.share_topic_by_email_content);
                    String formatString = String.format(originString, "http://foodshare.example/Topics/TopicInfo/" + mCollection.getId());
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.share_topic_by_email_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, formatString);
                    if (!TextUtils.isEmpty(path)) {
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(path)));
                    }
                    DaltenoApp.getInstance().sendTrackEvent("share_action",
                            "sharing_topic", "email_topicID");
                } else if (mIsDishModule && mDish != null) {
                    String originString = getResources().getString(R.string.share_dish_by_email_content);
                    String formatString = String.format(originString, "http://foodshare.example/dishes/" + mDish.getId());
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.share_dish_by_email_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, formatString);
                    if (!TextUtils.isEmpty(path)) {
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(path)));
                    }
                    DaltenoApp.getInstance().sendTrackEvent("share_action",
                            "sharing_dish", "email_dishID");
                }
                // The chooser opens even when no branch matched, and then the intent carries no
                // subject or text.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_on_title)));
            }

        }.execute();
    }

    /**
     * Runs straight on the main thread, because only text/plain is sent and no image is prepared.
     * The chooser lists every app that accepts plain text, not only messaging apps. With no
     * matching module the intent still opens, just without text.
     */
    protected void share2SMS() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (mIsUserModule && mUser != null) {
            String originString = getResources().getString(R.string.share_user_by_sms_content);
            String formatString = String.format(originString, "http://foodshare.example/users/profile/" + mUser.getId());
            intent.putExtra(Intent.EXTRA_TEXT, formatString);
            if (mIsSelf) {
                DaltenoApp.getInstance().sendTrackEvent("share_action",
                        "sharing_user_profile", "sms_self");
            } else {
                DaltenoApp.getInstance().sendTrackEvent("share_action",
                        "sharing_user_profile", "sms_userID");
            }

        } else if (mIsTopicModule && mCollection != null) {
            String originString = getResources().getString(R.string.share_topic_by_sms_content);
            String formatString = String.format(originString, "http://foodshare.example/Topics/TopicInfo/" + mCollection.getId());
            intent.putExtra(Intent.EXTRA_TEXT, formatString);
            DaltenoApp.getInstance().sendTrackEvent("share_action",
                    "sharing_topic", "sms_topicID");
        } else if (mIsDishModule && mDish != null) {
            String originString = getResources().getString(R.string.share_dish_by_sms_content);
            String formatString = String.format(originString, "http://foodshare.example/dishes/" + mDish.getId());
            intent.putExtra(Intent.EXTRA_TEXT, formatString);
            DaltenoApp.getInstance().sendTrackEvent("share_action",
                    "sharing_dish", "sms_dishID");
        }
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_on_title)));
    }

    private void share2Twitter() {
        boolean findTwitterApp = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(
                intent, 0);
        for (ResolveInfo info : matches) {
            // Prefix match means any package under com.twitter qualifies, and the first one listed
            // wins.
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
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
     * Same lookup as share2Twitter with a com.pinterest prefix. invokeShareByApp later sees that
     * the pinned package is not Twitter, so no tracking event is sent.
     */
    private void share2Pinterest() {
        boolean findPinterestApp = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(
                intent, 0);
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
     * Same lookup as share2Twitter with a com.tumblr prefix. It reaches the same shared text and
     * attachment path as Twitter and Pinterest.
     */
    private void share2Tumblr() {
        boolean findTumblrApp = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(
                intent, 0);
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
     * canShow decides whether the SDK can present link content at all; when it cannot, a
     * not-installed toast appears. No image is prepared here: the shared content is only the page
     * address and a description string from resources.
     */
    private void share2Facebook() {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent shareLinkContent = null;

            if (mIsUserModule && mUser != null) {
                shareLinkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://foodshare.example/users/profile/" + mUser.getId()))
                        .setContentDescription(getResources().getString(R.string.share_user_by_fb_content)).build();
                if (mIsSelf) {
                    // The tracking event is sent while the content is built, before the dialog
                    // opens, so it counts taps rather than finished posts.
                    DaltenoApp.getInstance().sendTrackEvent("share_action",
                            "sharing_user_profile", "facebook_self");
                } else {
                    DaltenoApp.getInstance().sendTrackEvent("share_action",
                            "sharing_user_profile", "facebook_userID");
                }

            } else if (mIsTopicModule && mCollection != null) {
                shareLinkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://foodshare.example/Topics/TopicInfo/" + mCollection.getId()))
                        .setContentDescription(getResources().getString(R.string.share_topic_by_fb_content)).build();
                DaltenoApp.getInstance().sendTrackEvent("share_action",
                        "sharing_topic", "facebook_topicID");
            } else if (mIsDishModule && mDish != null) {
                shareLinkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://foodshare.example/dishes/" + mDish.getId()))
                        .setContentDescription(getResources().getString(R.string.share_dish_by_fb_content)).build();
                DaltenoApp.getInstance().sendTrackEvent("share_action",
                        "sharing_dish", "facebook_dishID");
            }

            // shareLinkContent stays null when no module flag matched, and then nothing is shown
            // and nothing is tracked.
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
     * Used by the Twitter, Pinterest and Tumblr paths. The intent must already have its package
     * set, because onPostExecute calls getPackage() on it to pick the tracking label. It prepares
     * the same attachment as share2Email, then starts the pinned app directly, with no chooser.
     */
    private void invokeShareByApp(final Intent intent) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress(true);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Same image choice and JPEG write as the task in share2Email. The text branches
                // below assume this same user, topic, dish order, so change both places together.
                Bitmap bitmap = null;
                if (mIsUserModule && mUser != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    bitmap = BitmapFactory.decodeResource(DaltenoApp.getInstance().getResources(),
                            R.drawable.com_share_cover);
                } else if (mIsTopicModule && mCollection != null) {
                    ImageFetcher imageFetcher = ImageLoaderMgr
                            .getInstance().getTopicImageFetcher();
                    if (imageFetcher != null) {
                        ImageCache imageCache = imageFetcher.getImageCache();
                        bitmap = imageCache.getBitmapFromDiskCache(ApiUtils.getImageUrl(mCollection
                                .getCoverId(), "M"));
                    }
                } else if (mIsDishModule && mDish != null) {
                    ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getDishImageFetcher();
                    if (imageFetcher != null) {
                        ImageCache imageCache = imageFetcher.getImageCache();
                        bitmap = imageCache.getBitmapFromDiskCache(ApiUtils.getPresetImageUrl(mDish.getiUrl(), "L"));
                    }
                }

                // The app's own context is used because the fragment may be detached by now.
                // Without external storage there is no cache dir, and the share goes out with no
                // image.
                File dir = DaltenoApp.getInstance().getExternalCacheDir();
                if (bitmap != null && dir != null) {
                    String cacheDir = dir.getAbsolutePath();
                    long curTime = System.currentTimeMillis();
                    String s = cacheDir + File.separator + curTime + ".jpg";
                    boolean succuss = Utils.saveBitmap2JPG(bitmap, s);
                    if (succuss) {
                        return s;
                    }
                }

                // Null means no bitmap, no cache dir or a failed write; the share then carries
                // text only.
                return null;
            }

            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);
                LogUtil.d(FRAGMENT_TAG, "[onPostExecute] path = " + path);
                showProgress(false);
                if (!isAdded()) {
                    return;
                }
                // Pinterest and Tumblr shares use this text too, but only a Twitter share is
                // tracked under the twitter labels; there are none for the other apps.
                boolean isTwitter = intent.getPackage().toLowerCase().startsWith("com.twitter");
                if (mIsUserModule && mUser != null) {
                    String originString = getResources().getString(R.string.share_user_by_tw_content);
                    String formatString = String.format(originString, "http://foodshare.example/users/profile/" + mUser.getId());
                    intent.putExtra(Intent.EXTRA_TEXT, formatString);
                    if (!TextUtils.isEmpty(path)) {
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(path)));
                    }
                    if (isTwitter && mIsSelf) {
                        DaltenoApp.getInstance().sendTrackEvent("share_action",
                                "sharing_user_profile", "twitter_self");
                    } else if (isTwitter) {
                        DaltenoApp.getInstance().sendTrackEvent("share_action",
                                "sharing_user_profile", "twitter_userID");
                    }
                } else if (mIsTopicModule && mCollection != null) {
                    String originString = getResources().getString(R.string.share_topic_by_tw_content);
                    String formatString = String.format(originString, "http://foodshare.example/Topics/TopicInfo/" + mCollection.getId());
                    intent.putExtra(Intent.EXTRA_TEXT, formatString);
                    if (!TextUtils.isEmpty(path)) {
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(path)));
                    }
                    if (isTwitter) {
                        DaltenoApp.getInstance().sendTrackEvent("share_action",
                                "sharing_topic", "twitter_topicID");
                    }
                } else if (mIsDishModule && mDish != null) {
                    String originString = getResources().getString(R.string.share_dish_by_tw_content);
                    String formatString = String.format(originString, "http://foodshare.example/dishes/" + mDish.getId());
                    intent.putExtra(Intent.EXTRA_TEXT, formatString);
                    if (!TextUtils.isEmpty(path)) {
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(path)));
                    }
                    if (isTwitter) {
                        DaltenoApp.getInstance().sendTrackEvent("share_action",
                                "sharing_dish", "twitter_dishID");
                    }
                }
                // Goes straight to the pinned package, so the user lands in that app without
                // picking one.
                startActivity(intent);
            }

        }.execute();
    }

    /**
     * Does nothing when the fragment has no activity or the activity is finishing, so a late
     * onPostExecute cannot touch a dead window. A second show(true) keeps the one dialog on
     * screen, and show(false) with no dialog does nothing.
     */
    private void showProgress(boolean show) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (show) {
            if (mProgressDialog == null) {
                // Theme id 0 lets ProgressDialog fall back to the context's default dialog theme.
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
