/*
 * Holds one game entry's text, its image and landing links, its store download links, its counters
 * and its flags, and moves it between Android components by writing and reading its fields through
 * a Parcel in one fixed order. The static parse method turns a JSON array from the server into a
 * list of these objects. It reads each entry through parseGameModel, which fills every field other
 * than voted from JSON. When a Context is given, it also sets voted from the local vote database,
 * keyed by game id and device id. Missing JSON keys become empty strings, empty Uris, zero or
 * false rather than null.
 */
package com.brarebex.modogame.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brarebex.android.libs.device.PhoneUtil;
import com.brarebex.modogame.common.db.VideoDBUtils;
import com.brarebex.modogame.common.utils.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameModel implements Parcelable {
    /**
     * After parse these strings are empty rather than null when the server omits a key, because
     * optString returns ""; through the setters or a Parcel they may still be null.
     */
    private String gameId, title, sub_title, digest, _package;
    private Uri iconUri, coverUri, landingUri;
    private String videoUrl, publish_date;
    /**
     * One entry per element of the JSON "downloads" array; parse always sets a list, which is
     * empty when that array is absent.
     */
    private List<AppStoreModel> appstores;
    /**
     * Vote and comment counts from up_times and comment_times; 0 when the key is absent or not a
     * number.
     */
    private int uptimes, commenttimes;
    private String tags;
    /**
     * Whether this device has voted for the game, as read from the local database during parse; it
     * stays false when parse gets no Context.
     */
    private boolean voted;
    private boolean isRotate;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String get_package() {
        return _package;
    }

    public void set_package(String _package) {
        this._package = _package;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(Uri coverUri) {
        this.coverUri = coverUri;
    }

    public Uri getLandingUri() {
        return landingUri;
    }

    public void setLandingUri(Uri landingUri) {
        this.landingUri = landingUri;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getPublish_date() {
        return publish_date;
    }

    public void setPublish_date(String publish_date) {
        this.publish_date = publish_date;
    }

    public List<AppStoreModel> getAppstores() {
        return appstores;
    }

    public void setAppstores(List<AppStoreModel> appstores) {
        this.appstores = appstores;
    }

    public int getUptimes() {
        return uptimes;
    }

    public void setUptimes(int uptimes) {
        this.uptimes = uptimes;
    }

    public int getCommenttimes() {
        return commenttimes;
    }

    public void setCommenttimes(int commenttimes) {
        this.commenttimes = commenttimes;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }


    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public boolean isRotate() {
        return isRotate;
    }

    public void setRotate(boolean rotate) {
        isRotate = rotate;
    }

    /**
     * Returns 0 because none of the flattened fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field; adding or moving a field in only one of the two places shifts every later read.
        dest.writeString(this.gameId);
        dest.writeString(this.title);
        dest.writeString(this.sub_title);
        dest.writeString(this.digest);
        dest.writeString(this._package);
        dest.writeParcelable(this.iconUri, 0);
        dest.writeParcelable(this.coverUri, 0);
        dest.writeParcelable(this.landingUri, 0);
        dest.writeString(this.videoUrl);
        dest.writeString(this.publish_date);
        // writeTypedList stores a count and then each AppStoreModel; a null list is written as a
        // -1 count and reads back as null.
        dest.writeTypedList(appstores);
        dest.writeInt(this.uptimes);
        dest.writeInt(this.commenttimes);
        dest.writeString(this.tags);
        // Each boolean goes out as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte(voted ? (byte) 1 : (byte) 0);
        dest.writeByte(isRotate?(byte) 1: (byte)0);
    }

    public GameModel() {
    }

    /**
     * Used by CREATOR to rebuild an object from a Parcel filled by writeToParcel.
     */
    protected GameModel(Parcel in) {
        this.gameId = in.readString();
        this.title = in.readString();
        this.sub_title = in.readString();
        this.digest = in.readString();
        this._package = in.readString();
        // The Uri class loader lets the framework rebuild whichever Uri subclass was written.
        this.iconUri = in.readParcelable(Uri.class.getClassLoader());
        this.coverUri = in.readParcelable(Uri.class.getClassLoader());
        this.landingUri = in.readParcelable(Uri.class.getClassLoader());
        this.videoUrl = in.readString();
        this.publish_date = in.readString();
        // Needs AppStoreModel.CREATOR to rebuild each list element.
        this.appstores = in.createTypedArrayList(AppStoreModel.CREATOR);
        this.uptimes = in.readInt();
        this.commenttimes = in.readInt();
        this.tags = in.readString();
        this.voted = in.readByte() != 0;
        this.isRotate = in.readByte() != 0;
    }

    /**
     * Android looks up this static field by name when it unparcels GameModel objects and arrays of
     * them.
     */
    public static final Parcelable.Creator<GameModel> CREATOR = new Parcelable.Creator<GameModel>() {
        public GameModel createFromParcel(Parcel source) {
            return new GameModel(source);
        }

        public GameModel[] newArray(int size) {
            return new GameModel[size];
        }
    };


    /**
     * Returns a new list, which is empty when the array is null. The login user id is looked up
     * once, falls back to "0" when nobody is logged in, and is passed to parseGameModel for each
     * index.
     */
    public static List<GameModel> parse(Context context,JSONArray mJsonArray) {
        List<GameModel> mList = new ArrayList<GameModel>();
        if(null != mJsonArray){
            UserModel user = SettingUtils.getLoginUser();
            String mUserId = "0";
            if(null != user){
                mUserId = user.getUserId();
            }
            // Entries are read in index order, so the list keeps the server's order.
            for(int i = 0; i < mJsonArray.length(); i++){
                GameModel mGameModel = parseGameModel(context,mUserId,mJsonArray.optJSONObject(i));
                if(null != mGameModel){
                    mList.add(mGameModel);
                }
            }
        }
        return mList;
    }

    /**
     * The opt getters make a missing key give "", 0 or false instead of throwing. Example:
     * {"id":"7","up_times":3} gives gameId "7", uptimes 3, title "", and empty cover, icon and
     * landing Uris.
     */
    private static GameModel parseGameModel(Context context ,String mUserId,JSONObject mJsonObject){
        GameModel mGameModel = new GameModel();
        String gameId = mJsonObject.optString("id");
        mGameModel.setGameId(gameId);
        mGameModel.setTitle(mJsonObject.optString("title"));
        mGameModel.setSub_title(mJsonObject.optString("sub_title"));
        mGameModel.setVideoUrl(mJsonObject.optString("video_url"));
        mGameModel.setCoverUri(Uri.parse(mJsonObject.optString("cover_url")));
        mGameModel.setIconUri(Uri.parse(mJsonObject.optString("icon_url")));
        mGameModel.setPublish_date(mJsonObject.optString("publish_date"));
        mGameModel.setLandingUri(Uri.parse(mJsonObject.optString("landing_url")));
        mGameModel.set_package(mJsonObject.optString("package"));
        mGameModel.setUptimes(mJsonObject.optInt("up_times"));
        mGameModel.setCommenttimes(mJsonObject.optInt("comment_times"));
        mGameModel.setTags(mJsonObject.optString("tags"));
        mGameModel.setDigest(mJsonObject.optString("digest"));
        JSONArray appstores = mJsonObject.optJSONArray("downloads");
        List<AppStoreModel> mAppStores = new ArrayList<AppStoreModel>();
        // The null check sits in the loop condition, so a missing or non-array "downloads" value
        // leaves the list empty; each element keeps its url as a Uri and its appstore name as a
        // string.
        for(int j = 0; appstores != null && j < appstores.length(); j++){
            JSONObject  appstoreObj = appstores.optJSONObject(j);
            AppStoreModel appStoreModel = new AppStoreModel();
            appStoreModel.setUri(Uri.parse(appstoreObj.optString("url")));
            appStoreModel.setAppstore(appstoreObj.optString("appstore"));
            mAppStores.add(appStoreModel);
        }
        mGameModel.setAppstores(mAppStores);
        // optBoolean accepts true or the string "true"; an absent key or any other value gives
        // false.
        mGameModel.setRotate(mJsonObject.optBoolean("isRotate"));
        // The vote lookup needs a Context for both the device id and the database helper, so with
        // a null context voted keeps its default of false.
        if(null != context){
            String deviceUUId = PhoneUtil.getDeviceUUId(context);
            mGameModel.setVoted(VideoDBUtils.getInstance(context).getVideoVoteStatus(gameId,deviceUUId));
        }
        return mGameModel;
    }
}
