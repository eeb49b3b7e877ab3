package com.talvatia.pay.pdp.model;

import java.io.File;

/** Advertisement entry shown on the queue display; localMediaFile is not serialized. */
public final class QueueAdvert {
    public String advertPicture;
    public String advertVideo;
    public String carouselInterval;
    public String advertMediaType;
    public String advertType;
    public String advertDesc;
    public String deviceType;
    public Long sort;
    public transient File localMediaFile;

    /** Media type 2 is a video; the declared type decides even when advertVideo is populated. */
    public boolean isVideo() { return "2".equals(advertMediaType); }
    public String mediaUrl() { String url=isVideo()?advertVideo:advertPicture; return url==null?"":url.trim(); }
    /**
     * Only media types "1" and "2" can play, and only with a non-blank URL.
     */
    public boolean isPlayable() { return ("1".equals(advertMediaType) || isVideo()) && !mediaUrl().isEmpty(); }
    public long intervalMillis() {
        // Interval is in seconds. A null, unparsable or non-positive value, or one that would
        // overflow when scaled, falls back to 8000 ms. For example, "5" gives 5000.
        try { long seconds=Long.parseLong(carouselInterval.trim()); return seconds>0L&&seconds<=Long.MAX_VALUE/1000L?seconds*1000L:8000L; }
        catch (RuntimeException ignored) { return 8000L; }
    }
}
