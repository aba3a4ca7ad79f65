/**
 * Animated background prop backed by an animation definition.
 */
public final class SceneSprite extends Actor {

// Loads a scene asset and prepares animation frames.
    public final void loadScene(String aFile, int startState, int aX, int aY, int aType, int activeFlag) throws Exception {
        cursor = new AnimationCursor();
        fileName = aFile;
        // The key is "/a/" plus the file name; unload must rebuild the same key.
        animData = ResourceCache.loadAnimation(new StringBuffer().append("/a/").append(fileName).toString());
        state = startState;
        // Type ids 100 to 102 choose fixed state lists; any other type uses the single state 0.
        if (aType == 102) {
            stateIds = new int[]{5, 6, 7, 8};
        } else if (aType == 100 || aType == 101) {
            stateIds = new int[]{21, 22};
        } else {
            stateIds = new int[]{0};
        }
        kind = 1;

        cursor.setAnimation(state, animData);
        // startState must be a valid sequence, since a -1 group from getFrameGroup makes
        // getGroupBounds throw.
        groupBounds = animData.getGroupBounds(animData.getFrameGroup(state, cursor.state[2]));
        posX = aX;
        posY = aY;
        typeId = aType;
        // Only the flag value 1 activates the sprite.
        active = activeFlag == 1;
        hitRadius = 20;
    }

// Releases resources associated with the prop.
    public final void unload() {
        ResourceCache.removeAnimation(new StringBuffer().append("/a/").append(fileName).toString());
        animData.releaseImages();
    }
}// SceneSprite
