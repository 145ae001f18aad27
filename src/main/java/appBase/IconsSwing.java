package appBase;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The application's icons; a blank placeholder image stands for the tray icon
 */
public class IconsSwing
{
	public final Image trayIcon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
}
