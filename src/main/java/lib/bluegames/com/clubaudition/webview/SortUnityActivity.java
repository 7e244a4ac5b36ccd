package lib.bluegames.com.clubaudition.webview;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity activity that CustomUnityActivity builds on.
 */
public class SortUnityActivity extends UnityPlayerActivity
{
}
