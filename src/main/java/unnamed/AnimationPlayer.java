/*
 * Loads per-frame data from a resource and keeps a list of AnimationTrack objects. A background
 * thread steps their frames on a 20 ms clock and asks the owning GameScreen to repaint, while draw
 * hands each track's current frame to the SpriteFont with its offsets. startAnimation adds a track
 * and starts the thread when needed. The loop ends once running is cleared by stopAll, reset or
 * updateRunning.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays frame sets from a ".anm" resource. It ticks on its own thread while any timed track is
 * playing. The track list is shared by the painting, game and animation threads, so the methods
 * that go through it are synchronized.
 */
public final class AnimationPlayer implements Runnable {
	private GameScreen owner;
	/**
	 * Indexed [frame set][frame][field]: field 0 is the frame handed to the renderer, 1 its
	 * duration in 20 ms ticks, and 2 and 3 signed x and y offsets.
	 */
	private byte frameData[][][] = null;
	private SpriteFont renderer;
	private Vector playing = new Vector();
	private int nextId = 0;
	private boolean running = false;
	/**
	 * Id of the last non-looping track whose frame advanced.
	 */
	public int lastId = -1;

	public AnimationPlayer(GameScreen owner, SpriteFont renderer, char imageType) {
		this.owner = owner;
		this.renderer = renderer;
		this.loadAnimation(imageType+"");
	}

	public final void run(){
		do {
			try {
				// Polls about every 10 ms. The loop ends only when running is false at the check.
				Thread.sleep(10);
			}catch(InterruptedException ie){}
			if (running && this.advanceFrames(System.currentTimeMillis())){
				this.owner.requestRepaint();
			}
		}while(running);
	}

	public final synchronized void reset(){
		running = false;
		renderer = null;
		frameData = null;
		playing.removeAllElements();
		System.gc();
	}

	/**
	 * The returned value is the new track's id, which updatePosition expects.
	 */
	public final synchronized int startAnimation(int frameSet, int x, int y, boolean looping){
		AnimationTrack track = new AnimationTrack(this, frameSet, x, y, true, looping);
		playing.addElement(track);
		updateRunning();
		return track.getId();
	}
	
	public final synchronized void updatePosition(int id, int x, int y){
		AnimationTrack track;
		for (int i = 0; i < playing.size(); i++){
			track = (AnimationTrack)playing.elementAt(i);
			if (track.getId() == id){
				// Moves by the given amounts rather than setting the position, and does so for
				// every track with that id.
				track.addX(x);
				track.addY(y);
			}
		}
	}

	public final synchronized void stopAll(){
		playing.removeAllElements();
		running = false;
	}

	public final synchronized void draw(Graphics g, int displaceX, int displaceY){
		AnimationTrack track;
		for (int i = 0; i < playing.size(); i++){
			track = (AnimationTrack)playing.elementAt(i);
			renderer.drawFrame(g,
			frameData[track.getFrameSet()][
			track.getFrameIndex()][0],
			track.getX()+frameData[track.getFrameSet()][
			track.getFrameIndex()][2]+displaceX,
			track.getY()+frameData[track.getFrameSet()][
			track.getFrameIndex()][3]+displaceY);
		}
	}

	private void loadAnimation(String imageName){
		InputStream in;
		try {
			in = this.getClass().getResourceAsStream("/"+imageName+".anm");
		}
		catch (NullPointerException e) {return;}
		if (in == null)
			return;

		DataInputStream file = new DataInputStream(in);
		try {
			// The format is an unsigned set count, then for each set an unsigned frame count and
			// four bytes per frame. A missing resource leaves frameData null.
			int len = byteToInt(file.readByte());
			frameData = new byte[len][][];
			int len1;
			for (int m = 0; m < len; m++){
				len1 = byteToInt(file.readByte());
				frameData[m] = new byte[len1][4];
				for (int n = 0; n < len1; n++){
					for (int o = 0; o < 4; o++){
						frameData[m][n][o] = file.readByte();
					}
				}
			}
		}
		catch (IOException e) {e.printStackTrace();}
		finally{
			try{file.close();}
			catch(IOException e){e.printStackTrace();}
		}
	}

	private void updateRunning(){
		AnimationTrack track;
		int i = 0;
		// When already running, this only recomputes whether any timed track remains; the existing
		// thread keeps polling and no second one starts. Otherwise a thread starts once a timed
		// track is found.
		if (running){
			boolean nc = false;
			while (i < playing.size() && !nc){
				track = (AnimationTrack)playing.elementAt(i);
				nc = track.isTimed();
				i++;
			}
			running = nc;
			return;
		}
		else
			while(i < playing.size() && !running){
				track = (AnimationTrack)playing.elementAt(i);
				running = track.isTimed();
				i++;
			}
		if (running){
			new Thread(this).start();
		}
	}

	private synchronized boolean advanceFrames(long curTime){
		AnimationTrack track;
		boolean changed = false;
		for (int i = 0; i < playing.size(); i++){
			track = (AnimationTrack)playing.elementAt(i);
			if (!track.isFinished()){
				// Compares elapsed time in 20 ms ticks against the frame's end. With durations 3
				// and 5 the ends are 3 and 8, so frame 0 shows until over 60 ms and frame 1 until
				// over 160 ms.
				if ((curTime-track.getStartTime())/
				20L >
				track.getCumulativeTimes()[
				track.getFrameIndex()]){
					if (track.getFrameIndex()+1 ==
					track.getFrameCount() &&
					!track.isLooping()){
						playing.removeElement(track);
						// Steps back so the element moved into this slot by the removal isn't
						// skipped.
						i--;
						changed = true;
					}
					else{
						track.advanceFrameIndex();
						// A looping track that stepped past its last frame restarts at frame 0
						// with a new start time, since the cumulative times count from startTime.
						if (track.getFrameIndex() ==
						track.getFrameCount() &&
						track.isLooping()){
							track.setFrameIndex((byte)0);
							track.setStartTime(curTime);
						}
						if (!track.isLooping())
							this.lastId = track.getId();
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	//Conversion function: Byte to Integer
	private static int byteToInt(byte b){
		return b&0xFF;
	}

	final int[] computeCumulativeTimes(int frameSet){
		int[] cumulativeTimes = null;
		int cumulativeTime = 0;
		cumulativeTimes = new int[frameData[frameSet].length];
		for (int i = 0; i < frameData[frameSet].length; i++){
			// Durations are read unsigned, so each frame lasts 0 to 255 ticks.
			cumulativeTime += byteToInt(frameData[frameSet][i][1]);
			cumulativeTimes[i] = cumulativeTime;
		}
		return cumulativeTimes;
	}

	public final int getNextId(){
		return nextId;
	}

	public final int allocateId(){
		return nextId++;
	}
}
