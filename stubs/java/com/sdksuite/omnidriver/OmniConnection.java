// Stand-in for the OmniDriver device SDK (com.sdksuite.omnidriver, not served by a registry): only what LandiOmniTicketPrint uses.
package com.sdksuite.omnidriver;

public interface OmniConnection {
    void onConnected();

    void onDisconnected(int errCode);
}
