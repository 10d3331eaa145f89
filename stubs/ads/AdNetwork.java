package ads;

/**
 * Stand-in for the ad network, which can't be had here. It holds no ad, so each show fails with a
 * reason; only a test's own call loads a rewarded video, which the next show pays.
 */
public class AdNetwork {
	public interface RewardListener {
		void onReward(String rewardId, int amount);
		void onFailed(String reason);
	}

	private static String loadedRewardId = null;
	private static int loadedAmount;

	public static void loadRewardedVideo(String rewardId, int amount) {
		loadedRewardId = rewardId;
		loadedAmount = amount;
	}

	/** Returns why no interstitial was shown. */
	public static String showInterstitial() {
		return "no interstitial loaded";
	}

	public static void showRewardedVideo(RewardListener listener) {
		String rewardId = loadedRewardId;
		loadedRewardId = null;
		if (rewardId == null) {
			listener.onFailed("no rewarded video loaded");
		} else {
			listener.onReward(rewardId, loadedAmount);
		}
	}
}
