/**
 * Steps a position through a list of timed points stored in the owner's packed dataWords table,
 * and draws the current point. initPath must run first. It takes the point list from the high 16
 * bits of the path's word, whose own high half holds the point count. It starts at the first
 * point, or at the last when reversed. advance spends elapsed time against each point's duration,
 * and applyPoint draws the point reached.
 */
public class PathWalker {

	public boolean reverse;

	public boolean loop;

	public boolean active;

	public int pointList;

	public int pointIndex;

	public int pathStart;
	public int accumulated;
	public int speed;
	private final Game owner;

	PathWalker(Game o) {
		owner = o;
	}
	
	/**
	 * mirrored draws the current point flipped, as for a sprite facing left.
	 */
	public void applyPoint(int x, int y, boolean mirrored) {
		int point = owner.readDataWord(pointList, pointIndex);
		
		if (mirrored) {
			Game.drawGroupMirroredOf(owner,point, x, y);
		} else {
			Game.drawGroupAtOf(owner,point, x, y);
		}
	}

	public void initPath(int pathIndex, boolean pathLoop, boolean pathReverse, int pathSpeed) {
		pathStart = pathIndex;
		pointList = (short) ((owner.dataWords[pathIndex + 0] & 0xFFFF0000) >> 16);
		loop = pathLoop;
		reverse = pathReverse;
		active = true;
		speed = pathSpeed;
		pointIndex = 0;
		if (reverse) {
			pointIndex = (short) ((owner.dataWords[pointList + 0] & 0xFFFF0000) >> 16) - 1;
		}
		pointList = (short) ((owner.dataWords[pathIndex + 0] & 0xFFFF0000) >> 16);
	}

	public void advance(int milliseconds, boolean teleport) {

		if (active) {
			final short count = (short) ((owner.dataWords[pointList + 0] & 0xFFFF0000) >> 16);
			
			// speed is 16.16 fixed point: at 65536 a 40 ms step adds 40, and at 32768 it adds 20.
			accumulated += (milliseconds * speed) >> 16;
			
			// Without teleport at most one point is passed per call. With teleport, points keep
			// being passed while time covers their durations, wrapping when looping.
			while (active) {
				final int point = owner.readDataWord(pointList, pointIndex);
				
				final int duration = owner.dataWords[point + 0];
				
				if (accumulated >= duration) {
					accumulated -= duration;
					
					// Without teleporting, at most 500 units carry over
					if (!teleport && accumulated > 500) {
						accumulated = 500;
					}
					
					if (reverse) {
						pointIndex--;
						if (pointIndex < 0) {
							pointIndex = count - 1;
							
							if (loop) {
								if (!teleport) {
									break;
								}
							} else {
								pointIndex = 0;
								active = false;
								break;
							}
						}
					} else {
						pointIndex++;
						if (pointIndex >= count) {
							pointIndex = 0;
							
							if (loop) {
								if (!teleport) {
									break;
								}
							} else {
								pointIndex = count - 1;
								active = false;
								break;
							}
						}
					}
					
					if (!teleport) {
						break;
					}
				} else {
					break;
				}
			}
		} else {
			// An inactive walker keeps no leftover time.
			accumulated = 0;
		}
	}
	
}
