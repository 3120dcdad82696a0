/*
 * Draws a multi-part animated sprite from a set of images and cell rectangles taken from an
 * Animation. setAnimation copies the animation's tables into fields. update selects the clip by
 * clipIndex, picks the frame sequence for the current clip frame and advances that frame every
 * ticksPerStep calls. paint then draws each part of currentFrames, so nothing is drawn until
 * update has set it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	Image[] images;		
	Animation animation;
	Particles currentFrames;
	IntBuffer currentClip;

	IntBuffer[] clips;
	Rect[][] cells;
	Particles[] frameSequences;
	Rect tmpCell = new Rect();
	
	int[] cellsPerFrame;
	int imageCount;
	int baseOffset;
	int clipCount;
	int unusedLong;
	int unusedGoto;
	int	loopCount;
	int	cellMap;
	int unusedIf;
	int unusedM;
	int unusedF;
	int unusedB;

	int clipFrame;
	int sequenceId;	
	int clipFrameCount;
	
	byte tickCounter = 0;
	byte ticksPerStep = 1;

	boolean paused = false;
	public byte clipIndex;
	public byte playMode;
	boolean mirrored, looping, loaded;

	
	public SpriteSheet() {
		
	}
	
	/**
	 * resource - the animation data file.
	 * images - comma-separated image names, loaded as "/name.png".
	 * fromCache - selects the cached loaders instead of the plain ones.
	 */
	public SpriteSheet(String resource, String images, boolean fromCache) {
		if (fromCache) {
			loadImages(resource, images);
		} else {
			loadFromResource(resource, images);
		}
	}
	
	/**
	 * The animation is read only when resource has more than one non-blank character, and a load
	 * failure is swallowed. images is sized from imageCount, so it stays empty without animation
	 * data. Names are read until the first null entry.
	 */
	public void loadImages(String resource,String  images) {
		try {
			if (resource.trim().length() > 1) {
				animation = GameScreen.loadDataCached(resource);
			}
			setAnimation(animation);
		} catch (Exception e) {}
		this.images = new Image[imageCount];

		String[] names = GameScreen.splitString(images, ',');
		for (int x = 0; x < names.length; x++) {
			if (names[x]==null) 
			{
				return;
			}
			this.images[x] = GameScreen.loadImageCached("/" + names[x] + ".png");
		}
	}
	
	public void loadFromResource(String resource,String  images) {
		// A null animation leaves the previous tables and imageCount unchanged, because
		// setAnimation ignores null.
		setAnimation(GameScreen.loadData(resource));

		String[] names = GameScreen.splitString(images, ',');
		this.images = new Image[imageCount];
		for (int x = 0; x < names.length; x++) {
			if (names[x]==null) 
			{
				return;
			}
			this.images[x] = DdzCanvas.loadImage("/" + names[x] + ".png");
		}
	}
	
	public void setAnimation(Animation animation) {
		if (animation != null) {
			imageCount = animation.imageCount;
			cellsPerFrame = animation.cellsPerFrame;
			cells = animation.cells;
			baseOffset = animation.baseOffset;
			frameSequences = animation.frameSequences;
			clipCount = animation.clipCount;
			clips = animation.clips;
			loopCount = animation.loopCount;
			cellMap = animation.cellMap;	
		}
	}

	public void paint(Graphics graphics, int x, int y) {
		if (currentFrames != null) {
			for (int i = 0; i < currentFrames.capacity; i++) {
				int image = currentFrames.imageIndexes[i];
				int cellIndex = currentFrames.cellIndexes[i];
				// Stops at the first part whose cell index is past its image's cell count, so
				// later parts of the frame are not drawn either.
				if (cellIndex >= cellsPerFrame[image]) {
					return;
				}
				Rect cell = cells[image][cellIndex];
				BaseCanvas.drawRegion(graphics, images[image],
						cell.x, cell.y, 
						cell.width, cell.height, 
						currentFrames.transforms[i], 
						x + currentFrames.offsetsX[i], 
						y + currentFrames.offsetsY[i]);
			}
		}
	}

	/**
	 * With ticksPerStep 3, the clip frame advances on every third call. A value of 0 never
	 * advances it, and pausing keeps counting ticks without advancing.
	 */
	public void update() {
		selectClip();
		if (currentClip != null) {
			// Past the clip end and not looping, the last selected sequence keeps being drawn.
			if (clipFrame < currentClip.values.length) {
				sequenceId = currentClip.values[clipFrame];
				currentFrames = frameSequences[sequenceId];
				clipFrameCount = currentClip.size;
			}
			if (ticksPerStep != 0) {
				tickCounter++;
				if (tickCounter % ticksPerStep == 0) {
					if (!paused) clipFrame++;
					tickCounter = 0;
				}
			}
			// Looping only rewinds clipFrame; the first frame's sequence is picked on the next
			// call.
			if (clipFrame >= currentClip.size && looping) {
				resetFrame();
			}
		}
	}

	public void selectClip() {
		if (clips == null) return; 
		// An out-of-range clipIndex is written back as 0, so the first clip plays.
		if (clipIndex < 0 || clipIndex >= clips.length) {
			clipIndex = 0;
		}
		currentClip = clips[clipIndex];
	}
	
	public void resetFrame() {
		clipFrame = 0;
	}
	
	public void release() {
		images = null;
		animation = null;
		currentFrames = null;
		currentClip = null;
		cells = null;
		frameSequences = null;
		clips = null;
	}
}
