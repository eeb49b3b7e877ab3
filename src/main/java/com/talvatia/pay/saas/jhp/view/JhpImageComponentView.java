/*
 * Shows a component's single image through Glide, choosing fit or crop from its content and
 * clearing the request on detach.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.talvatia.pay.saas.model.DecorationData;

final class JhpImageComponentView extends ImageView {

    private final RequestManager glide;

    JhpImageComponentView(Context context) {
        super(context);
        glide = Glide.with(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * picShowType normal fits the whole image inside the view; any other or missing value crops to
     * fill.
     */
    void bind(DecorationData.Component component) {
        String showType = DecorationData.string(component.content, "picShowType");
        setScaleType("normal".equalsIgnoreCase(showType) ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
        String url = mediaUrl(component);
        glide.load(url)
                .dontAnimate()
                .into(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing cancels any pending load and frees the resource Glide holds for this view.
        glide.clear(this);
        super.onDetachedFromWindow();
    }

    /**
     * The first picture entry wins. Otherwise a content string is read under imageUrl, picUrl,
     * url, src or posterUrl.
     */
    static String mediaUrl(DecorationData.Component component) {
        if (!component.pictures.isEmpty()) {
            return component.pictures.get(0).picUrl;
        }
        return DecorationData.string(component.content, "imageUrl", "picUrl", "url", "src", "posterUrl");
    }
}
