// Stand-in for the vendor GPIO service AIDL android.os.IGpioService (part of the vendor's system image, in no registry and not in android-all): only what TianZhiHeTicketPrint uses.
package android.os;

public interface IGpioService {

    void gpioWrite(int pin, int value) throws RemoteException;

    abstract class Stub extends Binder implements IGpioService {
        /**
         * A binder that does not implement this interface gives null here; AIDL-generated code
         * wraps such a binder in a proxy instead.
         */
        public static IGpioService asInterface(IBinder binder) {
            return binder instanceof IGpioService ? (IGpioService) binder : null;
        }
    }
}
