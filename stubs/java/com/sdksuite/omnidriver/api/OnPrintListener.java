// Stand-in for the OmniDriver device SDK (com.sdksuite.omnidriver, not served by a registry): only what LandiOmniTicketPrint uses.
package com.sdksuite.omnidriver.api;

public interface OnPrintListener {
    void onSuccess();

    void onFail(int error);
}
