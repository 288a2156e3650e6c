package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * video:&lt;address of the video&gt; plays the video in a video app.
 */
public class VideoProtocolHandler extends ProtocolHandler {

    public VideoProtocolHandler(Activity activity) {
        super(activity, "video:");
    }

    @Override
    protected Intent createIntent(String url) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url.substring("video:".length())), "video/*");
    }
}
