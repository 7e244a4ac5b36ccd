/*
 * Extends the Unity host activity with entry points that Unity calls to open photo screens, share
 * store links, show a review prompt and read app signature data. Results travel back to Unity
 * through UnityPlayer.UnitySendMessage, aimed at a game object and method name that Unity supplies
 * beforehand. Two pairs of fields hold those targets: one pair for activity results and one for
 * the review flow. SetListener must run before any activity result arrives, and openReviewPopup
 * before OpenPlayStore, or the message goes to whatever target is stored at that moment.
 */
package com.garrifen.aum;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lib.bluegames.com.clubaudition.iap.IAPManager;
import lib.bluegames.com.clubaudition.photo.PhotoActivity;
import lib.bluegames.com.clubaudition.photo.ProfileActivity;
import lib.bluegames.com.clubaudition.util.AuditionUtil;
import lib.bluegames.com.clubaudition.webview.SortUnityActivity;

public class CustomUnityActivity extends SortUnityActivity implements Serializable
{
    private static final String TAG = "BlueLIB";

    /**
     * Unity target for every activity result, set by SetListener.
     */
    private String _passUnityToObj;
    private String _passUnityToMethod;

    /**
     * Unity target for the review answer, set by openReviewPopup and read by OpenPlayStore.
     */
    private String _reviewUnityToObj;
    private String _reviewUnityToMethod;

    public void SetListener(String passObjName,String passMethodName)
    {
        _passUnityToObj = passObjName;
        _passUnityToMethod = passMethodName;


    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Purchase
        IAPManager.GetInstance().SetActivitiy(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Purchase results are passed on only when the manager reports itself able to handle them;
        // every result still reaches Unity below.
        if (IAPManager.GetInstance().Isable())
        {
            IAPManager.GetInstance().OnActivityResult(requestCode, resultCode, data);
        }

        // Payload is "requestCode|resultCode"; for example, request 1001 finishing with RESULT_OK
        // (-1) sends "1001|-1".
        UnityPlayer.UnitySendMessage(_passUnityToObj, _passUnityToMethod, String.valueOf(requestCode) + "|" + String.valueOf(resultCode));

        super.onActivityResult(requestCode, resultCode, data);
    }



    public String GetGalleryPath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

    }



    public void openPhotoView()
    {
        Intent intent = new Intent(this, PhotoActivity.class);
        UnityPlayer.currentActivity.startActivity(intent);

    }

    /**
     * The extras carry the Unity callback target plus a mode string, "camera" here and "album" in
     * openAlbum; the two methods differ only in that mode.
     */
    public void openCamera(String passObjName, String passMethodName)
    {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("ObjectName", passObjName);
        intent.putExtra("FunctionName", passMethodName);
        intent.putExtra("CallMethod", "camera");

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void openAlbum(String passObjName, String passMethodName)
    {
        Log.d("openAlbum", "openAlbum start");
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("ObjectName", passObjName);
        intent.putExtra("FunctionName", passMethodName);
        intent.putExtra("CallMethod", "album");

        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Builds one send intent per supported app, each found by a name fragment, and offers all that
     * are installed in a single chooser.
     */
    public void sharedIntentView()
    {
        final String subject = getString(R.string.shared_main_title);
        final String androidLink = getAosAppLink();
        final String iosLink = getIosAppLink();

        List<Intent> targetSharedIntents = new ArrayList<Intent>();

        // add kakao
        Intent kakaoIntent = getShareIntent("com.kakao.talk", subject, androidLink, iosLink);
        if (kakaoIntent != null) {
            targetSharedIntents.add(kakaoIntent);
        }

        // add line
        Intent lineIntent = getShareIntent("naver.line", subject, androidLink, iosLink);
        if (lineIntent != null) {
            targetSharedIntents.add(lineIntent);
        }

        // add instagram
        Intent instaIntent = getShareIntent("instagram", subject, androidLink, iosLink);
        if (instaIntent != null) {
            targetSharedIntents.add(instaIntent);
        }

        // add facebook
        Intent fbIntent = getShareIntent("facebook", subject, androidLink, iosLink);
        if (fbIntent != null) {
            targetSharedIntents.add(fbIntent);
        }

        // add twitter
        Intent twIntent = getShareIntent("twitter", subject, androidLink, iosLink);
        if (twIntent != null) {
            targetSharedIntents.add(twIntent);
        }

        // add Google + social app
        Intent gPlusIntent = getShareIntent("com.google.android.apps.plus", subject, androidLink, iosLink);
        if (gPlusIntent != null) {
            targetSharedIntents.add(gPlusIntent);
        }

        // add gmail app
        Intent gMailIntent = getShareIntent("gmail", subject, androidLink, iosLink);
        if (gMailIntent != null) {
            targetSharedIntents.add(gMailIntent);
        }

        // none of the share apps is installed
        if (targetSharedIntents.isEmpty())
        {
            return;
        }

        // the first app opens the chooser
        Intent firstIntent = targetSharedIntents.remove(0);
        String savedTitle = getString(R.string.shared_main_title);
        Intent openInChooser = Intent.createChooser(firstIntent, savedTitle);

        // Add the rest of the apps
        Intent[] remainShareIntents = targetSharedIntents.toArray(new Intent[] {});
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, remainShareIntents);
        this.startActivity(openInChooser);
    }

    /**
     * Returns a text/plain ACTION_SEND intent pinned to the first installed handler whose package
     * or activity class name, lowercased, contains the type fragment, or null when none matches.
     * The fragment is not lowercased, so it must already be lowercase; "twitter" matches a package
     * containing "twitter".
     */
    private Intent getShareIntent(String type, String subject, String androidLink , String iosLink)
    {
        boolean found = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
                share, 0);
        System.out.println("resinfo: " + resInfo);

        if (!resInfo.isEmpty())
        {
            for (ResolveInfo info : resInfo)
            {
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type))
                {

                    String androidStr = "- Andoid";
                    String iosStr = "- IOS";

                    share.putExtra(Intent.EXTRA_SUBJECT, subject + "\n");
                    share.putExtra(Intent.EXTRA_TEXT, androidStr + "\n" + androidLink + "\n" + iosStr + "\n" + iosLink);
                    // Pinning the package sends the intent straight to that app instead of opening
                    // a system chooser.
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                return null;
            }

            return share;
        }
        return null;
    }



    public String getSignature()
    {
        return AuditionUtil.getSignature(this.getApplicationContext());
    }

    public String getApkHash()
    {
        return AuditionUtil.getApkHash(this);
    }

    public void openReviewPopup(String passObjName, String passMethodName)
    {
        _reviewUnityToObj = passObjName;
        _reviewUnityToMethod = passMethodName;

        // The message is HTML, with both description strings in bold and separated by line breaks.
        AuditionUtil.OpenReviewPage(UnityPlayer.currentActivity, "<br /><strong>" + getString(R.string.review_desc1) + "<br /><br />" + getString(R.string.review_desc2) + "<br /></strong>", getString(R.string.review_confirm), getString(R.string.review_cancel), this);

    }


    /**
     * Opens the store page only when isMove is true; in both cases Unity gets "y" or "n" at the
     * target stored by openReviewPopup.
     */
    public void OpenPlayStore(boolean isMove)
    {
        if(isMove)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketLink()));
            UnityPlayer.currentActivity.startActivity(intent);
        }

        UnityPlayer.UnitySendMessage(_reviewUnityToObj, _reviewUnityToMethod, isMove ? "y" : "n");
    }

    public String getMarketLink()
    {
        // The market scheme opens the store app; getAosAppLink gives the web form of the same
        // page, used as text when sharing.
        return "market://details?id=" + UnityPlayer.currentActivity.getApplicationContext().getPackageName();
    }

    public String getAosAppLink()
    {
        return "https://play.google.com/store/apps/details?id=" + UnityPlayer.currentActivity.getApplicationContext().getPackageName();
    }

    public String getIosAppLink()
    {
        return "https://apps.apple.com/app/id1468233362";
    }

}
