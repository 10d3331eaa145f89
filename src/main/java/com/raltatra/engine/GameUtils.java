/*
 * Bridges the native game code and Android. Native code asks for platform actions through
 * handleSystemCmd, openURL and the ad/promotion setters. Platform events such as purchases, ad
 * results, lifecycle changes and the back key are posted to the game thread before the matching
 * native callback runs. Actions that touch the activity UI are moved onto the UI thread with
 * runOnUiThread. init() must run before any native callback.
 */
package com.raltatra.engine;

import android.content.Intent;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameUtils {
	static public void init(){
		initJNI();
	}
	
	public static void killSelf() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void postToGameThread(Runnable r){
		MainActivity.getInstance().getGameView().runOnGameThread(r);
	}

	/**
	 * Codes 1 to 4 show an interstitial ad, show a rewarded video, buy the product named by arg,
	 * and open arg as a URL. Code 99 logs a level event, and any other code is ignored.
	 */
	public static void handleSystemCmd(int cmd,final String arg){
		EngineLog.debug("GameUtils", "handleSystemCmd " + cmd + arg);
		
		if (cmd == 1)
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				public void run()
				{
					MainActivity.getInstance().showInterstitialAd();
				}
			});			
		}
		else if(cmd==2)
		{
			MainActivity.getInstance().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						MainActivity.getInstance().showRewardedVideo();
					}});			
		}
		else if(cmd==3) {
	         MainActivity.getInstance().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						MainActivity.getInstance().buyProduct(arg);
					}});	 		
		}else if(cmd==4){
			MainActivity.getInstance().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						GameUtils.openURL(arg);
					}});	
		}
		// track level
		else if(cmd==99)
		{
			EngineLog.debug("Track", "handle99 "+arg);
			// arg must hold at least three '^'-separated parts, or the indexing below throws. For
			// "L5^E2^1" the event is named "L5" with the single parameter "E2" → "1".
			String[] levelinfo = arg.split("\\^");
			EngineLog.debug("Track", "size "+levelinfo.toString());
			String LevelID = levelinfo[0];
			String ErrorCode = levelinfo[1];
			String IsSuccess = levelinfo[2];
			EngineLog.debug("Track", "track level:" + arg + "      " + LevelID + " " + ErrorCode+" "+IsSuccess);
			Map<String,String> levelinfos = new HashMap<String,String>();
			levelinfos.put(ErrorCode, IsSuccess);
			FlurryAgent.logEvent(LevelID, levelinfos);
		}
	}

	/**
	 * Builds a path under the app's files directory ending in the document folder name with a
	 * trailing slash, and creates it if missing. The path is returned even if creating it fails.
	 */
	public static String getDocDirectory(){
		String path = MainActivity.getInstance().getFilesDir()+"/raltatra/Doc/"+MainActivity.getInstance().getDocFolderName()+"/";
		try{
	        File file = new File(path);
	        if(file.exists())
	        {
	        	EngineLog.debug("IO", "dir exsit:"+file.toString());	        	
	        }
	        else
	        {
	        	file.mkdirs();
	        }
	    }
	    catch (Exception e)
	    {
	    	EngineLog.error("IO", "construct doc dir failed" + e.toString());  
	    }
		return path;
	}
	
	public static void onResume() {
		MainActivity.getInstance().getGameView().runOnGameThread(new Runnable(){
			public void run(){
				callOnResume();
			}
		});		
	}
	
	public static void onPause() {
		
		MainActivity.getInstance().getGameView().runOnGameThread(new Runnable(){
			public void run(){
				callOnPause();
			}
		});
	}
	
	public static void OnBuyProductSucceed(final String productId) {
		EngineLog.debug("IAB", "OnBuyProductSucceed " + productId);

		postToGameThread(new Runnable(){
				@Override
				public void run() {
					EngineLog.debug("IAB", "run callOnBuyProductSucceed " + productId);
					callOnBuyProductSucceed(productId);
				}
		});
	}
	
	public static void onInterstitialAdFailed() {
		EngineLog.debug("AD", "onShowInterstitialADFailed ");

		postToGameThread(new Runnable(){
			@Override
			public void run() {		
				EngineLog.debug("AD", "run callSystemCommand ShowInterstitialADFailed ");
				callSystemCommand("ShowInterstitialADFailed", "");
			}
		});
		
	}
	
	
	public static void removeADS() {
		EngineLog.debug("AD", "removeADS ");

		postToGameThread(new Runnable(){
			@Override
			public void run() {
				EngineLog.debug("AD", "run callSystemCommand RemoveAllADs ");
				callSystemCommand("RemoveAllADs", "");
			}
		});
	}
	
	public static void onWatchRewardFailed(final String Reason)
	{
		EngineLog.debug("AD", "onWatchRewardFalied " + Reason);

		postToGameThread(new Runnable(){
			@Override
			public void run() {
				EngineLog.debug("AD", "run callSystemCommand WatchRewardVideoFailed " + Reason);
				callSystemCommand("WatchRewardVideoFailed", Reason);
			}
		});
	}	
	
	public static void onWatchRewardOver(String rewardID, int rewardAmount) {		
		EngineLog.debug("AD", "onWatchRewardVideoOver " + rewardID + " " + Integer.toString(rewardAmount));
		
		// Packs both values into one string for the native command; for example, "coins" and 50
		// become "coins^50".
		String info = rewardID + "^" + Integer.toString(rewardAmount);
		
		postToGameThread(new Runnable(){
			@Override
			public void run() {
				EngineLog.debug("AD", "run callSystemCommand WatchRewardVideoOver " + info);
				callSystemCommand("WatchRewardVideoOver", info);
			}
		});
	}
	
	
	/**
	 * Only schedules the native release; it does nothing on the calling thread.
	 */
	public static void purge() {
		
        MainActivity.getInstance().getGameView().runOnGameThread(new Runnable() {
			public void run() {
				releaseJNI();
			}
		});
	}

 	/**
 	 * The try block covers only the posting; anything thrown inside the native callback happens
 	 * later on the game thread.
 	 */
 	public static void onBackKeyPressed() {
 		try{
 	 		postToGameThread(new Runnable() {
				public void run() {
					callOnBackKeyPressed();
				}
			});
 		}
 		catch (Exception e)
 		{
 			EngineLog.debug("GameUtil", "onBackKeyPress exception");
 		}
 	}
 	
	/**
	 * Unlike the event callbacks in this class, this calls native code directly on the caller's
	 * thread.
	 */
	public static void setAdStepInfo(int step, int currentLevel) {

		EngineLog.debug("GameUtil", "setAdStepInfo " + step + "," + currentLevel);

		setAdStep(step, currentLevel);
 	}
	
	/**
	 * The list is cleared before being rebuilt. If an element lacks GameID, Priority or URL, the
	 * loop stops there and the entries already added stay in place.
	 */
	public static void setPromotionGameList(JSONArray promotionGameList) {

		EngineLog.debug("GameUtil", "setPromotionGameList " + promotionGameList.length());

		try
		{
			clearAllGamePromotion();
			
			for (int i=0; i<promotionGameList.length(); i++) {
				JSONObject product = promotionGameList.getJSONObject(i);
				addGamePromotion(product.getInt("GameID"), product.getInt("Priority"), product.getString("URL"));
			}
		}
		catch(Exception e)
		{
			EngineLog.debug("GameUtil", "setPromotionGameList exception");
		}
 	}
 
 	/**
 	 * The intent is started from a runnable posted to the game thread.
 	 */
 	public static void openURL(final String url) {
		EngineLog.debug("GameUtils", "openURL: " + url);
 		
 		GameUtils.postToGameThread(new Runnable() {
			public void run() {
 				try {
 					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					MainActivity.getInstance().startActivity(i);
				} catch (Exception e) {
					// Fall back to the web store page when the market link cannot be opened
					if (url.indexOf("market://") != -1) {
						String otherUrl = "http://play.google.com/store/apps/details?";
						otherUrl += url.substring("market://details?".length());
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(otherUrl));
						MainActivity.getInstance().startActivity(Intent.createChooser(i, MainActivity.getInstance().getChooserTitle()));
					} else {
						EngineLog.error("OpenURL", "OpenURL error:"+url);
					}
				}
			}
		});
	}
	// native 
	private static native void initJNI();
	private static native void releaseJNI();
	
	private static native void callSystemCommand(String name, String value);
	
	private static native void addGamePromotion(int gameId, int priority, String url);
	private static native void clearAllGamePromotion();

	private static native void setAdStep(int step, int currentLevel);
	
	private static native void callOnResume();
	private static native void callOnPause();
	
	private static native boolean callOnBackKeyPressed();

	private static native void callOnBuyProductSucceed(String productId);

}
