/*
 * Checks ImageConvertor's loading, saving, format detection, resizing and colour reduction by
 * round-tripping images through byte arrays or temporary files. Test images are drawn in memory.
 * gradient builds a red/green ramp with fixed blue, and the other tests paint solid blocks so that
 * pixel colours can be checked exactly after conversion. load first asks BaseImageConvertor which
 * format the bytes hold and only then decodes them, so every round trip through it also tests
 * detection.
 */
package org.seltanex.util.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageConvertorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void headless() {
		// Set before any test runs, so that the AWT image classes work without a display.
		System.setProperty("java.awt.headless", "true");
	}

	private static ImageInfo gradient(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red rises with x and green with y, both from 0 towards 255, while blue stays
				// 128. For example, at (40, 30) in a 64×48 image, red = 40*255/64 = 159 and green
				// = 30*255/48 = 159.
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
			}
		}
		return new ImageInfo(img);
	}

	private static byte[] save(ImageInfo info, String fmt, int rate) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageConvertor.saveImage(info, out, fmt, rate);
		return out.toByteArray();
	}

	private static ImageInfo load(byte[] data, String fmt) throws IOException {
		assertEquals(fmt, BaseImageConvertor.getImageFormat(new ByteArrayInputStream(data)));
		return ImageConvertor.loadImage(new ByteArrayInputStream(data));
	}

	@Test
	public void convertsBetweenPngJpegAndGif() throws Exception {
		String png = new File(tmp.getRoot(), "a.png").getPath();
		ImageConvertor.saveImage(gradient(64, 48), png, "png", -1);
		ImageInfo info = ImageConvertor.loadImage(png);
		try (InputStream in = new FileInputStream(png)) {
			assertEquals("png", BaseImageConvertor.getImageFormat(in));
		}
		assertEquals(64, info.getWidth());
		assertEquals(48, info.getHeight());
		// PNG is lossless, so a pixel read back equals the one drawn.
		assertEquals(gradient(64, 48).getImage().getRGB(40, 30), info.getImage().getRGB(40, 30));

		// A null format is saved as JPEG, as load's detection shows. The format " Gif ", with
		// spaces and capitals, is still taken as GIF.
		ImageInfo jpeg = load(save(info, null, 90), "jpeg");
		ImageInfo gif = load(save(jpeg, " Gif ", -1), "gif");
		assertEquals(64, gif.getWidth());
		assertEquals(48, gif.getHeight());
		assertEquals(64, jpeg.getWidth());

		// the quality reaches the JPEG encoder.
		assertTrue(save(info, "jpg", 35).length < save(info, "jpeg", 100).length);
	}

	@Test
	public void resizes() throws Exception {
		BufferedImage img = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 50; y++) {
				// The left half is opaque red and the right half opaque blue, so the colour at a
				// given x after scaling shows which side it came from.
				img.setRGB(x, y, x < 50 ? 0xFFFF0000 : 0xFF0000FF);
			}
		}
		ImageInfo info = new ImageInfo(img);
		// Width and height scale independently, from 100×50 to 20×30. x=2 and x=17 lie well inside
		// the scaled red and blue halves, away from the border at x=10 where scaling may mix the
		// two.
		ImageConvertor.convert(info, 20, 30, 0);
		ImageInfo back = load(save(info, "png", -1), "png");
		assertEquals(20, back.getWidth());
		assertEquals(30, back.getHeight());
		// The alpha byte is masked off, so only the RGB part is compared.
		assertEquals(0xFF0000, back.getImage().getRGB(2, 15) & 0xFFFFFF);
		assertEquals(0x0000FF, back.getImage().getRGB(17, 15) & 0xFFFFFF);
	}

	@Test
	public void reducesColours() throws Exception {
		// three colours kept exactly, in a palette of getColor(3) = 4 entries.
		BufferedImage img = new BufferedImage(30, 10, BufferedImage.TYPE_3BYTE_BGR);
		int[] cols = {0x102030, 0xF0E0D0, 0x40A040};
		for (int x = 0; x < 30; x++) {
			for (int y = 0; y < 10; y++) {
				// x/10 picks the block: columns 0 to 9, 10 to 19 and 20 to 29.
				img.setRGB(x, y, cols[x / 10]);
			}
		}
		ImageInfo three = new ImageInfo(img);
		ImageConvertor.convert(three, 30, 10, 16);
		assertEquals(4, ((IndexColorModel)three.getImage().getColorModel()).getMapSize());
		ImageInfo back = load(save(three, "png", -1), "png");
		// The PNG round trip keeps the indexed palette, and every column comes back in its block's
		// exact colour.
		assertTrue(back.getImage().getColorModel() instanceof IndexColorModel);
		for (int x = 0; x < 30; x++) {
			assertEquals(cols[x / 10], back.getImage().getRGB(x, 5) & 0xFFFFFF);
		}

		// a many-coloured indexed image (read from GIF) goes through the RGB lookup first.
		ImageInfo gif = load(save(gradient(64, 64), "gif", -1), "gif");
		assertTrue(gif.getImage().getColorModel() instanceof IndexColorModel);
		ImageConvertor.convert(gif, 64, 64, 8);
		IndexColorModel cm = (IndexColorModel)gif.getImage().getColorModel();
		assertEquals(8, cm.getMapSize());
		// the dithered result keeps the mean colour of the gradient.
		long red = 0;
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				red += gif.getImage().getRGB(x, y) >> 16 & 0xFF;
			}
		}
		// Red in the source gradient runs from 0 at x=0 to 251 at x=63 (63*255/64), so its mean is
		// near 126. The tolerance of 6 absorbs the error from GIF encoding and dithering.
		assertEquals(126, red / 4096, 6);

		// 256 colours asked of a true-colour image: the palette holds MAX_COLOR of them.
		ImageInfo many = gradient(64, 64);
		ImageConvertor.convert(many, 64, 64, 256);
		assertEquals(BaseImageConvertor.MAX_COLOR, ((IndexColorModel)many.getImage().getColorModel()).getMapSize());
	}

	@Test
	public void rejectsWhatIsNoImage() throws Exception {
		// Plain text is not detected as any format, so getImageFormat returns null. loadImage must
		// then throw an IOException that carries a message.
		byte[] junk = "this is no image".getBytes("UTF-8");
		assertNull(BaseImageConvertor.getImageFormat(new ByteArrayInputStream(junk)));
		try {
			ImageConvertor.loadImage(new ByteArrayInputStream(junk));
			fail();
		} catch (IOException e) {
			assertNotNull(e.getMessage());
		}
		try {
			// BMP is not among the formats saveImage writes. The message names the requested
			// format in parentheses.
			save(gradient(4, 4), "bmp", -1);
			fail();
		} catch (IOException e) {
			assertEquals("指定フォーマット(bmp)は対象外です", e.getMessage());
		}
	}
}
