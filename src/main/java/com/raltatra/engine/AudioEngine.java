/*
 * Plays game sounds handed over as raw byte arrays through a fixed pool of ten reusable
 * MediaPlayer subclasses, and reports finished sounds back to native code. init() must run first:
 * it creates the singleton, fills the pool and starts the native side. Each play call writes the
 * bytes to a temporary file, claims a free player and tags it with the caller's sound id. The
 * per-sound and all-sound controls later find players by that id and their free flag. The shared
 * completion listener frees non-repeating players and tells native code which sound ended.
 */
package com.raltatra.engine;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AudioEngine {
	/**
	 * Handler that MediaVolumeInfo uses to apply volume changes after a delay.
	 */
	public static Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};

	public static AudioEngine instance = null;
	/**
	 * Size of the pool; the loops use this and players.length interchangeably, and both equal ten.
	 */
	private static int playerCount = 10;
	public static FileMediaPlayer[] players = new FileMediaPlayer[playerCount];

	/**
	 * playSoundFromBuffer dereferences instance, so this must run before any sound is played. The
	 * players are created through the instance because FileMediaPlayer is an inner class that
	 * needs an enclosing AudioEngine.
	 */
	public static void init(){
		instance = new AudioEngine();
		instance.createPlayers();
		AudioEngine.initJNI();
	}

	public void createPlayers() {
		for(int i=0; i<players.length; i++){
			players[i] = new FileMediaPlayer();
		}
	}
	
	/**
	 * Claims the first free slot by clearing its free flag. When all ten are busy it takes slot 0
	 * and resets it, which cuts off whatever slot 0 was playing; that slot's free flag is already
	 * false, so nothing needs to change there.
	 */
	private FileMediaPlayer getNextFreePlayer() {
		EngineLog.verbose("AudioEngine", "getNextFreeMediaPlayer");
		for(int i=0; i<players.length; i++){
			FileMediaPlayer player = players[i];
			if(player.isFree()){
				player.setFree(false);
				return player;				
			}
		}
		
		// No free player left: reuse the first one
		EngineLog.verbose("AudioEngine", "MediaPlayerBuf not enough");		
		FileMediaPlayer player = players[0];
		player.reset();
		return player;
	}
	
	/**
	 * MediaPlayer is given a file descriptor, so the bytes are written to a temp file in the cache
	 * dir, which is deleted once opened. The stream stays open in dataStream for seekToPos until the
	 * player takes another sound. On any exception the error is logged, the claimed player is freed
	 * and nothing plays.
	 */
	public void playSoundFromBufferInternal(byte[] sound,final int soundId,boolean isRepeat, float volume)
	{
		EngineLog.verbose("AudioEngine", "playSoundFromBufferInternal " + soundId);
		FileMediaPlayer player = null;
		try{
			File tempMp3 = File.createTempFile("tmep", "mp3", MainActivity.getInstance().getCacheDir());   
			tempMp3.deleteOnExit();   
			FileOutputStream os = new FileOutputStream(tempMp3);   
			os.write(sound);   
			os.close();   

			FileInputStream data = new FileInputStream(tempMp3);				
			// The open stream keeps the bytes readable, so the file can go now.
			tempMp3.delete();
			// The player is claimed only after the temp file is written, so a failure while
			// writing leaves every slot free and player null.
			player = getNextFreePlayer();
			// The stream of the sound this player last held is no longer needed.
			if (player.dataStream != null) player.dataStream.close();
			player.dataStream = data;
			// reset returns the player to the idle state that setDataSource requires, whether it
			// last played, stopped or failed.
			player.reset();
			player.setDataSource(data.getFD());
			player.setSoundId(soundId);
			player.setOnCompletionListener(completionListener);
			player.setReplay(isRepeat);
			player.setVolume(volume, volume);
			player.prepare();
			player.start();	
			// seekToPos relies on dataStream and fileLength to reopen the same file at an offset.
			player.fileLength = sound.length;
			player.playing = true;
		} catch (Exception e) {
			EngineLog.error("AudioEngine", "playSoundFromBufferInternal error " + e.toString());
			if (player != null) {
				player.setFree(true);
			}
		}
	}
	
	/**
	 * MediaPlayer.seekTo takes milliseconds. Only the first reserved player carrying this id is
	 * moved and restarted.
	 */
	public static void seekToTime(int sid, int time){
		EngineLog.debug("AudioEngine", "seekToTime," + sid + "," + time);
		for (int i = 0; i < playerCount; i++) {
			if (!players[i].isFree() && players[i].getSoundId() == sid) {
				players[i].seekTo(time);
				players[i].start();
				players[i].playing = true;
				break;
			}
		}
	}

	/**
	 * Seeks by byte offset rather than by time. It reopens the kept dataStream with pos as the
	 * start and fileLength - pos as the length, so fileLength 1000 and pos 200 plays the last 800
	 * bytes. This depends on dataStream still being open.
	 */
	public static void seekToPos(int sid, int pos) {

		EngineLog.debug("AudioEngine", "seekToPos," + sid + "," + pos);
		for (int i = 0; i < playerCount; i++) {
			FileMediaPlayer player = players[i];
			if (!player.isFree() && player.getSoundId() == sid) {
				try {
					EngineLog.debug("AudioEngine", "seekToPos," + player.fileLength);
					player.reset();
					player.setDataSource(player.dataStream.getFD(), pos, player.fileLength - pos);
					player.prepare();
					player.start();
					player.playing = true;
				} catch (Exception e) {
					EngineLog.error("AudioEngine", "seekToPos error " + e.toString());
				}
				break;
			}
		}

	}
	
	public static void playSoundFromBuffer(byte[] sound, final int soundId, boolean isRepeat, float volume)
	{
		EngineLog.debug("AudioEngine","playSoundFromBuffer,"+soundId+","+isRepeat+","+volume);
		instance.playSoundFromBufferInternal(sound,soundId,isRepeat,volume);		
	}

	/**
	 * Frees every reserved player without closing its dataStream; that stream is closed only when
	 * the slot is next claimed.
	 */
	public static void stopAllSounds(){
		EngineLog.verbose("AudioEngine", "stopAllSounds ");
		for (int i = 0; i < playerCount; i++) {
			
			if (players[i].isFree()) {
				continue;
			}

			players[i].stop();
			players[i].setFree(true);
			players[i].playing = false;
			EngineLog.verbose("AudioEngine", "stopSound ok " + i);
		}
	}
	
	/**
	 * Clears playing, unlike pause(), so the lifecycle resume() will not restart these sounds.
	 */
	public static void pauseAllSounds() {
		EngineLog.verbose("AudioEngine", "pauseAllSounds ");
		for (int i = 0; i<playerCount; i++) {

			if (!players[i].isFree()) {
				players[i].pause();
				players[i].playing = false;
			}
		}
	}
	
	public static void resumeAllSounds() {
		EngineLog.verbose("AudioEngine", "resumeAllSounds ");
		for (int i = 0; i<playerCount; i++) {

			if (!players[i].isFree()) {
				players[i].start();
				players[i].playing = true;
			}
		}		
	}
	
	/**
	 * Stops and frees only the first reserved player whose id matches; other players with the same
	 * id are left alone.
	 */
	public static void stopSound(int sid){
		for (int i = 0; i < playerCount; i++) {
			if (players[i].isFree() || players[i].getSoundId() != sid) {
				continue;
			}

			players[i].stop();
			players[i].setFree(true);
			players[i].playing = false;
			EngineLog.verbose("AudioEngine", "stopSound ok " + i);
			return;
		}
	}
	
	public static void pauseSound(int sid){
		for (int i = 0; i < playerCount; i++) {
			if (!players[i].isFree() && players[i].getSoundId() == sid) {
				players[i].pause();
				players[i].playing = false;
				return;
			}
		}
	}
	
	/**
	 * Only the first matching player is changed, and the new volume is applied 200 ms later on
	 * mainHandler's thread rather than immediately.
	 */
	public static void setVolume(int sid,float volume) {
		EngineLog.debug("AudioEngine", "javasetVolume " + sid + ", " + volume);
		for (int i = 0; i < playerCount; i++) {
			FileMediaPlayer player = players[i];
			if (!player.isFree() && player.getSoundId() == sid) {
				EngineLog.verbose("AudioEngine", "before new MediaPlayerVolumeInfo " + sid + ", " + volume);
				MediaVolumeInfo volumeInfo = new MediaVolumeInfo(player, volume);
				volumeInfo.execute();
				return;
			}
		}
	}	
	
	public static class MediaVolumeInfo
	{
		FileMediaPlayer player;
		float volume;

		public MediaVolumeInfo(FileMediaPlayer Player, float value)
		{
				EngineLog.debug("AudioEngine", "construct MediaPlayerVolumeInfo " + value);
				player = Player;
				volume = value;
		}

		public void execute()
		{
			EngineLog.debug("AudioEngine", "MediaPlayerVolumeInfo execute");
			Runnable runner = new Runnable()
			{
				public void run()
				{
					try
					{
						EngineLog.debug("AudioEngine", "MediaPlayerVolumeInfo Runnable");
						// Any exception here is swallowed, for example if the player has since
						// been released.
						player.setVolume(volume, volume);
					}
					catch (Exception e)
					{

					}
				}
			};
			mainHandler.postDelayed(runner, 200);
		}
	}

	public static void resumeSound(int sid){
		for (int i = 0; i < playerCount; i++) {
			if (players[i].isFree() || players[i].getSoundId() != sid) {
				continue;
			}

			players[i].start();
			players[i].playing = true;
			
			return;
		}
	}
	
	/**
	 * Leaves the playing flag untouched, so resume() restarts only the sounds that were playing
	 * before the app paused. Only a playing player is paused: an idle or stopped one can't be.
	 */
	public static void pause() {
		if (instance == null)
			return;
		
		for (int i = 0; i < playerCount; i++) {
			if (players[i].isPlaying()) {
				players[i].pause();
			}
		}
	}	
	
	public static void resume() {
		if (instance == null)
			return;

		for (int i = 0; i < playerCount; i++) {
			FileMediaPlayer player = players[i];
			if(player != null && !player.isFree() && player.playing){
				player.start();	
			}
		}
	}
	
	/**
	 * Schedules the native release on the game thread even when init never ran. It then releases
	 * all ten players, after which they cannot be used again.
	 */
	public static void purge() {
        MainActivity.getInstance().getGameView().runOnGameThread(new Runnable() {
			public void run() {
				releaseJNI();
			}
		});
		
		if (instance == null)
			return;	
		
		for (int i = 0; i < playerCount; i++) {
			players[i].release();
		}
	}
	
	private static native void releaseJNI();
	private static native void initJNI();
	private static native void onAudioOver(int soundId);

    /**
     * Finds the finished player by identity in the pool. The id -1 is the default before
     * setSoundId, so native code is told only about sounds that were given an id.
     */
    public static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			for(int i=0; i<players.length; i++){
				if(players[i] == mp){
					FileMediaPlayer fplayer = (FileMediaPlayer)mp;
					// Repeating players stay reserved and start again from the beginning
					if(fplayer.isReplay()){
						fplayer.start();
					}
					else{
						fplayer.setFree(true);
						fplayer.playing = false;
						
						if(fplayer.getSoundId() != -1){
							final int soundId = fplayer.getSoundId();
							GameUtils.postToGameThread(new Runnable(){
									@Override
									public void run() {
										AudioEngine.onAudioOver(soundId);
									}});
						}
						
						EngineLog.verbose("AudioEngine", "===== play over " + i + " " + fplayer.getSoundId());
					}
				}
			}
		}
	};
	
	/**
	 * The free flag marks a slot as reserved in the pool. The playing flag records whether the
	 * engine wants the sound audible, which is separate from MediaPlayer.isPlaying and is what
	 * resume() checks.
	 */
	public class FileMediaPlayer extends MediaPlayer{
		private boolean replay = false;
		private boolean free = true;
		private int soundId = -1;
		public FileInputStream dataStream;
		public boolean playing = false;
		public long fileLength = -1;
		
		public void setReplay(boolean isReplay){
			replay = isReplay;
		}
		
		public boolean isReplay(){
			return replay;
		}
		
		public boolean isFree(){
			return free;
		}
		
		public void setFree(boolean v){
			free = v;
		}
		
		public int getSoundId(){
			return soundId;
		}

		public void setSoundId(int id){
			soundId = id;
		}
	}
}
