/*
 * Lets Picasso load thumbnails for request URIs whose scheme is "video": canHandleRequest accepts
 * only those, and load builds a mini-kind thumbnail from the URI path with ThumbnailUtils and
 * reports it as loaded from disk.
 */
package com.soltavo.you;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {
    public static String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // A URI without a scheme yields null, which compares unequal, so such requests are
        // declined.
        return SCHEME_VIDEO.equals(scheme);
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
