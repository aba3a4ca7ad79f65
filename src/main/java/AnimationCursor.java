/**
 * Playback position in one sequence of an AnimationData. The cursor holds no data itself, so one
 * AnimationData can be played by several cursors.
 */
public final class AnimationCursor {
    /**
     * 0 the group to draw now, 1 the sequence, 2 the frame (point) within the sequence, 3 the
     * tick within that frame, 4 set to 1 once the sequence has played to its end. A new cursor
     * plays sequence 0 from its first frame.
     */
    public int[] state = new int[5];
    /**
     * False until setAnimation or advance first runs, so that setting sequence 0 on a new cursor
     * still picks the group of its first frame.
     */
    private boolean started;

    /**
     * Starts sequence seq from its first frame. Nothing changes when seq is already playing, so
     * callers may call this every tick and still see the sequence end. Writing -1 into state[1]
     * makes the next call restart the sequence.
     */
    public final void setAnimation(int seq, AnimationData data) {
        // Only a real change of sequence resets the frame, tick and end flag, so repeated calls
        // with the playing sequence keep its progress.
        if (this.started && seq == this.state[1]) {
            return;
        }

        this.started = true;
        this.state[1] = seq;
        this.state[2] = 0;
        this.state[3] = 0;
        this.state[4] = 0;
        this.state[0] = data.getFrameGroup(seq, 0);
    }

    /**
     * Called once per drawn frame. Each frame of the sequence stays for the duration stored with
     * it in frameData (at least one call). After the last frame the sequence starts over and
     * state[4] becomes 1, which stays until the next sequence is set.
     */
    public final void advance(AnimationData data) {
        int seq = this.state[1];
        // A sequence with no frames, or the -1 that setAnimation's restart rule writes into
        // state[1], leaves the cursor as it is.
        if (seq < 0 || seq >= data.frameCounts.length || data.frameCounts[seq] <= 0) {
            return;
        }

        this.started = true;
        // A frame index at or past the end starts over at frame 0 before it is used to index
        // frameData.
        if (this.state[2] >= data.frameCounts[seq]) {
            this.state[2] = 0;
        }

        // frameData holds two ints per frame with the duration second, so frame 2 reads
        // frameData[seq][5]. The tick is raised before the comparison, so a duration of 0 or 1
        // still lasts one call.
        if (++this.state[3] >= data.frameData[seq][(this.state[2] << 1) + 1]) {
            this.state[3] = 0;
            if (++this.state[2] >= data.frameCounts[seq]) {
                this.state[2] = 0;
                this.state[4] = 1;
            }
        }

        this.state[0] = data.getFrameGroup(seq, this.state[2]);
    }
}
