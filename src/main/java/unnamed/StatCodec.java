/*
 * Encodes strings for stat data. encode returns the Base64 of the UTF-8 bytes, and digest returns
 * the Base64 of their MD5 hash. Both return the input unchanged if the charset or algorithm is
 * unavailable.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public final class StatCodec {

    public static String encode(final String s) {
        String result;
        try {
            result = new String(Base64.encodeBase64(s.getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = s;
        }
        return result;
    }

    public static String digest(final String s) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] md5 = digest.digest();
            // An MD5 hash is 16 bytes, so a successful digest is 24 Base64 characters ending in
            // two padding signs.
            result = new String(Base64.encodeBase64(md5), "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            result = s;
        } catch (UnsupportedEncodingException e) {
            result = s;
        }
        return result;
    }
}
