/*
 * Maps VideoVoteRecord entities to the VIDEO_VOTE_RECORD table for greenDAO. game_id is the String
 * primary key, user_id is required, and voted is stored as a nullable 0/1 integer. The property
 * ordinals 0 to 2, the bind positions 1 to 3 and the cursor offsets 0 to 2 must stay aligned, or
 * values shift into the wrong columns. createTable and dropTable are static, so schema code can
 * call them without a DAO instance.
 */
package com.brarebex.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "VIDEO_VOTE_RECORD".
*/
public class VideoVoteRecordDao extends AbstractDao<VideoVoteRecord, String> {

    public static final String TABLENAME = "VIDEO_VOTE_RECORD";

    /**
     * Properties of entity VideoVoteRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinals match the cursor offsets used by readKey and readEntity, and the true flag
         * marks game_id as the primary key.
         */
        public final static Property Game_id = new Property(0, String.class, "game_id", true, "GAME_ID");
        public final static Property User_id = new Property(1, String.class, "user_id", false, "USER_ID");
        public final static Property Voted = new Property(2, Boolean.class, "voted", false, "VOTED");
    }


    public VideoVoteRecordDao(DaoConfig config) {
        super(config);
    }
    
    public VideoVoteRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true the prefix goes into both the table statement and the index
        // statement, so rerunning against an existing schema does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_VOTE_RECORD\" (" + //
                "\"GAME_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: game_id
                "\"USER_ID\" TEXT NOT NULL ," + // 1: user_id
                "\"VOTED\" INTEGER);"); // 2: voted
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_VIDEO_VOTE_RECORD_GAME_ID_USER_ID ON VIDEO_VOTE_RECORD" +
                " (\"GAME_ID\",\"USER_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_VOTE_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VideoVoteRecord entity) {
        // Bindings are cleared first because a null field skips its bind call, and a reused
        // statement would otherwise keep the previous entity's value; a null game_id or voted
        // therefore binds SQL NULL.
        stmt.clearBindings();
 
        String game_id = entity.getGame_id();
        if (game_id != null) {
            stmt.bindString(1, game_id);
        }
        // user_id has no null guard, which matches its NOT NULL column.
        stmt.bindString(2, entity.getUser_id());
 
        Boolean voted = entity.getVoted();
        if (voted != null) {
            // True binds 1 and false binds 0; readEntity reads them back with getShort(...) != 0.
            stmt.bindLong(3, voted ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns begin in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VideoVoteRecord readEntity(Cursor cursor, int offset) {
        // A NULL voted column gives a null Boolean rather than false, and any nonzero stored value
        // reads as true.
        VideoVoteRecord entity = new VideoVoteRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // game_id
            cursor.getString(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0 // voted
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VideoVoteRecord entity, int offset) {
        // Fills an existing instance in place, using the same column rules as the constructor form
        // above.
        entity.setGame_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.getString(offset + 1));
        entity.setVoted(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(VideoVoteRecord entity, long rowId) {
        // The SQLite row id is ignored because the key is the caller-supplied game_id, not an
        // autoincrement column.
        return entity.getGame_id();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(VideoVoteRecord entity) {
        if(entity != null) {
            return entity.getGame_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
