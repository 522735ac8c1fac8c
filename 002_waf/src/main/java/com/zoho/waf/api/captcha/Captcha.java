package com.zoho.waf.api.captcha;

/**
 * One generated captcha: the digest it is looked up by, the text the user has to type, and the
 * provider that renders and verifies it.
 */
public class Captcha {
    private final String captchaDigest;
    private final String captchaText;
    private final CaptchaProvider captchaProvider;

    public Captcha(String captchaDigest, String captchaText, CaptchaProvider captchaProvider) {
        this.captchaDigest = captchaDigest;
        this.captchaText = captchaText;
        this.captchaProvider = captchaProvider;
    }

    public String getCaptchaDigest() {
        return captchaDigest;
    }

    public String getCaptchaText() {
        return captchaText;
    }

    public CaptchaProvider getCaptchaProvider() {
        return captchaProvider;
    }
}
