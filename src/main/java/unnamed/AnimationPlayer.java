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
	private byte frameData[][][] = null;
	private SpriteFont renderer;
	private Vector playing = new Vector();
	private int nextId = 0;
	private boolean running = false;
	public int lastId = -1;

	public AnimationPlayer(GameScreen owner, SpriteFont renderer, char imageType) {
		this.owner = owner;
		this.renderer = renderer;
		this.loadAnimation(imageType+"");
	}

	public final void run(){
		do {
			try {
				// 32/3 is integer division, so the thread wakes about every 10 ms.
				Thread.sleep(32/3);
			}catch(InterruptedException ie){}
			if (running && this.advanceFrames(System.currentTimeMillis())){
				this.owner.requestRepaint();
			}
		}while(running);
	}

	/**
	 * Drops the renderer and the frame data, so the player cannot draw or start tracks afterwards.
	 */
	public final synchronized void reset(){
		running = false;
		renderer = null;
		frameData = null;
		playing.removeAllElements();
		System.gc();
	}

	/**
	 * The id is used as the frame-set index. The returned value is the new track's id, which
	 * updatePosition expects.
	 */
	public final synchronized int startAnimation(int id, int x, int y, boolean raster){
		AnimationTrack track;
		track = new AnimationTrack(this, id, x, y, true, raster);
		playing.addElement(track);
		updateRunning();
		return AnimationTrack.getId(track);
	}
	
	public final synchronized void updatePosition(int id, int x, int y){
		AnimationTrack track;
		for (int i = 0; i < playing.size(); i++){
			track = (AnimationTrack)playing.elementAt(i);
			if (AnimationTrack.getId(track) == id){
				// Moves are relative: x and y are added to the track position.
				AnimationTrack.addX(track, x);
				AnimationTrack.addY(track, y);
			}
		}
	}

	public final synchronized void stopAll(){
		playing.removeAllElements();
		// The thread exits after its current sleep.
		running = false;
	}

	public final synchronized void draw(Graphics g, int displaceX, int displaceY){
		AnimationTrack track;
		for (int i = 0; i < playing.size(); i++){
			track = (AnimationTrack)playing.elementAt(i);
			// A frame row holds [0] the sprite index, [1] the duration in 20 ms ticks, and [2] and
			// [3] the x and y offsets.
			renderer.drawFrame(g,
			frameData[AnimationTrack.getFrameSet(track)][
			AnimationTrack.getFrameIndex(track)][0],
			AnimationTrack.getX(track)+frameData[AnimationTrack.getFrameSet(track)][
			AnimationTrack.getFrameIndex(track)][2]+displaceX,
			AnimationTrack.getY(track)+frameData[AnimationTrack.getFrameSet(track)][
			AnimationTrack.getFrameIndex(track)][3]+displaceY);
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
			// The format is a set count byte, then per set a frame count byte and four bytes per
			// frame. Counts are unsigned, up to 255. A missing resource leaves frameData null.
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
		// While already running, this only rechecks whether a timed track remains. A new thread is
		// started only from the stopped state.
		if (running){
			boolean nc = false;
			while (i < playing.size() && !nc){
				track = (AnimationTrack)playing.elementAt(i);
				nc = AnimationTrack.isTimed(track);
				i++;
			}
			running = nc;
			return;
		}
		else
			while(i < playing.size() && !running){
				track = (AnimationTrack)playing.elementAt(i);
				running = AnimationTrack.isTimed(track);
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
			if (!AnimationTrack.isFinished(track)){
				// A frame ends when the whole 20 ms ticks since start exceed its cumulative time.
				// Durations 3 and 2 give [3, 5], so frame 0 shows until 80 ms and frame 1 until
				// 120 ms.
				if ((curTime-AnimationTrack.getStartTime(track))/
				20L >
				AnimationTrack.getCumulativeTimes(track)[
				AnimationTrack.getFrameIndex(track)]){
					if (AnimationTrack.getFrameIndex(track)+1 ==
					AnimationTrack.getFrameCount(track) &&
					!AnimationTrack.isLooping(track)){
						// A non-looping track is removed once its last frame has run out.
						playing.removeElement(track);
						i--;
						changed = true;
					}
					else{
						AnimationTrack.advanceFrameIndex(track);
						if (AnimationTrack.getFrameIndex(track) ==
						AnimationTrack.getFrameCount(track) &&
						AnimationTrack.isLooping(track)){
							// A looping track wraps to frame 0 and restarts its clock, because
							// cumulative times count from the start.
							AnimationTrack.setFrameIndex(track, (byte)0);
							AnimationTrack.setStartTime(track, curTime);
						}
						if (!AnimationTrack.isLooping(track))
							this.lastId = AnimationTrack.getId(track);
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	//Conversion function: Byte to Integer
	private static int byteToInt(byte b){
		// j only repeats bits already in i, so the result is b & 0xFF; -1 becomes 255.
		int i = b&(16*16-1);
		int j = b&(16*15);
		return j|i;
	}

	private int[] computeCumulativeTimes(int frameSet){
		int[] cumulativeTimes = null;
		int cumulativeTime = 0;
		cumulativeTimes = new int[frameData[frameSet].length];
		for (int i = 0; i < frameData[frameSet].length; i++){
			cumulativeTime += byteToInt(frameData[frameSet][i][1]);
			cumulativeTimes[i] = cumulativeTime;
		}
		return cumulativeTimes;
	}

	public static final int[] getCumulativeTimes(
	AnimationPlayer o, int frameSet){
		return o.computeCumulativeTimes(frameSet);
	}

	public static final int getNextId(AnimationPlayer o){
		return o.nextId;
	}

	public static final int allocateId(AnimationPlayer o){
		return o.nextId++;
	}
}
