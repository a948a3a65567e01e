package com.meldatia.app.iplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Base of the player screen: the measured display, view visibility and size helpers, messages and
 * the file path behind a Uri.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class BaseActivity extends Activity
{
    SharedPreferences prefs;
    Context context = this;
    /**
     * The real display size in pixels in the current orientation. screenUnit is the smaller of the
     * two, e.g. 1080 on a 2400x1080 screen.
     */
    int screenWidth;
    int screenHeight;
    int screenUnit;
    boolean videoLoaded = false;

    void measureDisplay (int widthOffset, int heightOffset)
    {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        screenWidth = size.x - widthOffset;
        screenHeight = size.y - heightOffset;
        screenUnit = Math.min(screenWidth, screenHeight);
    }

    void refreshWindow()
    {
        measureDisplay(0, 0);
    }

    boolean isLandscapeMode()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    void showViews (View... views)
    {
        for (View view : views) view.setVisibility(View.VISIBLE);
    }

    void hideViews (View... views)
    {
        for (View view : views) view.setVisibility(View.GONE);
    }

    void showViewIds (int... ids)
    {
        for (int id : ids) findViewById(id).setVisibility(View.VISIBLE);
    }

    void hideViewIds (int... ids)
    {
        for (int id : ids) findViewById(id).setVisibility(View.GONE);
    }

    boolean isViewVisible (View view)
    {
        return view.getVisibility() == View.VISIBLE;
    }

    boolean isViewIdVisible (int id)
    {
        return isViewVisible(findViewById(id));
    }

    /**
     * Changes the view's own layout params in place, so a caller holding them sees the new size.
     */
    void setViewSize (int width, int height, int margin, View view)
    {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        if (params instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams)params).setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
    }

    void setViewLayout (int width, int height, int margin, int viewId)
    {
        setViewSize(width, height, margin, findViewById(viewId));
    }

    void putInt (String key, int value)
    {
        prefs.edit().putInt(key, value).apply();
    }

    void showMessage (String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void showError (String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The path of a file: Uri, or the MediaStore path of a content: Uri; null when there is none.
     */
    static String getPathFromUri (Context context, Uri uri)
    {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;
        String[] projection = { MediaStore.MediaColumns.DATA };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
        catch (Exception ignore)
        {
        }
        return null;
    }
}
