/*
 * Checks a reCAPTCHA response token by POSTing it, with the secret key, to the verification
 * endpoint and reading the success flag from the JSON reply. The secret key is read once from the
 * shared WAFAgentProxy when the class loads. There is no image to render, so getCaptchaImage only
 * logs and returns null.
 */
package com.zoho.waf.api.captcha;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ReCaptchaProvider extends CaptchaProvider {

    private static final Logger LOGGER = Logger.getLogger(ReCaptchaProvider.class.getName());

    private static final String VERIFICATIONURL = "https://www.google.com/recaptcha/api/siteverify";
    // Read on each call, so a run can point verification at another URL, such as a local server.
    private static final String VERIFICATIONURL_PROPERTY = "waf.recaptcha.verify.url";
    /**
     * Loaded once at class initialisation through the parent's proxy, so a changed key is seen
     * only after the class is loaded again.
     */
    private static String secretKey = getWAFAgentProxy().getCaptchaSecretKey();

    @Override
    public Object getCaptchaImage(String digest) {
        LOGGER.log(Level.SEVERE, "Invalid Request for rendering Recaptcha image");
        return null;
    }

    @Override
    public boolean verifyCaptcha(Captcha captcha, String userResponseToken) {

        try {
            // Only the user token is URL-encoded; the secret key goes into the form body exactly
            // as stored.
            String postParams = "secret=" + secretKey + "&response=" + URLEncoder.encode(userResponseToken, "UTF-8");

            URL url = new URL(System.getProperty(VERIFICATIONURL_PROPERTY, VERIFICATIONURL));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // Closing the writer in try-with-resources ends the request body before getInputStream
            // is called to read the reply.
            try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                writer.write(postParams);
                writer.flush();
            }

            String responseString;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined with no separator, which leaves the JSON intact because line
                // breaks between JSON tokens carry no meaning.
                responseString = reader.lines().collect(Collectors.joining());
            }
            JSONObject responseJSON = new JSONObject(responseString);

            // The cast expects a JSON boolean; a missing key makes get throw, a value of another
            // type fails the cast, and both land in the catch below and give false.
            Boolean success = (Boolean) responseJSON.get("success");
            if (success) {
                return true;
            }

            // If the reply has no error-codes entry, get throws here and the catch logs that
            // exception instead.
            LOGGER.log(Level.SEVERE, "The Recaptcha Verification failed:{0}", responseJSON.get("error-codes"));
        } catch (Exception e) {
            // Network, encoding, parsing and cast failures all end here, so any error gives false.
            LOGGER.log(Level.SEVERE, "The Recaptcha Verification failed:{0}", e);
        }
        return false;
    }

    @Override
    public CaptchaProvider.CAPTCHA_PROVIDER getType() {
        return CaptchaProvider.CAPTCHA_PROVIDER.RECAPTCHA;
    }
}
