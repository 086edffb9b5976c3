/*
 * Declares the server's REST calls for Retrofit, which builds the implementation from the
 * annotations. Every method takes a Callback<JSONObject> and returns nothing, so results arrive
 * through that callback. Form-encoded POSTs send their @Field values as the request body, and {id}
 * in a path is replaced by the app id argument.
 */
package com.brarebex.modogame.restful;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Create an implementation with RestAdapter.create on the adapter from ReqRestAdapter.getInstance
 * so that calls carry its header and query parameters.
 */
public interface RestfulRequest {
    /**
     * Signup
     */
    @FormUrlEncoded
    @POST("/api/v1/users/signup/")
    public void signup(@Field("sns_type") String snsType,
                       @Field("sns_id") String snsId,
                       @Field("access_token") String accessToken,
                       @Field("expires_in") long expiresIn, Callback<JSONObject> cb);
    /**
     * 获取视频列表
     */
    @GET("/api/v1/apps/daily/")
    public void getVideos(@Query("page")int start,Callback<JSONObject> objectCallback);
    /**
     * 获取评论列表
     */
    @GET("/api/v1/apps/{id}/comments/")
    public void getComments(@Path("id") String appId, @Query("page")int page, @Query("page_size")int length,Callback<JSONObject> objectCallback);

    /**
     * 提交评论
     */
    @FormUrlEncoded
    @POST("/api/v1/apps/{id}/comments/")
    public void postComments(@Path("id") String appId, @Field("content") String content,Callback<JSONObject> objectCallback);

    /**
     * 视频顶
     */
    @FormUrlEncoded
    @POST("/api/v1/apps/{id}/up/")
    public void upVoteVideo(@Path("id") String appId, @Field("useless") String content,Callback<JSONObject> objectCallback);
}
