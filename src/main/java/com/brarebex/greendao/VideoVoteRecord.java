/*
 * A mutable bean with an empty constructor and a full one. Each field has a getter and a setter
 * named after its underscore field name.
 */
package com.brarebex.greendao;

/**
 * Entity mapped to table "VIDEO_VOTE_RECORD": whether a user voted for a game.
 */
public class VideoVoteRecord {

    private String game_id;
    private String user_id;
    /**
     * The type is Boolean, not boolean, so null is a possible value, and unboxing getVoted() into
     * a boolean throws NullPointerException on it.
     */
    private Boolean voted;

    public VideoVoteRecord() {
    }

    public VideoVoteRecord(String game_id, String user_id, Boolean voted) {
        this.game_id = game_id;
        this.user_id = user_id;
        this.voted = voted;
    }

    public String getGame_id() {
        return game_id;
    }

    public void setGame_id(String game_id) {
        this.game_id = game_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Boolean getVoted() {
        return voted;
    }

    public void setVoted(Boolean voted) {
        this.voted = voted;
    }
}
