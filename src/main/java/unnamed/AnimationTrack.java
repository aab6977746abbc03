/*
 * Holds a frame set's position, current frame, start time and the cumulative frame end times
 * computed by the owning AnimationPlayer, which moves, steps and restarts it.
 */
package unnamed;

/**
 * State of one playing frame set. AnimationPlayer reads and changes it through the accessors.
 */
public final class AnimationTrack {

	private int id, x, y, frameSet;
	private byte frameIndex;
	private int frameCount;
	private boolean timed = false;
	private boolean looping = false;
	private boolean finished;
	private long startTime;
	private int[] cumulativeTimes = null;

	public AnimationTrack(
	AnimationPlayer owner, int frameSet, int x, int y, boolean timed, boolean looping){
		this.frameSet = frameSet;
		this.x = x;
		this.y = y;
		this.timed = timed;
		if (this.timed)
			startTime = System.currentTimeMillis();
		frameIndex = 0;
		this.cumulativeTimes =
		owner.computeCumulativeTimes(this.frameSet);
		// There is one cumulative time per frame, so the array length is the frame count.
		frameCount = this.cumulativeTimes.length;
		// allocateId bumps the shared counter and getNextId reads the new value, so ids start at 1
		// and follow creation order.
		owner.allocateId();
		this.id = owner.getNextId();
		this.looping = looping;
		finished = false;
	}

	public final int getId(){
		return id;
	}

	public final int getX(){
		return x;
	}

	public final boolean isLooping(){
		return looping;
	}

	public final int addX(int x){
		return this.x += x;
	}

	public final int getY(){
		return y;
	}

	public final int addY(int y){
		return this.y += y;
	}

	public final boolean isFinished(){
		return finished;
	}

	public final int getFrameSet(){
		return frameSet;
	}

	public final byte getFrameIndex(){
		return frameIndex;
	}

	public final byte setFrameIndex(byte value){
		return frameIndex = value;
	}

	public final byte advanceFrameIndex(){
		// Returns the old index. A looping track briefly reaches frameCount here before
		// AnimationPlayer sets it back to 0.
		return frameIndex++;
	}

	public final boolean isTimed(){
		return timed;
	}

	public final long getStartTime(){
		return startTime;
	}

	public final long setStartTime(long startTime){
		return this.startTime = startTime;
	}

	public final int[] getCumulativeTimes(){
		return cumulativeTimes;
	}

	public final int getFrameCount(){
		return frameCount;
	}
}
