/*
 * Contract for keys that feed their identity into a MessageDigest and compare by value.
 */
package viet.dev.apps.wpchangerpro;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface DigestKey {
    Charset UTF8_CHARSET = Charset.forName("UTF-8");

    void updateDigest(MessageDigest messageDigest);

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();
}
