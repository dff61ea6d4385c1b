// Stand-in for the alarm service (which commands real panels and can't be had here): the camera
// pictures it serves are plain generated JPEGs, a solid colour with a label drawn on it.
package standin.service;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

final class Pictures {
	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	private Pictures() {
	}

	/**
	 * A 320x240 JPEG in a colour chosen by number, with the label and number drawn on it.
	 */
	static synchronized byte[] jpeg(String label, int number) {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((number % 12) / 12f, 0.6f, 0.8f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		try {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
			g.drawString(label, 12, 40);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
			g.drawString(String.valueOf(number), 12, 150);
		} catch (Throwable noFonts) {
			// Without fonts the number is shown as a row of squares.
			for (int i = 0; i < number % 20; i++) {
				g.fillRect(12 + i * 15, 100, 10, 10);
			}
		}
		// A bar that moves with the number, so successive frames differ visibly.
		g.fillRect((number * 16) % 320, 200, 32, 24);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
