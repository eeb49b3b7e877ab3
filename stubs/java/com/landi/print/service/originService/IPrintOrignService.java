// Stand-in for the Landi print service client (com.landi.print.service, not served by a registry): only what LiandiTicketPrint uses.
package com.landi.print.service.originService;

/**
 * Names the vendor's print service component; the app only uses it as the target of its bind intent.
 */
public class IPrintOrignService {
}
