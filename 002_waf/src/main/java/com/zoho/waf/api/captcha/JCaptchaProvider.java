package com.zoho.waf.api.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A captcha drawn by the agent itself: the text on a noisy image, served at /showcaptcha, and
 * checked against what the user typed (the captcha_text param).
 */
public class JCaptchaProvider extends CaptchaProvider {
    private static final Logger LOGGER = Logger.getLogger(JCaptchaProvider.class.getName());

    private static final int WIDTH = 200;
    private static final int HEIGHT = 60;
    private static final int NOISE_LINES = 8;
    private static final Random RANDOM = new SecureRandom();

    /**
     * @return the image of the cached captcha with this digest (RGB, so it can be written as
     *         JPEG), or null when the digest is unknown or expired
     */
    @Override
    public Object getCaptchaImage(String digest) {
        Captcha captcha = digest != null ? getCaptchaFromCache(digest) : null;
        if(captcha == null || captcha.getCaptchaText() == null) {
            LOGGER.log(Level.SEVERE, "Captcha image requested for an unknown digest");
            return null;
        }
        return drawImage(captcha.getCaptchaText());
    }

    private BufferedImage drawImage(String text) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);

            g.setStroke(new BasicStroke(1.5f));
            for(int i = 0; i < NOISE_LINES; i++) {
                g.setColor(randomColor(120, 200));
                g.drawLine(RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT), RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT));
            }

            Font font = new Font(Font.SANS_SERIF, Font.BOLD, 34);
            int step = (WIDTH - 20) / Math.max(text.length(), 1);
            for(int i = 0; i < text.length(); i++) {
                // each character slightly turned and shifted
                AffineTransform transform = new AffineTransform();
                transform.rotate((RANDOM.nextDouble() - 0.5) * 0.6);
                g.setFont(font.deriveFont(transform));
                g.setColor(randomColor(0, 100));
                int x = 10 + i * step + RANDOM.nextInt(5);
                int y = 40 + RANDOM.nextInt(10);
                g.drawString(String.valueOf(text.charAt(i)), x, y);
            }
        }
        finally {
            g.dispose();
        }
        return image;
    }

    private static Color randomColor(int min, int max) {
        int range = max - min;
        return new Color(min + RANDOM.nextInt(range), min + RANDOM.nextInt(range), min + RANDOM.nextInt(range));
    }

    /**
     * Case and surrounding spaces of the typed text do not matter.
     */
    @Override
    public boolean verifyCaptcha(Captcha captcha, String userResponseToken) {
        if(captcha == null || captcha.getCaptchaText() == null || userResponseToken == null) {
            return false;
        }
        byte[] expected = captcha.getCaptchaText().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        byte[] actual = userResponseToken.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, actual);
    }

    @Override
    public CaptchaProvider.CAPTCHA_PROVIDER getType() {
        return CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA;
    }
}
