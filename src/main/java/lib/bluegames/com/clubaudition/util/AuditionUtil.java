package lib.bluegames.com.clubaudition.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.garrifen.aum.CustomUnityActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * App signature and APK hash for the game's integrity checks, and the review prompt.
 */
public class AuditionUtil
{
    private static final String TAG = "BlueLIB";

    /**
     * The key hash of the app's first signing certificate: Base64, without line breaks, of its
     * SHA-1 digest. Null when the package can't be read.
     */
    public static String getSignature(Context context)
    {
        try
        {
            // Only the first signer is hashed; an empty array ends in the catch and null.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(signatures[0].toByteArray());
            // NO_WRAP keeps the result on one line: the 20 digest bytes make 28 Base64 characters.
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Log.e(TAG, "getSignature " + e.toString());
            return null;
        }
    }

    /**
     * The SHA-256 of the installed APK file, in lowercase hex. Null when the file can't be read.
     */
    public static String getApkHash(Context context)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(context.getPackageCodePath());
            try
            {
                // Streams 8 KB at a time, so the whole APK never sits in memory.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    md.update(buffer, 0, read);
                }
            }
            finally
            {
                // Closed even when a read fails; that exception then yields null.
                in.close();
            }

            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest())
            {
                // %02x pads each byte, so 0x0a gives 0a and the 32-byte digest always gives 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getApkHash " + e.toString());
            return null;
        }
    }

    /**
     * Shows the review dialog on the UI thread: confirm moves to the store, cancel doesn't. Both
     * report to the listener.
     */
    public static void OpenReviewPage(final Activity activity, final String html, final String confirm, final String cancel, final CustomUnityActivity listener)
    {
        // Callable from any thread; the dialog is built and shown on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(activity)
                        .setMessage(Html.fromHtml(html))
                        .setPositiveButton(confirm, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                listener.OpenPlayStore(true);
                            }
                        })
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                listener.OpenPlayStore(false);
                            }
                        })
                        .show();
            }
        });
    }
}
