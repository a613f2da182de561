package net.ixvoro.abuhanzalah.chilat;

/**
 * Copies the service position to the seek bar and time label. Posts itself again every 1000 ms
 * while playing.
 */
final class AltProgressUpdateRunnable implements Runnable {
		final Audio102403 owner;
		
		AltProgressUpdateRunnable(Audio102403 audio) {
			owner = audio;
		}
		
	    @Override
	    public final void run() {	    	
	    	if(owner.audioService != null) {
	    		if(owner.seekBar != null) {
	    			int position = owner.audioService.getCurrentPosition();
	    			
					// -1 means there is no position. The bar is then set to -1, which the SeekBar
					// clamps to 0.
					if(position != -1) {	    			
						owner.seekBar.setProgress(position);
						
						// Display the time in human readable format:
						owner.setTimeCurrent(TimeFormatter.format(position));
					}
					else {
						// The player isn't playing, so reset the slider and display time:
						owner.seekBar.setProgress(position);
						
						owner.setTimeCurrent("0:00");
					}
	    			
					// Update again in a little bit, if still playing:
					if(owner.audioService.isPlaying() == true) {
						// Stops once playback stops, so something else must post it again to
						// restart it.
						owner.seekBar.postDelayed(owner.positionUpdater, 1000);
					}
	    		}
	    	}
	    }
	}
