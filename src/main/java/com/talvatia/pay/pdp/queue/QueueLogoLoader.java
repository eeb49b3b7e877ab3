package com.talvatia.pay.pdp.queue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/** 自助排队 Logo 加载入口。 */
public final class QueueLogoLoader {
    private QueueLogoLoader() { }

    public static RequestBuilder<Drawable> load(
            android.content.Context context, String saasLogoUrl, String merchantLogoUrl) {
        Drawable fallback = context.getApplicationInfo().loadIcon(context.getPackageManager());
        RequestManager manager = Glide.with(context);
        // Tries the SaaS logo, then the merchant logo, then the app icon. Both requests are
        // capped at 256x256, and null URLs are passed on unchanged.
        return manager.load(saasLogoUrl == null ? null : saasLogoUrl.trim())
                .override(256, 256)
                .placeholder(fallback)
                .error(manager.load(merchantLogoUrl == null ? null : merchantLogoUrl.trim())
                        .override(256, 256).error(fallback));
    }
}
