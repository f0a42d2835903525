import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer {
	
	/**
	* Sound play
	*/
	
	/**
	* Members
	*/
	Player player;
	String resourcePath, mimeType;
	int volume=100;

	/**
	* Constructor
	* @param resPath string
	* @param mime string
	* @exception Exception
	*/
	SoundPlayer(String resPath, String mime) throws Exception {
		resourcePath=resPath;
		mimeType=mime;
		initPlayer();
		setVolume(50);
	}
	
	/**
	* Initialize player
	* @throws Exception
	*/
	void initPlayer() throws Exception {
		// The stream is single-use, so any reopen needs a fresh stream and player.
		player=Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), mimeType);
		player.realize();
	}

	/**
	* Play
	* @throws Exception
	*/
	public void play() throws Exception {
		// A failed start closes the player, rebuilds it, applies the last stored volume and tries
		// once more; a second failure reaches the caller.
		try {
			player.start();
		} catch (Exception e) {
			player.close();
			initPlayer();
			setVolume(volume);
			player.start();
		}
	}
	
	/**
	* Reopen if closed
	* @throws Exception
	*/
	public void reopenIfClosed() throws Exception {
		// A prefetched or started player is closed and reopened.
		if (player.getState()>=Player.PREFETCHED) {
			player.close();
			try {initPlayer();} catch (IOException e) {}
			setVolume(volume);
		}
	}

	/**
	* Set volume
	* @param vol int
	*/
	void setVolume(int vol) {
		try {
			// Stored before the control call, so the level survives even when the player has no
			// volume control.
			volume=vol;
			((VolumeControl) player.getControl("VolumeControl")).setLevel(vol);
		} catch (Exception e) {}
	}
	
}
