/*
 * Receives from the next socket in the chain and loops past every packet that PacketValidator
 * rejects, so callers only see packets it accepts.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

import prineto.util.OS;

public class FilteredReceiveSocket extends BaseDatagramSocket {

    public static final boolean IS_POCKET_PC = OS.isPocketPC();

    private int socketType = 8;
    private int filterAttempts = 1;

    private PacketValidator filter;

    public FilteredReceiveSocket(int key) {
        super ();
        setNext(null);
        filter = new PacketValidator(this, key);
    }

    public int getType(){
        return socketType;
    }

    public void receive(DatagramPacket dp)
        throws IOException {
        byte[] origdata = dp.getData();
        int origofs = dp.getOffset();
        int origlen = dp.getLength();

        for(;;) {
            super.next.receive(dp);
            if (filter.isValid(dp, filterAttempts))
                break;
            // A received packet's length shrinks to what arrived, so the caller's full buffer
            // window is restored before the next try. When IS_POCKET_PC is set, only the array is
            // passed, which gives offset 0 and the whole array.
            if (IS_POCKET_PC) {
                dp.setData(origdata);
            } else {
                dp.setData(origdata, origofs, origlen);
            }
            Thread.yield();
        }
    }
}
