package unnamed;

/**
 * State of one playing frame set. AnimationPlayer reads and changes it through the static
 * accessors.
 */
public final class AnimationTrack {

	private int id, x, y, frameSet;
	private byte frameIndex;
	private int frameCount;
	private boolean timed = false;
	private boolean looping = false;
	/**
	 * Nothing in this class sets finished to true.
	 */
	private boolean finished;
	private long startTime;
	private int[] cumulativeTimes = null;

	public AnimationTrack(
	AnimationPlayer owner, int frameSet, int x, int y, boolean timed, boolean raster){
		this.frameSet = frameSet;
		this.x = x;
		this.y = y;
		this.timed = timed;
		if (this.timed)
			startTime = System.currentTimeMillis();
		frameIndex = 0;
		// Each track gets its own running sum of frame durations. frameCount is the number of
		// frames in the set.
		this.cumulativeTimes =
		AnimationPlayer.getCumulativeTimes(owner, this.frameSet);
		frameCount = this.cumulativeTimes.length;
		// The id is read after the counter moves, so the first track of a player gets id 1.
		AnimationPlayer.allocateId(owner);
		this.id = AnimationPlayer.getNextId(owner);
		looping = raster;
		finished = false;
	}

	public static final int getId(AnimationTrack o){
		return o.id;
	}

	public static final int getX(AnimationTrack o){
		return o.x;
	}

	public static final boolean isLooping(AnimationTrack o){
		return o.looping;
	}

	public static final int addX(AnimationTrack o, int x){
		return o.x += x;
	}

	public static final int getY(AnimationTrack o){
		return o.y;
	}

	public static final int addY(AnimationTrack o, int y){
		return o.y += y;
	}

	public static final boolean isFinished(AnimationTrack o){
		return o.finished;
	}

	public static final int getFrameSet(AnimationTrack o){
		return o.frameSet;
	}

	public static final byte getFrameIndex(AnimationTrack o){
		return o.frameIndex;
	}

	public static final byte setFrameIndex(AnimationTrack o, byte value){
		return o.frameIndex = value;
	}

	public static final byte advanceFrameIndex(AnimationTrack o){
		// Returns the index before the increment. frameIndex is a byte, so sets over 127 frames
		// wrap negative.
		return o.frameIndex++;
	}

	public static final boolean isTimed(AnimationTrack o){
		return o.timed;
	}

	public static final long getStartTime(AnimationTrack o){
		return o.startTime;
	}

	public static final long setStartTime(AnimationTrack o, long startTime){
		return o.startTime = startTime;
	}

	public static final int[] getCumulativeTimes(AnimationTrack o){
		return o.cumulativeTimes;
	}

	public static final int getFrameCount(AnimationTrack o){
		return o.frameCount;
	}
}
