/*
 * Samples pixels from one of four images, reduces them to a palette of up to about 256 colors by
 * median-cut splitting, and draws the samples and palette inside a rotating RGB cube along with a
 * flat swatch grid. setup requests the images in the background and stops the draw loop. The first
 * key press restarts the loop and calls AnalyzeImage, which fills sampledColors, builds one VBox
 * holding every sample, and hands the list to SplitVBoxes, which fills palette. draw waits for the
 * current image to finish loading and reanalyzes it one frame after each switch; palette and
 * sampledColors are shared between the analysis and drawing paths.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class colorQuantization extends PApplet {
	/**
	 * The sample grid step is ceil(dimension / sqrt(8192)), about dimension / 90.5, so a 500-pixel
	 * side gives a step of ceil(5.52) = 6.
	 */
	public final int MAX_COLOR_SAMPLES = 8192;
	public final int DESIRED_COLORS = 256;
	PImage sourceImages[];
	PFont font;

	boolean locked = false;

	ArrayList vboxes = null;
	int sampledColors[] = null;
	int palette[] = null;

	int currentImage = 0;
	float elapsedTime = 0.0f;
	/**
	 * Holds the frame of the last image change; draw reanalyzes when frameCount is exactly one
	 * past it.
	 */
	int lastSwitchFrame = 0;
	PImage loadScreen;

	boolean started = false;

	@Override
	public void settings() {
		size(500, 500, P3D);
	}

	@Override
	public void setup() {
		font = loadFont("Cambria-18.vlw");
		loadScreen = loadImage("loadscreen.jpg");
		// load images
		sourceImages = new PImage[4];
		for (int i = 0; i < 4; i++)
			sourceImages[i] = requestImage("data/bkg" + i + ".jpg");

		started = false;
		// draw runs only once to show the load screen until a key press calls loop().
		noLoop();
	}

	@Override
	public void keyPressed() {
		if (!started) {
			started = true;
			loop();
			lastSwitchFrame = frameCount;
			// If the image is still loading, AnalyzeImage returns early and draw repeats the
			// analysis once loading finishes.
			AnalyzeImage(sourceImages[currentImage]);
			return;
		}
		currentImage = (currentImage + 1) % sourceImages.length;
		lastSwitchFrame = frameCount;
		AnalyzeImage(sourceImages[currentImage]);
	}

	@Override
	public void draw() {
		if (!started) {
			background(0);
			image(loadScreen, 0, 0, width, height);
			fill(255);
			textAlign(CENTER, CENTER);
			textFont(font);
			text("Press any key to start", width / 2, height / 4);
			return;
		}
		// requestImage reports width 0 while loading and -1 on failure.
		if (sourceImages[currentImage].width == 0) {
			// loading in progress
			showNoImage();
			// Keeping this current while loading means the frame after loading completes satisfies
			// the check below and triggers analysis.
			lastSwitchFrame = frameCount;
			return;
		}
		if (sourceImages[currentImage].width == -1) {
			// error loading image
			currentImage = (currentImage + 1) % sourceImages.length;
			lastSwitchFrame = frameCount;
			return;
		}
		if ((frameCount - lastSwitchFrame) == 1) {
			AnalyzeImage(sourceImages[currentImage]);
		}

		background(0);

		// palette stays null until the first successful analysis, and it is set after
		// sampledColors, so both arrays exist once this passes.
		if (palette != null) {
			draw3DPalette();
			draw2DPalette();
		}

	}

	public void showNoImage() {
		background(0);
		fill(255);
		textAlign(CENTER, CENTER);
		textFont(font);
		text("Loading image...", width / 2, height / 2);
	}

	public void draw2DPalette() {
		int margin = 8;
		int xhome = margin;
		int x = xhome, y = margin;

		int w = 8;
		int h = 8;
		noStroke();
		for (int i = 0; i < palette.length; i++) {
			fill(palette[i]);
			rect(x, y, w, h);
			x += w;
			// Wrapping once x passes 64 gives eight 8-pixel swatches per row, at x = 8 to 64; rows
			// step by 8, so 256 colors fill 32 rows.
			if (x > (margin * 8)) {
				x = xhome;
				y += margin;
			}
		}
	}

	public void draw3DPalette() {
		ortho(-width / 2, width / 2, -height / 2, height / 2, -500, 500);
		tint(128);
		beginShape();
		textureMode(NORMAL);
		texture(sourceImages[currentImage]);
		// The dimmed source image is drawn as a backdrop at z = -50. The default camera stands about
		// 433 in front of the origin, so the quad lies about 483 from the eye, inside the ortho far
		// plane at 500 and behind the cube and swatches drawn afterwards.
		vertex(0, 0, -50, 0, 0);
		vertex(width, 0, -50, 1, 0);
		vertex(width, height, -50, 1, 1);
		vertex(0, height, -50, 0, 1);
		endShape();
		noTint();

		perspective();
		camera(-256, -256, 256, 0, 0, 0, 0, 1, 0);

		pushMatrix();
		// Turns by 0.01π/3 radians per frame, a full turn every 600 frames.
		rotateY(frameCount * (0.01f * PI / 3.0f));
		// Colors are plotted at (r, -g, b), with green negated so larger values rise on screen.
		// This shift moves the cube's centre, color (128, 128, 128), to the rotation origin.
		translate(-128, 128, -128);
		stroke(128);
		noFill();
		pushMatrix();
		translate(128, -128, 128);
		box(255, 255, 255);
		popMatrix();

		// draw points
		for (int i = 0; i < sampledColors.length; i++) {
			int r = (sampledColors[i] & 0xFF0000) >> 16, g = (sampledColors[i] & 0x00FF00) >> 8, b = sampledColors[i] & 0x0000FF;

			stroke(255, 5.0f);
			// A faint drop line from each sample down to the green = 0 plane.
			line(r, -g, b, r, 0, b);
			noStroke();
			fill(sampledColors[i], 64.0f);
			pushMatrix();
			translate(r, -g, b);
			box(2.0f);
			popMatrix();
		}

		// finally the palette
		stroke(255);
		for (int i = 0; i < palette.length; i++) {
			int r = (palette[i] & 0xFF0000) >> 16, g = (palette[i] & 0x00FF00) >> 8, b = palette[i] & 0x0000FF;

			// Offsetting each component by 120 outlines the swatch lighter than its fill.
			stroke(r + 120, g + 120, b + 120);
			fill(palette[i]);
			pushMatrix();
			translate(r, -g, b);
			box(5);
			popMatrix();
		}

		popMatrix();
		camera();
	}

	public boolean Splittable(int value) {
		if (value > 128) // minimum number of colors
			return true;
		return false;
	}

	public void SplitVBoxes(ArrayList vboxes) {
		int allsplit = 0;
		// Boxes with index up to p × numBefore are scored by sample count alone and the rest by
		// count × volume; with 10 boxes, indexes 0 to 6 use count.
		float p = 0.6f;
		// Size is checked only between passes, and one pass can add up to numBefore boxes, so the
		// list can end above DESIRED_COLORS.
		while (vboxes.size() < DESIRED_COLORS) {
			allsplit = 1;
			int numBefore = vboxes.size();
			for (int j = 0; j < numBefore; j++) {
				VBox vbox = (VBox) vboxes.get(j);
				int score = (j <= p * numBefore) ? (vbox.numColors)
						: vbox.numColors * vbox.Volume();
				if (Splittable(score)) {
					int longestAxis = vbox.LongestAxis();
					int medianValue = vbox.Median(longestAxis);
					VBox newBox = vbox.Split(longestAxis, medianValue);
					// A box whose samples all lie at or below the median cannot split there.
					if (newBox.numColors == 0)
						continue;
					allsplit = 0;
					vboxes.add(newBox);
				}
			}
			if (allsplit == 1)
				break;
		}
		if (vboxes.size() < DESIRED_COLORS)
			println("unable to generate all desired colors");
		palette = new int[vboxes.size()];
		for (int j = 0; j < vboxes.size(); j++) {
			VBox vbox = (VBox) vboxes.get(j);
			palette[j] = vbox.AverageColor();
		}
		// Every entry carries the same alpha byte, so the ascending int order follows the packed
		// RGB value.
		palette = sort(palette);
		println(palette);
	}

	public void AnalyzeImage(PImage image) {
		if (image == null || image.width <= 0)
			return;

		// get image colors
		int xStep = max(1, ceil(image.width / sqrt(MAX_COLOR_SAMPLES)));
		int yStep = max(1, ceil(image.height / sqrt(MAX_COLOR_SAMPLES)));
		// Both loops stop one step short of the edge, so fewer entries are filled than allocated;
		// index counts the filled ones.
		int[] tempcolors = new int[ceil(image.width / xStep)
				* ceil(image.height / yStep)];
		int index = 0;
		image.loadPixels();
		for (int y = 0; y < image.height - yStep; y += yStep)
			for (int x = 0; x < image.width - xStep; x += xStep)
				tempcolors[index++] = image.pixels[x + y * image.width];
		// copy to smaller array
		sampledColors = new int[index];
		System.arraycopy(tempcolors, 0, sampledColors, 0, index);
		// initialize ArrayList for VBoxes and create a VBox from one image
		vboxes = new ArrayList();
		VBox box = new VBox();
		// The box takes tempcolors rather than the sampledColors copy. numColors limits reads to
		// the filled prefix, and splitting replaces the box's array without touching
		// sampledColors.
		box.colors = tempcolors;
		box.numColors = index;
		for (int k = 0; k < 3; k++) {
			// Sentinels outside 0–255, so the first sample sets both bounds.
			box.max[k] = -1;
			box.min[k] = 256;
		}
		// now initialize sizes of the box
		for (int k = 0; k < index; k++) {
			box.min[0] = min(box.min[0], (tempcolors[k] & 0xFF0000) >> 16);
			box.min[1] = min(box.min[1], (tempcolors[k] & 0x00FF00) >> 8);
			box.min[2] = min(box.min[2], tempcolors[k] & 0x0000FF);
			box.max[0] = max(box.max[0], (tempcolors[k] & 0xFF0000) >> 16);
			box.max[1] = max(box.max[1], (tempcolors[k] & 0x00FF00) >> 8);
			box.max[2] = max(box.max[2], tempcolors[k] & 0x0000FF);
		}
		vboxes.add(box);
		SplitVBoxes(vboxes);
	}

	/**
	 * An axis-aligned RGB box with its bounds and the samples inside it. Split shrinks this box
	 * and returns a new one holding the samples above the median.
	 */
	class VBox {
		// min and max component indexes
		public int min[] = new int[3]; // r/g/b
		public int max[] = new int[3]; // r/g/b

		public int colors[] = null;
		public int numColors = 0;

		public VBox() {

		}

		// 0 = red, 1 = green, 2 = blue
		public int LongestAxis() {
			int xLength = max[0] - min[0];
			int yLength = max[1] - min[1];
			int zLength = max[2] - min[2];
			// Ties go to red, then green.
			if (xLength >= yLength && xLength >= zLength)
				return 0;
			if (yLength >= xLength && yLength >= zLength)
				return 1;
			return 2;
		}

		public int Median(int axis) {
			int temp[] = new int[numColors];
			switch (axis) {
			case 0:
				for (int k = 0; k < numColors; k++)
					temp[k] = (colors[k] & 0xFF0000) >> 16;
				break;
			case 1:
				for (int k = 0; k < numColors; k++)
					temp[k] = (colors[k] & 0x00FF00) >> 8;
				break;
			case 2:
				for (int k = 0; k < numColors; k++)
					temp[k] = colors[k] & 0x0000FF;
				break;
			}
			temp = sort(temp);
			// With an even count this takes the upper middle value; for [10, 20, 30, 40] it
			// returns 30.
			return temp[numColors / 2];
		}

		public VBox Split(int axis, int median) {
			// shrink the current box to have max component = median
			// move the colors with axis component > median to another VBox
			// return that box
			VBox newBox = new VBox();
			// initialize the new box and half this box's size
			for (int k = 0; k < 3; k++) {
				newBox.min[k] = min[k];
				newBox.max[k] = max[k];
			}
			// Both boxes share the median as a boundary; samples equal to it stay in this box.
			max[axis] = median;
			newBox.min[axis] = median;

			// copy this box's colors to temp
			if (numColors > 0) {
				int index1 = 0;
				int index2 = 0;
				// count number of colors split between the two boxes
				switch (axis) {
				case 0:
					for (int k = 0; k < numColors; k++)
						if (((colors[k] & 0xFF0000) >> 16) <= median)
							index1++;
						else
							index2++;
					break;
				case 1:
					for (int k = 0; k < numColors; k++)
						if (((colors[k] & 0x00FF00) >> 8) <= median)
							index1++;
						else
							index2++;
					break;
				case 2:
					for (int k = 0; k < numColors; k++)
						if ((colors[k] & 0x0000FF) <= median)
							index1++;
						else
							index2++;
					break;
				}
				// initialize smaller arrays
				int[] temp1 = new int[index1];
				int[] temp2 = new int[index2];
				index1 = 0;
				index2 = 0;
				// copy colors into the two boxes
				switch (axis) {
				case 0:
					for (int k = 0; k < numColors; k++)
						if (((colors[k] & 0xFF0000) >> 16) <= median)
							temp1[index1++] = colors[k];
						else
							temp2[index2++] = colors[k];
					break;
				case 1:
					for (int k = 0; k < numColors; k++)
						if (((colors[k] & 0x00FF00) >> 8) <= median)
							temp1[index1++] = colors[k];
						else
							temp2[index2++] = colors[k];
					break;
				case 2:
					for (int k = 0; k < numColors; k++)
						if ((colors[k] & 0x0000FF) <= median)
							temp1[index1++] = colors[k];
						else
							temp2[index2++] = colors[k];
					break;
				}

				// replace the old arrays with the smaller halved arrays
				this.colors = temp1;
				this.numColors = index1;
				newBox.colors = temp2;
				newBox.numColors = index2;
			}

			return newBox;
		}

		public int AverageColor() {
			// An empty box yields 0 instead of dividing by zero.
			if (numColors == 0) {
				return 0;
			}
			int sumR = 0;
			int sumG = 0;
			int sumB = 0;
			for (int k = 0; k < numColors; k++) {
				sumR += (colors[k] & 0xFF0000) >> 16;
				sumG += (colors[k] & 0x00FF00) >> 8;
				sumB += colors[k] & 0x0000FF;
			}
			// Integer division truncates, so an average of 127.9 becomes 127.
			sumR /= numColors;
			sumG /= numColors;
			sumB /= numColors;
			return color(sumR, sumG, sumB);
		}

		/**
		 * Zero when the box is flat on any axis.
		 */
		public int Volume() {
			return (max[0] - min[0]) * (max[1] - min[1])
					* (max[2] - min[2]);
		}
	}

	static public void main(String[] args) {
		// Launches the sketch in present mode, with the window and stop-button colors set by these
		// arguments.
		PApplet.main(new String[] { "--present", "--window-color=#666666",
				"--stop-color=#cccccc", "colorQuantization" });
	}
}
