package com.raltatra.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;

/**
 * The game's view. It owns the game thread, where the native engine's calls are made.
 */
public class GameView extends SurfaceView {
	private Handler gameHandler;

	public GameView(Context context) {
		super(context);
		HandlerThread gameThread = new HandlerThread("GameThread");
		gameThread.start();
		gameHandler = new Handler(gameThread.getLooper());
	}

	public void runOnGameThread(Runnable r) {
		gameHandler.post(r);
	}
}
