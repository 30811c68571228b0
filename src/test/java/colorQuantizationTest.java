/*
 * Tests a Processing sketch that samples pixels from its source images on a grid, cuts the samples
 * into boxes at medians and averages each box into a palette. Most tests put synthetic images
 * straight into sourceImages, so they need neither setup nor image files. A key press starts
 * analysis and later presses step through the images, wrapping to the first. Draw skips a failed
 * image (width -1) and waits on a loading one (width 0), and a small box helper checks the
 * splitting steps one at a time.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PImage;

public class colorQuantizationTest {
	// Four shades that the upper-middle median cuts part fully on a 100x100 image.
	static final int[] SHADES = { 0xFF201010, 0xFF604020, 0xFFA08040, 0xFFE0C080 };

	// A 100x100 image whose four quadrants hold the given colors.
	static PImage quadrants(int... colors) {
		// Pixels are row-major, so (x, y) sits at x + y * 100.
		PImage image = new PImage(100, 100, PApplet.RGB);
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 100; x++)
				image.pixels[x + y * 100] = colors[(x < 50 ? 0 : 1) + (y < 50 ? 0 : 2)];
		return image;
	}

	static colorQuantization sketch(PImage... images) {
		colorQuantization sketch = new colorQuantization();
		sketch.sourceImages = images;
		return sketch;
	}

	static boolean holds(int[] palette, int color) {
		return Arrays.stream(palette).anyMatch(c -> c == color);
	}

	@Test
	public void setupLoadsTheFontAndImages() throws InterruptedException {
		colorQuantization sketch = new colorQuantization();
		sketch.sketchPath();
		sketch.setup();
		assertTrue(sketch.font.getGlyphCount() > 0);
		assertTrue(sketch.loadScreen.width > 0);
		for (PImage image : sketch.sourceImages) {
			// Images may still be loading with width 0, so this polls up to 100 times at 50 ms,
			// about five seconds per image.
			for (int wait = 0; image.width == 0 && wait < 100; wait++)
				Thread.sleep(50);
			assertTrue(image.width > 0);
		}
	}

	@Test
	public void firstKeyAnalyzesTheCurrentImage() {
		PImage image = quadrants(SHADES);
		colorQuantization sketch = sketch(image, image, image, image);
		sketch.keyPressed();

		assertTrue(sketch.started);
		assertEquals(0, sketch.currentImage);
		// 100 / sqrt(8192) rounds up to a step of 2; the grid stops a step short of each edge.
		assertEquals(49 * 49, sketch.sampledColors.length);
		// Index 25 lies in the first row, past x = 50, so it falls in the top-right quadrant; the
		// last sample is bottom-right.
		assertEquals(SHADES[1], sketch.sampledColors[25]);
		assertEquals(SHADES[3], sketch.sampledColors[49 * 49 - 1]);
		// Once the shades stand apart, each box is flat and adds no empty box to the palette.
		assertArrayEquals(SHADES, sketch.palette);
	}

	@Test
	public void laterKeysMoveToTheNextImageAndWrap() {
		PImage[] images = new PImage[4];
		for (int i = 0; i < 4; i++)
			images[i] = quadrants(SHADES[i], SHADES[i], SHADES[i], SHADES[i]);
		colorQuantization sketch = sketch(images);
		sketch.keyPressed();
		assertTrue(holds(sketch.palette, SHADES[0]));
		// At i = 4 the index wraps to 0, and each step checks that the previous image's shade has
		// left the palette.
		for (int i = 1; i <= 4; i++) {
			sketch.keyPressed();
			assertEquals(i % 4, sketch.currentImage);
			assertTrue(holds(sketch.palette, SHADES[i % 4]));
			assertFalse(holds(sketch.palette, SHADES[(i + 3) % 4]));
		}
	}

	@Test
	public void drawAnalyzesOneFrameAfterAFailedOrLoadingImage() {
		PImage failed = new PImage(0, 0);
		// Width -1 is how Processing marks an image that failed to load.
		failed.width = -1;
		PImage next = quadrants(SHADES[2], SHADES[2], SHADES[2], SHADES[2]);
		PImage loading = new PImage(0, 0);
		colorQuantization sketch = sketch(failed, next, loading, next);
		sketch.sketchPath();
		sketch.font = sketch.loadFont("Cambria-18.vlw");
		// An offscreen Java2D renderer lets draw run without opening a window.
		PGraphicsJava2D g = new PGraphicsJava2D();
		g.setParent(sketch);
		g.setPrimary(false);
		g.setSize(500, 500);
		g.beginDraw();
		sketch.g = g;
		sketch.started = true;
		sketch.frameCount = 5;
		sketch.draw();
		// Frame 5 only steps past the failed image; the new image is analyzed on the next frame,
		// so there is no palette yet.
		assertEquals(1, sketch.currentImage);
		assertNull(sketch.palette);
		sketch.frameCount = 6;
		sketch.draw();
		assertTrue(holds(sketch.palette, SHADES[2]));

		// The key comes while the next image is still loading; it is analyzed the frame after it loads.
		sketch.keyPressed();
		sketch.frameCount = 7;
		sketch.draw();
		assertTrue(holds(sketch.palette, SHADES[2]));
		// Giving the image a size and pixels stands for its load finishing.
		loading.init(100, 100, PApplet.RGB);
		Arrays.fill(loading.pixels, SHADES[3]);
		sketch.frameCount = 8;
		sketch.draw();
		assertTrue(holds(sketch.palette, SHADES[3]));
	}

	static colorQuantization.VBox box(colorQuantization sketch, int... colors) {
		colorQuantization.VBox box = sketch.new VBox();
		box.colors = colors;
		box.numColors = colors.length;
		// Axis k reads red, green and blue in turn, shifting by 16, 8 and 0.
		for (int k = 0; k < 3; k++) {
			box.min[k] = 255;
			for (int color : colors) {
				box.min[k] = Math.min(box.min[k], (color >> (16 - 8 * k)) & 0xFF);
				box.max[k] = Math.max(box.max[k], (color >> (16 - 8 * k)) & 0xFF);
			}
		}
		return box;
	}

	@Test
	public void boxesSplitAbove128AlongTheLongestAxisAtTheUpperMiddle() {
		colorQuantization sketch = new colorQuantization();
		assertFalse(sketch.Splittable(128));
		assertTrue(sketch.Splittable(129));

		// All three axes span 10 here, and the tie goes to red; in the next case green and blue
		// tie and green wins.
		assertEquals(0, box(sketch, 0xFF000000, 0xFF0A0A0A).LongestAxis());
		assertEquals(1, box(sketch, 0xFF000000, 0xFF000A0A).LongestAxis());
		assertEquals(2, box(sketch, 0xFF000000, 0xFF00000B).LongestAxis());

		// Blue values 1 to 4 give 3, the upper of the two middle values.
		assertEquals(3, box(sketch, 0xFF000004, 0xFF000001, 0xFF000003, 0xFF000002).Median(2));
		assertEquals(0x20, box(sketch, 0xFF001000, 0xFF002000, 0xFF003000).Median(1));
	}

	@Test
	public void splitMovesSamplesAboveTheMedianToANewBox() {
		colorQuantization sketch = new colorQuantization();
		colorQuantization.VBox box = box(sketch, 0xFF100000, 0xFF300005, 0xFF200000, 0xFF400001);
		// Samples at or below 0x20 on red stay and higher ones move. Only the split axis gets new
		// bounds (0x20 becomes the lower max and the upper min), and the other axes keep the old
		// range: the lower box still reports blue max 5.
		colorQuantization.VBox upper = box.Split(0, 0x20);
		assertArrayEquals(new int[] { 0xFF100000, 0xFF200000 }, Arrays.copyOf(box.colors, box.numColors));
		assertArrayEquals(new int[] { 0xFF300005, 0xFF400001 }, Arrays.copyOf(upper.colors, upper.numColors));
		assertArrayEquals(new int[] { 0x10, 0, 0 }, box.min);
		assertArrayEquals(new int[] { 0x20, 0, 5 }, box.max);
		assertArrayEquals(new int[] { 0x20, 0, 0 }, upper.min);
		assertArrayEquals(new int[] { 0x40, 0, 5 }, upper.max);

		colorQuantization.VBox flat = box(sketch, 0xFF101010, 0xFF101010);
		// Both samples equal the median, so none move and the new box is empty; its average is 0,
		// with no alpha.
		colorQuantization.VBox empty = flat.Split(flat.LongestAxis(), flat.Median(0));
		assertEquals(2, flat.numColors);
		assertEquals(0, empty.numColors);
		assertEquals(0, empty.AverageColor());
	}

	@Test
	public void averageColorTruncates() {
		colorQuantization sketch = new colorQuantization();
		// Red (10+11+11)/3 = 10, green 33/3 = 11, blue 37/3 = 12, each rounded down.
		assertEquals(0xFF0A0B0C, box(sketch, 0xFF0A0A0C, 0xFF0B0B0C, 0xFF0B0C0D).AverageColor());
	}

	@Test
	public void tooFewSamplesLeaveThePaletteShort() {
		PImage image = new PImage(4, 4, PApplet.RGB);
		Arrays.fill(image.pixels, 0xFF102030);
		colorQuantization sketch = new colorQuantization();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so the warning can be checked, and the finally block restores
		// System.out even if analysis throws.
		System.setOut(new PrintStream(printed, true));
		try {
			sketch.AnalyzeImage(image);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("unable to generate all desired colors"));
		assertArrayEquals(new int[] { 0xFF102030 }, sketch.palette);
	}
}
