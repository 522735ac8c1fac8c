/*
 * Creates six-character challenge strings and wraps each one into a Captcha, together with an
 * encrypted digest and a provider instance chosen from the enum. Issued captchas live in one
 * static cache shared by all providers and keyed by that digest. Callers create a captcha with
 * generateAndCacheCAPTCHA and later fetch the same object by its digest with getCaptchaFromCache.
 * Subclasses supply image rendering and verification, and they reach the shared WAFAgentProxy
 * through getWAFAgentProxy.
 */
package com.zoho.waf.api.captcha;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.EncryptUtil;
import com.zoho.waf.util.cache.CacheManager;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CaptchaProvider {

    private static final Logger LOGGER = Logger.getLogger(CaptchaProvider.class.getName());

    private static final Random RANDOM_GENERATOR = new SecureRandom();
    private static char[] captchaChars = new char[]{'a', 'b', 'c', 'd', 'e', '2', '3', '4', '5', '6', '7', '8',
            'g', 'f', 'y', 'n', 'm', 'n', 'p', 'w', 'x'};
    static int len = captchaChars.length - 1;

    private static final int CACHE_SIZE = 1000;
    private static final int EXPIRY_IN_MINUTES = 5;

    /**
     * Static, so every provider type reads and writes the same entries, and a digest from one
     * request can be looked up in a later one.
     */
    private static Cache<String, Captcha> captchaCache = CacheManager.createCache("captchaCache", CACHE_SIZE, EXPIRY_IN_MINUTES, TimeUnit.MINUTES);
    private static WAFAgentProxy wafAgentProxy;

    static {
        // If the proxy lookup throws, the error is only logged and wafAgentProxy stays null, which
        // is what getWAFAgentProxy then hands to subclasses.
        try {
            wafAgentProxy = WAFAgentProxy.getInstance();
        } catch (WAFAgentException e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching WAFAgentProxy:", e);
        }
    }

    public static enum CAPTCHA_PROVIDER {
        RECAPTCHA, JCAPTCHA
    }

    private static String getCaptchaString() {

        String captchaString = "";
        // Six independent SecureRandom picks from captchaChars build the string.
        for (int i = 0; i < 6; i++) {
            captchaString += captchaChars[RANDOM_GENERATOR.nextInt(len) + 1];
        }
        return captchaString;
    }

    private static CaptchaProvider getInstance(CAPTCHA_PROVIDER captchaProvider) {
        switch (captchaProvider) {
            case JCAPTCHA:
                return new JCaptchaProvider();
            case RECAPTCHA:
                return new ReCaptchaProvider();
            default:
                return null;
        }
    }

    public static Captcha generateAndCacheCAPTCHA(CAPTCHA_PROVIDER captchaProvider) {
        Captcha captcha = generateCAPTCHA(captchaProvider);
        // Only this path stores the captcha, so one made by generateCAPTCHA alone is never found
        // by getCaptchaFromCache.
        captchaCache.put(captcha.getCaptchaDigest(), captcha);
        return captcha;
    }

    public static Captcha generateCAPTCHA(CAPTCHA_PROVIDER captchaProvider) {
        String captchaString = getCaptchaString();
        // The timestamp in the encrypted input makes two captchas with the same six characters
        // still get different digests, so they don't overwrite each other in the cache.
        String digest = EncryptUtil.encrypt(captchaString + ':' + System.currentTimeMillis(), "0");
        return new Captcha(digest, captchaString, getInstance(captchaProvider));
    }

    public static Captcha getCaptchaFromCache(String digest) {
        // An unknown digest and an evicted one give the same result: one log line and null.
        Captcha captcha = captchaCache.getIfPresent(digest);
        if (captcha != null) {
            return captcha;
        }
        LOGGER.log(Level.SEVERE, "Invalid Captcha Digest or captcha digest got expired");
        return null;
    }

    public abstract Object getCaptchaImage(String digest);

    public abstract boolean verifyCaptcha(Captcha captcha, String userResponseToken);

    public abstract CAPTCHA_PROVIDER getType();

    protected static WAFAgentProxy getWAFAgentProxy() {
        return wafAgentProxy;
    }
}
