/*
 * Builds signed tokens for agent calls. It signs the current time in milliseconds with the agent's
 * private key using MD5withRSA, hex-encodes the signature, and joins it with the app name, and for
 * DC tokens also the current DC location. All three public entry points pass empty data, so only
 * the timestamp is signed. It also gives service public keys and a shared RSA KeyFactory.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.AccountsImplUtil;
import com.zoho.waf.util.EncryptUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common utility methods for WAF Agent
 */
public final class WAFAuthUtil {


    private static final Logger LOGGER = Logger.getLogger(WAFAuthUtil.class.getName());

    private static KeyFactory keyFactory = null;

    public static String getSignature() throws WAFAgentException {
        return sign("", WAFAgentProxy.getInstance(), false);
    }

    public static String getSignature(WAFAgentProxy agent) throws WAFAgentException {
        return sign("", agent, false);
    }

    public static String getDCSignature() throws WAFAgentException {
        return sign("", WAFAgentProxy.getInstance(), true);
    }

    /**
     * Throws when the agent has no private key, or wraps any signing failure in WAFAgentException.
     * For example, with empty data, time 12345 and app "svc", the result is "svc-12345-<hex>", and
     * the DC form is "<dc>.svc-12345-<hex>". The agent must have a WAFApp, since its name is read.
     */
    private static String sign(String data, WAFAgentProxy agentProxy, boolean isDC) throws WAFAgentException {
        PrivateKey privateKey = agentProxy.getSystemAuthKey();
        if(privateKey == null) {
            LOGGER.log(Level.WARNING,"System auth key not configured");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_NOT_CONFIGURED);
        }
        String currentTimeStr = String.valueOf(System.currentTimeMillis());
        // Valid data is put before the timestamp, so the signed text is data followed by the time
        // with no separator.
        String signStr = WAFCommonUtil.isValid(data) ? data+currentTimeStr : currentTimeStr;
        String signature;
        try {
            Signature rsa = Signature.getInstance("MD5withRSA");
            rsa.initSign(privateKey);
            // getBytes with no argument uses the platform default charset.
            rsa.update(signStr.getBytes());
            byte[] realSig = rsa.sign();
            signature = EncryptUtil.BASE16_ENCODE(realSig);
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            LOGGER.log(Level.WARNING,"System auth signature generation failed. Exception {0}", e.getMessage());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_GENERATION_FAILED, e);
        }
        String serviceName = agentProxy.getWAFApp().getName();
        if(!isDC) {
            return getISCSignatureHash(serviceName, data, currentTimeStr, signature);
        }
        return WAFAgentProxy.getCurrentDCLocation() + "." + serviceName + "-" + currentTimeStr + "-" + signature;
    }

    private static String getISCSignatureHash(String serviceName, String data, String currentTimeStr, String signature) {
        // Data appears between name and time only when it is valid, which matches how signStr was
        // built.
        if (WAFCommonUtil.isValid(data)) {
            return serviceName + "-" + data + "-" + currentTimeStr + "-" + signature;
        } else {
            return serviceName + "-" + currentTimeStr + "-" + signature;
        }
    }

    public static String getServicePublicKey(String serviceName) {
        return AccountsImplUtil.getServicePublicKey(serviceName);
    }

    public static KeyFactory getKeyFactory() throws Exception {
        // Created on first call and reused after that.
        if(keyFactory == null) {
            keyFactory = KeyFactory.getInstance("RSA");
        }
        return keyFactory;
    }
}
