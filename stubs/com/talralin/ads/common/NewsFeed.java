package com.talralin.ads.common;

/**
 * Stand-in for the mediation SDK's news-feed item (the SDK is served by no registry). Native ads
 * only hold it; no member of it is called.
 */
public class NewsFeed {
}
