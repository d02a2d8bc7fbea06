package com.example.jankdetector;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's "cae_qoe_report" system service, which only the phone's system image
 * has. It speaks the binder protocol that AppQoeResultMonitor uses: code 3 registers and code 4
 * unregisters a callback for an allowed calling package, and each result given to report() goes
 * to every registered callback as code 1. Other callers get the vendor's SecurityException.
 */
final class QoeReportServiceStandIn extends Binder {
    static final String SERVICE_NAME = "cae_qoe_report";
    private static final String MANAGER_DESCRIPTOR =
            "com.obric.cae.libs.l4NetStatus.IQoeStatusReportManager";
    private static final String CALLBACK_DESCRIPTOR = "com.obric.cae.libs.appqoe.IAppQoeCallback";
    private static final int TRANSACTION_ON_APP_QOE_RESULT = 1;
    private static final int TRANSACTION_REGISTER = 3;
    private static final int TRANSACTION_UNREGISTER = 4;

    private final Set<String> allowedPackages;
    private final List<IBinder> callbacks = new CopyOnWriteArrayList<>();
    private final List<DeathRecipient> deathRecipients = new CopyOnWriteArrayList<>();
    private volatile boolean alive = true;

    private QoeReportServiceStandIn(Set<String> allowedPackages) {
        this.allowedPackages = allowedPackages;
    }

    /**
     * Publishes a new instance under SERVICE_NAME that accepts the given calling packages.
     */
    static QoeReportServiceStandIn publish(String... allowedPackages) {
        QoeReportServiceStandIn service =
                new QoeReportServiceStandIn(new HashSet<>(Arrays.asList(allowedPackages)));
        ServiceManager.addService(SERVICE_NAME, service);
        return service;
    }

    int callbackCount() {
        return callbacks.size();
    }

    /**
     * Sends one result to every registered callback: presence flag, uid, package, result, reason,
     * confidence, channel, source bits.
     */
    void report(String packageName, boolean result, int source) throws RemoteException {
        for (IBinder callback : callbacks) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
                data.writeInt(1);
                data.writeInt(0);
                data.writeString(packageName);
                data.writeInt(result ? 1 : 0);
                data.writeInt(0);
                data.writeInt(100);
                data.writeInt(0);
                data.writeInt(source);
                callback.transact(TRANSACTION_ON_APP_QOE_RESULT, data, null, FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * The service's process dies: it leaves the service manager, and every linked recipient
     * hears of it.
     */
    void kill() {
        alive = false;
        callbacks.clear();
        QoeServiceManagerShadow.extra.remove(SERVICE_NAME, this);
        for (DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
            recipient.binderDied();
        }
        deathRecipients.clear();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (!alive) {
            throw new DeadObjectException();
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(MANAGER_DESCRIPTOR);
            return true;
        }
        if (code != TRANSACTION_REGISTER && code != TRANSACTION_UNREGISTER) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(MANAGER_DESCRIPTOR);
        String callingPackage = data.readString();
        IBinder callback = data.readStrongBinder();
        if (!allowedPackages.contains(callingPackage)) {
            reply.writeException(new SecurityException("Only phone allowed"));
            return true;
        }
        boolean accepted;
        if (code == TRANSACTION_REGISTER) {
            accepted = callback != null && (callbacks.contains(callback) || callbacks.add(callback));
        } else {
            accepted = callbacks.remove(callback);
        }
        reply.writeNoException();
        reply.writeInt(accepted ? 1 : 0);
        return true;
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deathRecipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return deathRecipients.remove(recipient);
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }
}
