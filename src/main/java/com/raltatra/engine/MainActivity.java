/*
 * Hosts the game: it loads the native library when the class is loaded, keeps the running activity
 * in a static field that getInstance returns, and uses a GameView as its whole content. Lifecycle
 * callbacks and the back key are passed on to GameUtils and AudioEngine, and on destroy both are
 * purged before the superclass call. Ad and purchase requests go to AdNetwork or BillingService,
 * and the outcome comes back through GameUtils.
 */
package com.raltatra.engine;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import ads.AdNetwork;
import billing.BillingService;

public class MainActivity extends Activity {
	static {
		// This runs once, when the class loads, so the native library is loaded before any
		// activity callback runs.
		System.loadLibrary("game");
	}

	private static MainActivity instance = null;
	private GameView gameView;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		new FlurryAgent.Builder().build(this, getString(R.string.flurry_key));
		gameView = new GameView(this);
		setContentView(gameView);
		GameUtils.init();
		AudioEngine.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GameUtils.onResume();
		AudioEngine.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GameUtils.onPause();
		AudioEngine.pause();
	}

	/**
	 * The engine decides what the back key does, so the activity does not finish here.
	 */
	@Override
	public void onBackPressed() {
		GameUtils.onBackKeyPressed();
	}

	@Override
	protected void onDestroy() {
		AudioEngine.purge();
		GameUtils.purge();
		super.onDestroy();
	}

	public GameView getGameView() {
		return gameView;
	}

	public String getDocFolderName() {
		return getPackageName();
	}

	public String getChooserTitle() {
		return getString(R.string.chooser_title);
	}

	public void showInterstitialAd() {
		String reason = AdNetwork.showInterstitial();
		// Only a non-null reason counts as a failure, and only then is GameUtils told.
		if (reason != null) {
			EngineLog.debug("AD", "interstitial not shown: " + reason);
			GameUtils.onInterstitialAdFailed();
		}
	}

	public void showRewardedVideo() {
		AdNetwork.showRewardedVideo(new AdNetwork.RewardListener() {
			public void onReward(String rewardId, int amount) {
				GameUtils.onWatchRewardOver(rewardId, amount);
			}

			public void onFailed(String reason) {
				GameUtils.onWatchRewardFailed(reason);
			}
		});
	}

	public void buyProduct(String productId) {
		// Success is reported only when purchase returns true; a false result reports nothing.
		if (BillingService.purchase(productId)) {
			GameUtils.OnBuyProductSucceed(productId);
		}
	}
}
