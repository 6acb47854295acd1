/*
 * Shows a borderless window, centred on screen, that paints one prepared image. The create method
 * loads an image file, waits until it has loaded, then builds and shows the window. When the
 * transparent flag is set, the constructor first captures the screen area the window will cover
 * and draws the image over that capture. Translucent pixels then appear blended with the desktop
 * as it looked at construction time.
 */
package com.fensabex.oncore.daemon;

import com.bbg.imaging.ImageUtils;
import com.fensabex.core.lib.Logging;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JWindow;

public class SplashWindow extends JWindow {

  private BufferedImage splash = null;

  public SplashWindow(BufferedImage image, boolean _transparent) {
    int width = image.getWidth();
    int height = image.getHeight();

    setSize(new Dimension(width, height));
    // Centring must follow setSize, so that getBounds returns the final on-screen rectangle the
    // capture below uses.
    setLocationRelativeTo(null);
    Rectangle wr = getBounds();

    splash = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = (Graphics2D) splash.getGraphics();

    if(_transparent) {
      try {
        Robot robot = new Robot(getGraphicsConfiguration().getDevice());
        // The window is not yet visible here, so the capture holds only what lies behind it.
        BufferedImage capture = robot.createScreenCapture(new Rectangle(wr.x, wr.y, wr.width, wr.height));
        g2.drawImage(capture, null, 0, 0);
      } catch (AWTException ex) {
      	Logging.traceAndPrint("error creating splashwindow",ex);
      }
    }

    // Drawing over the capture lets the image's alpha blend it with the captured background.
    g2.drawImage(image, 0, 0, this);

    g2.dispose();
    setBackground(new Color(0, 0, 0, 0));
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (splash != null) {
    	// Paints the composite built in the constructor at the window origin.
    	g.drawImage(splash, 0, 0, null);
    }
  }
  
  public static SplashWindow create(String filename) throws InterruptedException {
		MediaTracker tracker = new MediaTracker(new JPanel());
		Image img = null;
		try {
			URL url = new File(filename).toURI().toURL();
            if (url != null) {
            	img = Toolkit.getDefaultToolkit().createImage(url);
            }
            
       } catch (MalformedURLException e) {
               e.printStackTrace();
       }
		

		
	  tracker.addImage(img,1);
	  
	  // Blocks until the image has finished loading or failed, so its size is known before
	  // conversion.
	  tracker.waitForAll();
   	  BufferedImage image = ImageUtils.getBufferedImage(img);

	  SplashWindow window = new SplashWindow(image, false);
	  window.setVisible(true);
	  return window;
  }
}
