package com.solmetro.gt.delegate;

import android.os.Bundle;

import com.solmetro.gt.delegation.GeneralServicesException;
import com.solmetro.gt.delegation.IccManager.ForegroundPreference;
import com.solmetro.gt.delegation.ServiceAuthorizer;
import com.solmetro.gt.delegation.ServicesException;
import com.solmetro.gt.delegation.ServiceServer;
import com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry;

/**
 * Forwards service server calls to the ICC manager.
 */

public final class IccClientAdapter implements ServiceServer {

  /** our copy of an ICC */
  private IccConnectionRegistry iccManager;

  /**
   * Initialize the adaptor with a reference to an ICC
   *
   * @param iccManager
   *            the ICC to use
   */

  public IccClientAdapter(final IccConnectionRegistry iccManager) {
    // setAuthorizer and sendRequest go to this stored manager.
    this.iccManager = iccManager;
  }

  @Override
  public final void setAuthorizer(final ServiceAuthorizer client) throws GeneralServicesException {
    iccManager.setAuthorizer(client);
  }

  @Override
  public final void cancel(final String handle) throws ServicesException {
    // Unlike the other calls, cancel uses the static getCurrentInstance() lookup rather than the
    // stored manager.
    IccConnectionRegistry.getCurrentInstance().cancel(handle);
  }

  @Override
  public final void sendRequest(final String appID, final Bundle dataExchange, final ForegroundPreference foregroundPolicy,
                                final String[] resultVector, final String requestId) throws ServicesException {
    iccManager.sendRequest(appID, dataExchange, foregroundPolicy, resultVector, requestId);
  }
}
