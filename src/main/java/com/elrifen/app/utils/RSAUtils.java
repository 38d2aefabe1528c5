/*
 * Performs RSA with PKCS#1 v1.5 padding on Base64 text, using keys given as Base64 DER strings.
 * encryptByPublic encrypts a UTF-8 string in one block with an X.509 public key, and getRSA calls
 * it with the built-in pubKey. decrypt reads Base64 ciphertext in 128-byte blocks and decrypts
 * each with a PKCS#8 private key.
 */
package com.elrifen.app.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密，公钥加密，私钥解密
 *
 */
public class RSAUtils {

    /**
     * Base64编码
     */
    static final String pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC7bqKe0Ml+TUkQ8rP3QK4hhhXjoNlvQzMjos9rnwPCKCu3pEdMedQfKc87PWq3ykoH2fwnOBjA/1KVTit/t7pFEmsM5fT/zCiN8bItw24FukVqhbMCPrM2u9UeesRnJR9GzUNshjj0qfvfInLtbdvol+AToaPTs5UBmER+hLjF/wIDAQAB";

    /**
     * Each block is decrypted separately and the results concatenated, and charSet decodes only
     * the joined bytes, so a character split across blocks still comes out whole.
     */
    public static String decrypt(String decrypt, String privKey, String charSet)
            throws Exception {
        PrivateKey priKey = getPrivateKey(privKey);
        Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cp.init(Cipher.DECRYPT_MODE, priKey);

        InputStream ins = new ByteArrayInputStream(Base64.decode(decrypt, Base64.DEFAULT));
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        // rsa解密的字节大小最多是128，将需要解密的内容，按128字节拆开解密
        byte[] buf = new byte[128];
        int bufl;

        while ((bufl = ins.read(buf)) != -1) {
            byte[] block = null;

            // A full read reuses buf directly; a short last read is copied into an array of
            // exactly bufl bytes so doFinal sees no stale bytes.
            if (buf.length == bufl) {
                block = buf;
            } else {
                block = new byte[bufl];
                for (int i = 0; i < bufl; i++) {
                    block[i] = buf[i];
                }
            }
            writer.write(cp.doFinal(block));
        }
        return new String(writer.toByteArray(), charSet);
    }

    public static PrivateKey getPrivateKey(String key) throws Exception {
        byte[] keyBytes;

        // Base64.DEFAULT decoding accepts line breaks in the key text.
        keyBytes = Base64.decode(key, Base64.DEFAULT);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        return privateKey;
    }

    /**
     * 从字符串中加载公钥
     *
     * @param publicKeyStr 公钥数据字符串
     * @throws Exception 加载公钥时产生的异常
     */
    private static PublicKey getPublicKeyFromX509(String publicKeyStr)
            throws NoSuchAlgorithmException, Exception {

        byte[] keyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);

        return publicKey;
    }

    @SuppressLint("TrulyRandom")
	public static String encryptByPublic(String content, String key) {
        try {
            PublicKey pubkey = getPublicKeyFromX509(key);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubkey);

            byte plaintext[] = content.getBytes("UTF-8");

            byte[] output = cipher.doFinal(plaintext);
            // Base64.DEFAULT output keeps its line breaks; unlike DES3, nothing strips them here.
            String s = new String(Base64.encode(output, Base64.DEFAULT));

            return s;

        } catch (Exception e) {
            // Any failure, such as null content or an unreadable key, yields null.
            return null;
        }
    }

    /**
     * KPA is encrypted as a single block, so its UTF-8 bytes must fit within the key size minus
     * the 11 padding bytes; longer input makes this return null.
     */
    public static String getRSA(String KPA) {
        return RSAUtils.encryptByPublic(KPA, pubKey);
    }

}
