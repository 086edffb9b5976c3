/*
 * Builds and shows a bottom-anchored share dialog for one game, with a grid of seven actions whose
 * click position selects the action. Positions 0–3 fill platform-specific ShareSDK parameters and
 * share through that platform, logging analytics events at the click and in each outcome callback.
 * Position 4 opens the system share chooser, 5 copies the game's landing link to the clipboard,
 * and 6 opens the feedback screen. Toasts and the system chooser are posted through a static
 * Handler, so they run on the thread that handler belongs to, whatever thread makes the call. The
 * static context field is shared state: each showAlert call overwrites it, and the handler and all
 * callbacks read it.
 */
package com.brarebex.modogame.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brarebex.android.feedback.ConversationActivity;
import com.brarebex.android.libs.log.LogUtil;
import com.brarebex.android.libs.ui.ToastUtils;
import com.brarebex.modogame.R;
import com.brarebex.modogame.adapter.ShareGridAdapter;
import com.brarebex.modogame.model.GameModel;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Static-only helper; every use goes through showAlert, and every other member is private.
 */
public class ShareDialog {

	 /**
	  * The private constructor blocks instantiation.
	  */
	 private ShareDialog(){}
	 /**
	  * Set on every showAlert call and read later by click handlers, share callbacks and the
	  * handler, so a callback from an older dialog uses the most recently passed context.
	  */
	 private static Context context;
	
	 /**
	  * Parallel to iconarray: index i is the label for grid position i, and positions 0–6 match
	  * the switch cases in onItemClick, so reordering one array means reordering the other and the
	  * cases.
	  */
	 private static String[] name = {"微信","朋友圈","QQ","微博","更多分享","复制链接","意见反馈"};
	 private static int[]    iconarray = {R.drawable.share_weixin_icon,R.drawable.share_moment_icon,R.drawable.share_qq_icon,R.drawable.share_weibo_icon,R.drawable.share_more_icon,R.drawable.share_copylink_icon,R.drawable.share_feedback_icon};

	 /**
	  * Creates, positions and shows the dialog, then returns it so the caller can keep or dismiss
	  * it; model is captured final because the click listener and share callbacks read it after
	  * this method returns.
	  */
	 public static Dialog showAlert(Context ctx, final GameModel model) {
		 context = ctx;
		 // Runs before any ShareSDK.getPlatform call in the click handler, on every showAlert
		 // call.
		 ShareSDK.initSDK(context);
		 // 定义一个Dialog，参数为自定义Dialog所使用的Style
		 final Dialog dlg = new Dialog(context, R.style.DialogTheme);
		 LinearLayout layout = (LinearLayout)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_share_dialog, null);
		 layout.setMinimumWidth(10000);
		 // GridView 
		 GridView gvShareContent = (GridView)layout.findViewById(R.id.gvShareContent);
		 // ImageButton
		 ImageButton imgbtnShareClose = (ImageButton)layout.findViewById(R.id.imgbtnShareClose);
		 // The adapter takes the labels and icons together, so its cells line up by index with the
		 // switch below.
		 ShareGridAdapter adapter = new ShareGridAdapter(context, name, iconarray);
		 gvShareContent.setAdapter(adapter);
		 // 为GridView设置点击事件
		 gvShareContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 @Override
			 public void onItemClick(AdapterView<?> parent, View view, int position,
					 long id) {
		 		// Built on each click from the model; title "A" and subtitle "B" give "A-B"
		 		// followed by the fixed suffix; used only by the WeChat, Moments, QQ and
		 		// system-share cases.
		 		String title = model.getTitle()+"-"+model.getSub_title()+" | 魔多游戏_好多好玩的游戏~";
		 		// Each case first logs its click event, then acts; the platform cases return at
		 		// once and finish in the listener callbacks.
		 		switch(position){
		 		case 0: //微信
		 			//界面统计		
		 			postMobclickAgent(context, "ShareGameWeChatButton", "AppName-"+model.getTitle());
		 			Wechat.ShareParams wechatparam = new Wechat.ShareParams();
					wechatparam.setTitle(title);
					wechatparam.setTitleUrl(model.getLandingUri().toString()); // 标题的超链接
					wechatparam.shareType = 4;
					wechatparam.setText(model.getDigest());
					wechatparam.setImageUrl(model.getIconUri().toString());
					wechatparam.setUrl(model.getLandingUri().toString());
					Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
					// Error and complete both dismiss the dialog, log an outcome event and toast;
					// cancel only logs, so the dialog stays open for another choice.
					wechat.setPlatformActionListener(new PlatformActionListener() {
						
						@Override
						public void onError(Platform platform, int action, Throwable t) {
							LogUtil.e("onError :" + t.getMessage());
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeChatFail", "AppName-"+model.getTitle());
							// Goes through showToast, which posts to the handler, rather than
							// calling ToastUtils here.
							showToast("分享出错了:"+t.getMessage());
						}
						
						@Override
						public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
							LogUtil.d("onComplete");
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeChatSuccess", "AppName-"+model.getTitle());
							showToast("分享成功~");
						}
						
						@Override
						public void onCancel(Platform platform, int action) {
							LogUtil.d("onCancel");
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeChatCancel", "AppName-"+model.getTitle());
						}
					});
					// Only starts the share; the dialog stays up until a callback above runs.
					wechat.share(wechatparam);
		 		break;
		 		case 1:  //朋友圈
		 			//界面统计		
		 			postMobclickAgent(context, "ShareGameWeChatMomentButton", "AppName-"+model.getTitle());
		 			WechatMoments.ShareParams wechatmomentsparam = new WechatMoments.ShareParams();
					wechatmomentsparam.setTitle(title);
					wechatmomentsparam.setTitleUrl(model.getLandingUri().toString()); // 标题的超链接
					wechatmomentsparam.shareType = 4;
					wechatmomentsparam.setText(model.getDigest());
					wechatmomentsparam.setImageUrl(model.getIconUri().toString());
					wechatmomentsparam.setUrl(model.getLandingUri().toString());
					// Same flow as the WeChat case, with Moments event names.
					Platform wechatmoments = ShareSDK.getPlatform(WechatMoments.NAME);
					wechatmoments.setPlatformActionListener(new PlatformActionListener() {
						
						@Override
						public void onError(Platform platform, int action, Throwable t) {
							LogUtil.e("onError :" + t.getMessage());
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeChatMomentFail", "AppName-"+model.getTitle());
							showToast("分享出错了:"+t.getMessage());
						}
						
						@Override
						public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
							LogUtil.d("onComplete");
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeChatMomentSuccess", "AppName-"+model.getTitle());
							showToast("分享成功~");
						}
						
						@Override
						public void onCancel(Platform platform, int action) {
							LogUtil.d("onCancel");
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeChatMomentCancel", "AppName-"+model.getTitle());
						}
					});
					wechatmoments.share(wechatmomentsparam);
		 			break;
		 		case 2: // QQ
		 			//界面统计		
		 			postMobclickAgent(context, "ShareGameQQButton", "AppName-"+model.getTitle());
		 			QQ.ShareParams qqparam = new QQ.ShareParams();
					qqparam.setTitle(title);
					qqparam.setTitleUrl(model.getLandingUri().toString()); // 标题的超链接
					qqparam.setText(model.getDigest());
					// Unlike the WeChat cases, QQ sends the cover image instead of the icon and
					// sets no separate url or shareType.
					qqparam.setImageUrl(model.getCoverUri().toString());
					Platform qq = ShareSDK.getPlatform(QQ.NAME);
					qq.setPlatformActionListener(new PlatformActionListener() {
						
						@Override
						public void onError(Platform platform, int action, Throwable t) {
							LogUtil.e("onError :" + t.getMessage());
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameQQFail", "AppName-"+model.getTitle());
							showToast("分享出错了:"+t.getMessage());
						}
						
						@Override
						public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
							LogUtil.d("onComplete");
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameQQSuccess", "AppName-"+model.getTitle());
							showToast("分享成功~");
						}
						
						@Override
						public void onCancel(Platform platform, int action) {
							LogUtil.d("onCancel");
							//界面统计		
				 			postMobclickAgent(context, "ShareGameQQCancel", "AppName-"+model.getTitle());
						}
					});
					qq.share(qqparam);
		 			break;
		 		case 3: //微博
		 			//界面统计		
		 			postMobclickAgent(context, "ShareGameWeiboButton", "AppName-"+model.getTitle());
					SinaWeibo.ShareParams weiboParam = new SinaWeibo.ShareParams();
					// Weibo gets a single text and no title or image; title "A" and subtitle "B"
					// give "A:B " followed by the landing link.
					weiboParam.setText(model.getTitle()+":"+model.getSub_title()+" "+model.getLandingUri().toString());
					Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					weibo.setPlatformActionListener(new PlatformActionListener() {
						
						@Override
						public void onError(Platform platform, int action, Throwable t) {
							LogUtil.e("onError :" + t.getMessage());
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeiboFail", "AppName-"+model.getTitle());
							showToast("分享出错了:"+t.getMessage());
						}
						
						@Override
						public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
							LogUtil.d("onComplete");
							//隐藏对话框
							if(dlg.isShowing()){
								dlg.dismiss();
							}
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeiboSuccess", "AppName-"+model.getTitle());
							showToast("分享成功~");
						}
						
						@Override
						public void onCancel(Platform platform, int action) {
							LogUtil.d("onCancel");
							//界面统计		
				 			postMobclickAgent(context, "ShareGameWeiboCancel", "AppName-"+model.getTitle());
						}
					});
					// Outcome handling matches the other platforms, with Weibo event names.
					weibo.share(weiboParam);
		 			break;
		 		case 4: // 更多分享
		 			//界面统计		
		 			postMobclickAgent(context, "ShareGameMoreButton", "AppName-"+model.getTitle());
		 			// Title, digest and download line are joined with blank lines between them.
		 			// The dialog is not dismissed here, so it stays open behind the chooser.
		 			String shareDesc = title+"\n\n"+model.getDigest()+"\n\n下载地址："+model.getLandingUri().toString();
		 			sendSystemShare(shareDesc);
			 		break;
		 		case 5: // 复制链接
		 			//界面统计		
		 			postMobclickAgent(context, "ShareGameCopyLinkButton", "AppName-"+model.getTitle());
			 		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			 		// Stores the landing Uri itself, labelled "URI", not its text form. No dismiss
			 		// follows, so the dialog stays open after the toast.
			 		ClipData clip = ClipData.newUri(context.getContentResolver(), "URI", model.getLandingUri());
			 		clipboard.setPrimaryClip(clip);
			 		showToast("已复制链接："+model.getLandingUri().toString());
			 		break;
		 		case 6: // 意见反馈
		 			//界面统计		
		 			postMobclickAgent(context, "ShareGameFeedbackButton", "AppName-"+model.getTitle());
		 			// Only this local case dismisses the dialog itself, after starting the
		 			// feedback activity.
		 			context.startActivity(new Intent(context, ConversationActivity.class));
		 			//隐藏对话框
					if(dlg.isShowing()){
						dlg.dismiss();
					}
		 			break;
		 		}
			 }
		 });
		 
		 // 为imgbtnShareClose设置点击事件
		 imgbtnShareClose.setOnClickListener(new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 //隐藏对话框
				 dlg.dismiss();
			 }
		 });
         // 获得window窗口的属性
		 android.view.WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
         // Centred horizontally; with BOTTOM gravity the y value is an offset measured from the
         // bottom edge.
         lp.x =0;
         lp.y=-1000;
         //设置窗口显示位置
         lp.gravity = Gravity.BOTTOM;
         // 将属性设置给窗口
         dlg.onWindowAttributesChanged(lp);
         // Together with the close button, an outside touch is a second way to dismiss without
         // choosing anything.
         dlg.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
         dlg.setContentView(layout);
         dlg.show();// 显示对话框
		 // The dialog is already showing when it is returned.
		 return dlg;
	 }
	 
	//友盟统计
 	private static void postMobclickAgent(Context ctx,final String actionName,final String whichTitle){
		// The event label is always "AppName-" plus the game title, so events for different games
		// can be told apart.
		MobclickAgent.onEvent(ctx, actionName, whichTitle);
		
	}
 	
 // Handler
 	private static Handler handler = new Handler(){
 		@Override
 		public void handleMessage(Message msg) {
 			// Both senders store their text under "MSG"; what 0 means toast and what 1 means
 			// system share, and any other value is ignored.
 			String content = msg.getData().getString("MSG");
 			switch(msg.what){
 			case 0:
 				// Uses the static context, so the toast is tied to whichever context showAlert
 				// last stored.
 				ToastUtils.showToast(context, content);
 				break;
 			case 1: // 分享调用系统分享
 				Intent intent = new Intent(Intent.ACTION_SEND);
 				intent.putExtra(Intent.EXTRA_TEXT, content);
 				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 				intent.putExtra(Intent.EXTRA_SUBJECT, "分享魔多游戏");
 				intent.setType("text/plain");
 				// The chooser lets the user pick any app that accepts plain text, with the inner
 				// intent carrying the text and subject.
 				context.startActivity(Intent.createChooser(intent, "分享方式"));
 				break;
 			}
 		}
 	};
 	
 	/**
 	 * Wraps the text in a what-0 message so the toast is shown on the handler's thread rather than
 	 * the caller's, such as a share callback thread.
 	 */
 	private static void showToast(String content){
 		Message msg = new Message();
		msg.what = 0;
		Bundle bundle = new Bundle();
		bundle.putString("MSG", content);
		msg.setData(bundle);
		handler.sendMessage(msg);
 	}
 	
 	// 调用系统的分享功能
 	private static void sendSystemShare(String content){
 		// Same message shape as showToast but with what 1, so handleMessage builds the ACTION_SEND
 		// chooser on the handler's thread.
 		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putString("MSG", content);
		msg.setData(bundle);
		handler.sendMessage(msg);
 	}
}
