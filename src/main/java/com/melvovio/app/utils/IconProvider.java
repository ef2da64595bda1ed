/*
 * Supplies map cluster markers. Each icon is a copy of the cluster drawable with the marker count
 * drawn in its centre in white bold 18 dp text, anchored at its middle over the cluster position.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.westpac2017600000078.R;

import pl.mg6.android.maps.extensions.ClusteringSettings;

public class IconProvider implements ClusteringSettings.IconDataProvider {
    Context context;
    Bitmap base;
    int five;

    public IconProvider(Context ctx){
        this.context = ctx;
        base = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.cluster)).getBitmap();
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        five = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        // paint is set up by its field initialiser, which runs before this constructor body, so it
        // is not null here.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(px);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setARGB(255, 255, 255, 255);
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public MarkerOptions getIconData(int markersCount) {
        // Drawing goes on a mutable copy so that the shared base bitmap keeps no earlier counts.
        Bitmap marker = base.copy(Bitmap.Config.ARGB_8888, true);
        // draw number on it
        Canvas canvas = new Canvas(marker);
        float x = canvas.getWidth() / 2;
        // This baseline centres the text vertically: ascent is negative, so with ascent -14 and
        // descent 4 the baseline sits 5 px below the middle.
        float y = (int)((canvas.getHeight() / 2 - ((paint.descent() + paint.ascent()) / 2)));
        canvas.drawText(String.valueOf(markersCount), x, y, paint);
        // create descriptor
        MarkerOptions opt = new MarkerOptions().anchor(.5f, .5f);
        BitmapDescriptor descr = BitmapDescriptorFactory.fromBitmap(marker);
        return opt.icon(descr);
    }
}
