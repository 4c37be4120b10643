package app.trust;

import okhttp3.internal.tls.TrustRootIndex;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Finds, among a set of CA certificates, the one that issued and signed a given certificate.
 */
public final class TrustedIssuers implements TrustRootIndex {

  public final LinkedHashMap<X500Principal, Set<X509Certificate>> certsByIssuer;

  /**
   * Note: adding duplicate/equivalent certificates is allowed.
   */
  public TrustedIssuers(X509Certificate... caCerts) {
    LinkedHashMap<X500Principal, Set<X509Certificate>> map = new LinkedHashMap<>();
    for (X509Certificate caCert : caCerts) {
      // Keyed by each CA's subject, because lookups match a certificate's issuer name against it.
      X500Principal issuerPrincipal = caCert.getSubjectX500Principal();
      Set<X509Certificate> set = map.get(issuerPrincipal);
      if (set == null) {
        // LinkedHashSet drops equal certificates and keeps constructor order, so candidates are
        // tried in the order given.
        set = new LinkedHashSet<>();
        map.put(issuerPrincipal, set);
      }
      set.add(caCert);
    }
    certsByIssuer = map;
  }

  /**
   * Returns the first CA certificate whose subject is the issuer of {@code cert} and whose public
   * key verifies its signature, or null if there is none.
   */
  @Override
  public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
    X500Principal issuerPrincipal = cert.getIssuerX500Principal();
    Set<X509Certificate> candidates = certsByIssuer.get(issuerPrincipal);
    // No CA has this subject as its name, so nothing can have issued cert.
    if (candidates == null) {
      return null;
    }
    for (X509Certificate candidate : candidates) {
      try {
        // verify throws on a wrong key or a bad signature. Any exception moves on to the next
        // candidate with the same subject.
        cert.verify(candidate.getPublicKey());
        return candidate;
      } catch (Exception e) {
        // Not signed by this candidate; try the next one.
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object other) {
    // Equal when the maps hold the same CAs under the same subjects. Map and set equality ignore
    // insertion order.
    return other == this
        || other instanceof TrustedIssuers && Objects.equals(((TrustedIssuers) other).certsByIssuer, certsByIssuer);
  }

  @Override
  public int hashCode() {
    return certsByIssuer.hashCode();
  }
}
