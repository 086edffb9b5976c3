/*
 * Stand-in for the share/sign-in SDK, which can't be had here. Nothing is shared and nobody is
 * signed in: every share and authorize reports an error to the listener, unless a test has set
 * the outcome through ShareSDK.setOutcome.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;
    private PlatformDb db = new PlatformDb(null, null, 0);
    private ShareParams lastShare;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** What the last share call handed over. */
    public ShareParams getLastShare() {
        return lastShare;
    }

    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        PlatformDb account = ShareSDK.outcome;
        if (account != null) {
            db = account;
        }
        report(ACTION_AUTHORIZING, account != null);
    }

    public void share(ShareParams params) {
        lastShare = params;
        report(ACTION_SHARE, ShareSDK.outcome != null);
    }

    private void report(int action, boolean done) {
        if (listener == null) {
            return;
        }
        if (done) {
            listener.onComplete(this, action, new HashMap<String, Object>());
        } else {
            listener.onError(this, action, new IllegalStateException(name + " is not available"));
        }
    }

    public static class ShareParams {
        public int shareType;
        private final HashMap<String, String> values = new HashMap<>();

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public String get(String key) {
            return values.get(key);
        }
    }
}
