/*
 * Tests that TrustedIssuers returns the CA whose key really signed a certificate when several CAs
 * share one subject name, and null when no held CA signed it. It also checks that equality and
 * hashCode ignore both order and duplicates.
 */
package app.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import okhttp3.tls.HeldCertificate;
import org.junit.Test;

public class TrustedIssuersTest {
  private static HeldCertificate ca(String name) {
    return new HeldCertificate.Builder().commonName(name).certificateAuthority(0).build();
  }

  @Test
  public void findsTheIssuerWhoseKeySignedAmongSameSubjectCas() {
    HeldCertificate first = ca("Paca CA");
    // This CA has the same common name as first, so only the signature can tell the two apart.
    HeldCertificate second = ca("Paca CA");
    HeldCertificate leaf = new HeldCertificate.Builder().commonName("leaf").signedBy(second).build();
    HeldCertificate stranger = new HeldCertificate.Builder().signedBy(ca("Other CA")).build();
    TrustedIssuers index = new TrustedIssuers(first.certificate(), second.certificate());

    assertSame(second.certificate(), index.findByIssuerAndSignature(leaf.certificate()));
    assertNull(index.findByIssuerAndSignature(stranger.certificate()));
    // The only CA held has the right name but did not sign the leaf, so the lookup must return
    // null rather than a name match.
    assertNull(new TrustedIssuers(first.certificate()).findByIssuerAndSignature(leaf.certificate()));
  }

  @Test
  public void equalWhenHoldingTheSameCasInAnyOrder() {
    HeldCertificate a = ca("A");
    HeldCertificate b = ca("B");
    // a is given twice here, so ab must still equal ba, which holds a once.
    TrustedIssuers ab = new TrustedIssuers(a.certificate(), b.certificate(), a.certificate());
    TrustedIssuers ba = new TrustedIssuers(b.certificate(), a.certificate());
    assertEquals(ab, ba);
    assertEquals(ab.hashCode(), ba.hashCode());
    assertNotEquals(ab, new TrustedIssuers(a.certificate()));
  }
}
