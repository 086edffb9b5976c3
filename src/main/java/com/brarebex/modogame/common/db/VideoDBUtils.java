/*
 * Singleton over a greenDAO session that stores vote records per game and user. The constructor
 * opens a writable database through DatabaseOpenHelper and keeps one DaoSession, which every read
 * and write here goes through. A single record can be written with an explicit user, or a whole
 * list can be written in one transaction under the device's UUID. Reads pick the first record that
 * matches both game and user.
 */
package com.brarebex.modogame.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brarebex.android.libs.device.PhoneUtil;
import com.brarebex.android.libs.log.LogUtil;
import com.brarebex.greendao.DaoMaster;
import com.brarebex.greendao.DaoSession;
import com.brarebex.greendao.VideoVoteRecord;
import com.brarebex.greendao.VideoVoteRecordDao;
import com.brarebex.modogame.Config;
import com.brarebex.modogame.common.utils.SettingUtils;
import com.brarebex.modogame.model.GameModel;

import java.util.List;

/**
 * Description: 管理视频数据工具类
 */
public class VideoDBUtils {

    private static VideoDBUtils mInstance;
    private DaoSession mDaoSession;
    private Context mContext;

    private VideoDBUtils(Context context) {
        // The singleton keeps the application context rather than the caller's context.
        mContext = context.getApplicationContext();
        DaoMaster.OpenHelper helper = new DatabaseOpenHelper(mContext, Config.DATABASE_NAME, null);
        // Opens or creates the database on the calling thread the first time getInstance is
        // called.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        mDaoSession = daoMaster.newSession();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public synchronized static VideoDBUtils getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VideoDBUtils.class) {
                if (mInstance == null) {
                    mInstance = new VideoDBUtils(context);
                }
            }
        }

        return mInstance;
    }

    /**
     * 更新视频投票状态
     *
     * @param gameId
     * @param userId
     * @param isVoted
     */
    public void updateVideoVoteStatus(String gameId, String userId, boolean isVoted) {

        VideoVoteRecord videoVoteRecord = new VideoVoteRecord();
        videoVoteRecord.setGame_id(gameId);
        videoVoteRecord.setUser_id(userId);
        videoVoteRecord.setVoted(isVoted);

        // insertOrReplace means a record with the same key as an existing row overwrites it
        // instead of failing.
        mDaoSession.getVideoVoteRecordDao().insertOrReplace(videoVoteRecord);
    }

    /**
     * 查询视频的投票状态
     *
     * @param gameId
     * @param userId
     * @return
     */
    public boolean getVideoVoteStatus(String gameId, String userId) {
        // Both conditions must hold, so a record for the same game under another user is not
        // counted.
        List<VideoVoteRecord> records = mDaoSession.getVideoVoteRecordDao().queryBuilder().where(VideoVoteRecordDao
                .Properties.Game_id.eq(gameId), VideoVoteRecordDao.Properties.User_id.eq(userId)).list();

        LogUtil.i("records_size", records.isEmpty() + "," + records.size());
        // No match gives false; with several matches only the first one's flag counts. Example:
        // records [voted=true, voted=false] gives true.
        return !records.isEmpty() && records.get(0).getVoted();
    }

    /**
     * 更新视频投票状态
     *
     * @param videoInfoModels
     */
    public void updateVideoVoteStatus(final List<GameModel> videoInfoModels) {
        SettingUtils.getLoginUser();

        // runInTx commits all inserts together, and an exception inside rolls back the whole
        // batch.
        mDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                // Each game gets its own entity: the session's identity scope keeps the object it
                // was written with for that game id.
                for (GameModel videoInfoModel : videoInfoModels) {
                    VideoVoteRecord videoVoteRecord = new VideoVoteRecord();
                    // The user id written here is the device UUID, not the userId that the
                    // single-record overload takes.
                    videoVoteRecord.setUser_id(PhoneUtil.getDeviceUUId(mContext));
                    videoVoteRecord.setGame_id(videoInfoModel.getGameId());
                    videoVoteRecord.setVoted(videoInfoModel.isVoted());
                    mDaoSession.insertOrReplace(videoVoteRecord);
                }
            }
        });
    }


}
