package unnamed;

/**
 * Told of trouble on the network below a session group (Session.addListener, or
 * NetControl.addListener for all the groups there are): a link of a socket chain gave up, as a RISP
 * link does when its server stops answering. The launcher reconnects its portal session on it.
 */
public interface NetworkEventListener {

    void onNetworkEvent(NetworkEvent event);
}
