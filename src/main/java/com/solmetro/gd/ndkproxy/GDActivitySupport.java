package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.state.ContainerState;
import com.solmetro.gd.utils.GDInit;

/**
 * Static wrappers over native state queries. The static initializer runs before any of these
 * native methods is reached.
 */
public class GDActivitySupport {
  static {
    GDInit.initialize();
  }

  /* The wipe state is held by ContainerState. */
  public static boolean isWiped() {
    return ContainerState.getInstance().isWiped();
  }

  /* Calls a native function to check the activated state. */
  public static native boolean isActivated();

  /* Calls a native function to check the provisioned state. */
  public static native boolean isProvisioned();

  /* Calls a native function to check the locked state. */
  public static native boolean isLocked();

  /* Calls a native function to check if the unlocking state is TUPII. */
  public static native boolean isUnlockingTUP2();

  /* Calling a native function to check if the current container state is State 1 */
  public static boolean isContainerStateOne()
  {
    // Compares the raw native value. Any state other than 1 or 2 makes both checks false.
    return (getContainerState() == 1);
  }

  /* Calling a native function to check if the current container state is State 2 */
  public static boolean isContainerStateTwo()
  {
    return (getContainerState() == 2);
  }
  
  /* Calling a native function to check the container state for example State1, State2  */
  public static native int getContainerState();

  /* Calling a native function to check if the delegate Auth is set  */
  public static native boolean isDelegatingAuth();  
  /* Calling a native function to check if user authentication is required */
  public static native boolean isUserAuthRequired();

 }
