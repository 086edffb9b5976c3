/*
 * Holds the single greenDAO DAO for vote records, built from this session's own copy of the shared
 * config and registered against the entity class. clear() empties only that copy's identity scope
 * and leaves the database untouched.
 */
package com.brarebex.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession 
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig videoVoteRecordDaoConfig;

    private final VideoVoteRecordDao videoVoteRecordDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map entry is cloned before initIdentityScope, so the scope of the requested type
        // belongs to this session's copy and not to the shared map.
        videoVoteRecordDaoConfig = daoConfigMap.get(VideoVoteRecordDao.class).clone();
        videoVoteRecordDaoConfig.initIdentityScope(type);

        videoVoteRecordDao = new VideoVoteRecordDao(videoVoteRecordDaoConfig, this);

        registerDao(VideoVoteRecord.class, videoVoteRecordDao);
    }
    
    public void clear() {
        videoVoteRecordDaoConfig.getIdentityScope().clear();
    }

    public VideoVoteRecordDao getVideoVoteRecordDao() {
        return videoVoteRecordDao;
    }

}
