// Stand-in for the ShareSDK one-key share, which no registry serves: only the members this app
// calls. The share services themselves are not rebuilt: show() hands the share to the system
// share chooser.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Collects what to share through its setters, then show(Context) opens the system chooser for an
 * ACTION_SEND Intent: EXTRA_SUBJECT and EXTRA_TITLE are the title, EXTRA_TEXT is the text (with the
 * url appended after a space when the text doesn't already contain it). If a view was set and has
 * a size, it is drawn into a PNG file, "share_image.png" in the external cache dir (or the cache
 * dir), sent as EXTRA_STREAM with type image/png; otherwise the type is text/plain.
 * <p>
 * The notification, title url, image url, site and site url are kept but not sent: the chooser
 * shows no notification, and ACTION_SEND has no place for the others (a remote image can't be
 * attached as a stream).
 */
public class OnekeyShare {
    private static final String IMAGE_FILE_NAME = "share_image.png";

    private int mNotificationIcon;
    private String mNotificationTitle;
    private String mTitle;
    private String mTitleUrl;
    private String mText;
    private String mImageUrl;
    private String mUrl;
    private String mSite;
    private String mSiteUrl;
    private View mViewToShare;

    public void setNotification(int icon, String title) {
        mNotificationIcon = icon;
        mNotificationTitle = title;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setSite(String site) {
        mSite = site;
    }

    public void setSiteUrl(String siteUrl) {
        mSiteUrl = siteUrl;
    }

    /**
     * A view whose current picture is shared as the image.
     */
    public void setViewToShare(View view) {
        mViewToShare = view;
    }

    /**
     * Opens the system share chooser (as a new task, so any context will do).
     */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        if (mTitle != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            send.putExtra(Intent.EXTRA_TITLE, mTitle);
        }
        String text = mText;
        if (mUrl != null && mUrl.length() > 0 && (text == null || !text.contains(mUrl))) {
            text = text == null || text.length() == 0 ? mUrl : text + " " + mUrl;
        }
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        File image = writeViewImage(context);
        if (image != null) {
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, mTitle);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Draws the view to share into the image file.
     *
     * @return the file, or null when there is no view, it has no size yet, or writing failed
     */
    private File writeViewImage(Context context) {
        if (mViewToShare == null || mViewToShare.getWidth() <= 0 || mViewToShare.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mViewToShare.getWidth(), mViewToShare.getHeight(),
                Bitmap.Config.ARGB_8888);
        mViewToShare.draw(new Canvas(bitmap));
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir()
                : context.getCacheDir();
        File file = new File(dir, IMAGE_FILE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file : null;
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the file is complete or already given up
                }
            }
        }
    }
}
