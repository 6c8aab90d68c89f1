/*
 * Each call is passed straight to an IccConnectionRegistry, and the controller's getServiceClient
 * builds one instance of this class after waiting for the registry to exist. callService and
 * setServiceCallback use the stored registry, while cancel looks up the registry's current
 * instance.
 */
package com.solmetro.gt.delegate;

import android.os.Bundle;

import com.solmetro.gt.delegation.GeneralServicesException;
import com.solmetro.gt.delegation.IccManager.ForegroundPreference;
import com.solmetro.gt.delegation.ServiceCallback;
import com.solmetro.gt.delegation.ServiceClient;
import com.solmetro.gt.delegation.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry;

/**
 * Forwards service client calls to the ICC manager.
 */

public final class IccServerAdapter implements ServiceClient {

  /** our copy of an ICC */
  private IccConnectionRegistry iccManager;

  /**
   * Initialize the adaptor with a reference to an ICC
   *
   * @param iccManager
   *            the ICC to use
   */

  public IccServerAdapter(final IccConnectionRegistry iccManager) {
    // Stored without a null check, so a null registry fails only on the first forwarded call.
    this.iccManager = iccManager;
  }

  @Override
  public final String callService(final String appId, final String body, final String serviceId,
                                  final String contentType, final Bundle extras, final String[] resultVector, final ForegroundPreference foregroundPolicy)
      throws ServicesException {
    return iccManager.callService(appId, body, serviceId, contentType, extras, resultVector, foregroundPolicy);
  }

  @Override
  public final void setServiceCallback(final ServiceCallback client) throws GeneralServicesException {
    iccManager.setServiceCallback(client);
  }

  @Override
  public final void cancel(final String handle) throws ServicesException {
    // Uses getCurrentInstance() rather than the stored field, so the target need not be the
    // registry passed to the constructor.
    IccConnectionRegistry.getCurrentInstance().cancel(handle);
  }
}
