/*
 * Fills one chat message row from plain values: body text, a seconds-based timestamp shown as
 * relative time, a sender name, a Picasso-loaded image with rounded corners, or a linked-message
 * preview built from a payload. Each setter finds its own child view by id, and most skip the work
 * when that view is absent, so one class can serve layouts that hold only some of these children.
 * setLinked writes to the same text and image views that setText and setImage use, so whichever
 * runs last decides what they show. setLinked also makes the whole row clickable, opening the path
 * carried in the payload.
 */
package com.melvovio.app.modules.pubnub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.westpac2017600000078.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.melvovio.app.modules.pubnub.PubnubUtil;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UI;

public class ChatMessageView extends RelativeLayout{
    public ChatMessageView(Context context) {
        super(context);
    }

    public ChatMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null or empty text hides the text view instead of leaving a blank line; unlike the other
     * setters there is no null check on the view, so the layout must contain R.id.text.
     */
    public void setText(String text){
        if(text != null && !text.equals("")) {
            findViewById(R.id.text).setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.text)).setText(text);
        }else{
            findViewById(R.id.text).setVisibility(GONE);
        }
    }

    public void setTime(String timestamp){
        // Null becomes "" so that parsing below fails into the catch and an empty label is shown.
        if(timestamp == null) timestamp = "";
        try {
            // The value is seconds, possibly fractional: "12.5" becomes 12500 ms before it reaches
            // Dateparser. If parsing fails, the raw string is displayed unchanged.
            double d = Double.valueOf(timestamp) * 1000;
            long lastMessageTimestamp = new Double(d).longValue();
            timestamp = Dateparser.getTimeAgo(lastMessageTimestamp, getContext());
        }catch(Exception e){
            e.printStackTrace();
        }

        TextView tv = ((TextView)findViewById(com.melvovio.westpac2017600000078.R.id.timestamp));
        if(tv != null)tv.setText(timestamp);
    }

    public void setImage(String img, boolean fullScreen){
        ImageView iv = ((ImageView)findViewById(R.id.image));
        if(iv != null){
            if(img != null && !img.equals("")) {
                // The default box is 600 by 600; full screen replaces only the width with the
                // display width, so the height stays 600. Picasso resizes to exactly these sizes,
                // so the source aspect ratio is not kept.
                int w = 600;
                int h = 600;

                if(fullScreen){
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);
                    w = outMetrics.widthPixels;
                }

                Picasso.with(getContext())
                        .load(img)
                        .resize(w, h)
                        .transform(new RoundedTransformation(8, 0))
                        .into(iv);
            }else {
                iv.setVisibility(GONE);
            }
        }
    }

    /**
     * A null or empty name leaves the sender view as it was; a given name is tinted with the
     * navbarColor setting.
     */
    public void setSender(String name){
        if(name != null && !name.equals("")) {
            TextView tv = ((TextView)findViewById(com.melvovio.westpac2017600000078.R.id.sender));
            if(tv != null) {
                tv.setText(name);
                tv.setTextColor(LO.getLo("navbarColor"));
            }
        }
    }

    /**
     * The full payload is parsed by LinkedMessageObject for title, subtitle, image and icon, while
     * the "path:"-stripped copy is kept only for navigation on click. Own messages tint the title,
     * subtitle and icon with navigationColor; other messages keep the default text color and tint
     * the icon with navbarColor.
     */
    public void setLinked(final FragmentActivity activity, String payload, boolean ownMessage){
        if(payload != null) {
            // String.replace removes every occurrence, so "path:/a/b" becomes "/a/b".
            final String messagepayload = payload.replace("path:", "");
            if (activity != null) {
                PubnubUtil.LinkedMessageObject lmo = new PubnubUtil.LinkedMessageObject(activity, payload);

                TextView tv = ((TextView) findViewById(com.melvovio.westpac2017600000078.R.id.text_bold));
                if (tv != null) {
                    tv.setText(lmo.title);
                    if (ownMessage) tv.setTextColor(LO.getLo("navigationColor"));
                }

                TextView tv2 = ((TextView) findViewById(R.id.text));
                if (tv2 != null) {
                    tv2.setText(lmo.subtitle);
                    tv2.setVisibility(VISIBLE);
                    if (ownMessage) tv2.setTextColor(LO.getLo("navigationColor"));
                }

                ImageView iv = (ImageView) findViewById(R.id.image);
                if (iv != null) {
                    if (lmo.imageurl != null && !lmo.imageurl.equals("")) {
                        Picasso.with(activity)
                                .load(lmo.imageurl)
                                .resize(100, 100)
                                .centerCrop()
                                .into(iv);
                    } else {
                        // Without an image URL, the image is hidden and initials from the title
                        // are shown instead, except for session-type modules. moduleTypeId must be
                        // non-null here because equals is called on it.
                        iv.setVisibility(View.GONE);
                        if (!lmo.moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SESSIONS))) {
                            StringUtil.setInitials(this, com.melvovio.westpac2017600000078.R.id.initial, lmo.title);
                        }
                    }
                }

                ImageView icon = (ImageView) findViewById(R.id.icon);
                if (icon != null) {
                    if(ownMessage) {
                        icon.setBackgroundDrawable(UI.getColorOverlay(activity, lmo.iconId, LO.getLo("navigationColor")));
                    }else{
                        icon.setBackgroundDrawable(UI.getColorOverlay(activity, lmo.iconId, LO.getLo("navbarColor")));
                    }
                }

                // The listener captures the activity and the stripped path; nothing opens when
                // PathHelper cannot resolve the path.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            Navigation.NavigationObject navObj = PathHelper.getNavigationObject(activity, messagepayload);
                            if (navObj != null)
                                Navigation.open(activity, navObj.intent, navObj.clazz, navObj.title);
                        }
                    }
                });
            }
        }
    }

    /**
     * Draws the source through a clamped BitmapShader into a new ARGB_8888 bitmap of the same
     * size, filling only a rounded rectangle inset by margin, so the pixels outside the corners
     * stay transparent.
     */
    private class RoundedTransformation implements Transformation {
        private final int radius;
        private final int margin;

        // radius and margin are in pixels
        public RoundedTransformation(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

            // Picasso expects the source to be recycled when a different bitmap is returned;
            // output is always newly created here, so this branch always runs.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            // The key is constant, so Picasso's cache does not tell apart instances with different
            // radius or margin values.
            return "Rounded";
        }
    }
}
