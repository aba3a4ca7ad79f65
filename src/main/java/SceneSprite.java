/**
 * Animated background prop backed by an animation definition.
 */
public final class SceneSprite extends Actor {

// Loads a scene asset and prepares animation frames.
    public final void loadScene(String aFile, int aIndex, int aX, int aY, int aType, int aState) throws Exception {
        cursor = new AnimationCursor();
        sceneName = aFile;
        animData = ResourceCache.loadMap(new StringBuffer().append("/a/").append(sceneName).toString());
        typeId = aIndex;
        if (aType == 102) {
            frameIds = new int[]{5, 6, 7, 8};
        } else if (aType == 100 || aType == 101) {
            frameIds = new int[]{21, 22};
        } else {
            frameIds = new int[]{0};
        }
        anchorType = 1;

        cursor.setAnimation(typeId, animData);
        hitBox = animData.getGroupBounds(animData.getPointX(typeId, cursor.state[2]));
        x = aX;
        y = aY;
        variant = aType;
        active = aState == 1;
        priority = 20;
    }

// Releases resources associated with the prop.
    public final void unload() {
        ResourceCache.removeMap(new StringBuffer().append("/a/").append(sceneName).toString());
        animData.releaseImages();
    }
}// SceneSprite
