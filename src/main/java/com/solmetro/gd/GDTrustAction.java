package com.solmetro.gd;

/**
 * The trust actions available to a GD-enabled application.
 */
public enum GDTrustAction {
   /**
    * Reordering these constants changes their ordinal values.
    */
   GDTrustActionWipe,

   GDTrustActionBlock,

   GDTrustActionUnblock,

   GDTrustActionTemporaryUnlock,

   GDTrustActionIdleLock;
}
