package com.solmetro.gd;

/**
 * Receives callbacks for trust-related events.
 */
public interface GDTrustListener {

   /**
    * Notifies the GD-enabled application that the GDTrust object should be authenticated.
    * @param trust The GDTrust object to authenticate.
    */
   public void authenticateWithTrust(GDTrust trust);

   /**
    * Notifies the GD-enabled application that the security policy has changed.
    * @param trust The GDTrust object whose policy changed.
    */
   public void securityPolicyDidChange(GDTrust trust);

}
